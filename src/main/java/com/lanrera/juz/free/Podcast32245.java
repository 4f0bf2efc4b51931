/*
 * Shows one podcast's episode list in a RecyclerView and ties it to playback, downloads and
 * ringtone settings. The list is built directly from resource arrays or, when
 * Playlist.isExpandable says so, obtained from Podcast32245_PlaylistManager. In that case onCreate
 * asks for a LOAD of a saved file, a not-loaded broadcast triggers EXPAND with saving, and loaded
 * or expanded broadcasts hand the result over through the manager's static playlist slot.
 * AudioService and AudioCacheService are bound in onStart and unbound in onStop together with four
 * receivers, and each connection callback reconciles its service with the local playlist before
 * CacheSyncTask re-checks the cache records in the background. Dialog 2 shows track info and
 * dialog 3 is the progress dialog whose preparation starts the fetch.
 */
package com.lanrera.juz.free;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrera.juz.free.AndromoActivity.ActivityHelper;
import com.lanrera.juz.free.AudioService.PlaybackState;
import com.lanrera.juz.free.CacheItem.CacheStatus;
import com.lanrera.juz.free.Playlist.AdvanceMode;
import com.lanrera.juz.free.Playlist.ExpandMode;
import com.lanrera.juz.free.Playlist.PlaylistBuilder;
import com.lanrera.juz.free.Playlist.RepeatMode;
import com.lanrera.juz.free.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Podcast32245 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Request code for the system write-settings screen, kept apart from the sound types 1 to 3 that
   * saveWithPermission uses as permission request codes.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
  /**
   * Static, so its value is shared by every instance; it gates the download entries in the track
   * context menu.
   */
  private static boolean canDownload = true;
  private static ActivityHelper activityHelper = new ActivityHelper();
  private View trackInfoView;
  /**
   * Scroll offset of dialog 2's ScrollView, captured on save and reapplied after the dialog lays
   * out its text.
   */
  int trackInfoScrollY;
  /**
   * The track info strings hold what dialog 2 shows; setTrackInfoFields fills them, and they are
   * saved in onSaveInstanceState and restored in onCreate so the dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
   * what to fetch, and cleared when the fetch ends or is cancelled.
   */
  AudioItem pendingTrack;
  /**
   * The running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it.
   */
  InfoFetchTask loadTask;
  /**
   * Compared by isNewBadUrl before a live stream is queried; saved and restored under the key
   * "LastBad7Html".
   */
  volatile String lastBadUrl;
  /**
   * Whether the list comes through the playlist manager; this also decides whether onStop saves it
   * and onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * True only for a launch without saved state. Whichever of refreshPlaylistView or the audio
   * connection first has both a playlist and the service applies its start rule and clears the
   * flag.
   */
  private boolean pendingStart;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a spin requested while the refresh item did not yet exist; onCreateOptionsMenu starts
   * it once the item is found, and the flag is saved across recreation.
   */
  private boolean refreshSpinning;
  /**
   * Keeps the refresh item in the options menu; it is only set true for expandable playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * The list shown here; after the audio connection adopts the service's list, it may be the very
   * object the service plays. Loaded and expanded broadcasts replace it.
   */
  private Playlist playlist;
  private PlayerType playMode = PlayerType.STREAM;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private int toolbarColor;
  private String statusText;
  private int backgroundColor = -536870913;
  private int textColor = -536870913;
  /**
   * Taken from the binder in onServiceConnected; null before that and cleared in onDestroy, so
   * every use checks it.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private CacheManager cacheSnapshot;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private Toast toast = null;
  /**
   * The pending flag is set when bindService is called and the bound flag when the connection
   * arrives; onStop unbinds when either is set, which keeps bind and unbind calls paired.
   */
  private boolean audioServiceBound = false;
  private boolean audioBindPending = false;
  private boolean cacheBound;
  private boolean cacheBindPending;
  /**
   * -1 means not read yet; onCreate fetches it from ActivityThemes, and the share fallbacks pass
   * it to getAppName.
   */
  int themeColor = -1;
  /**
   * These flags gate the ringtone, notification, alarm and share actions in both the context menu
   * builder and its handler; shareAsAction moves share into the toolbar.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;
  private boolean titleBlinkOn = false;
  /**
   * Created on the main thread, so runnables posted to it from info listeners and tasks run there
   * and can touch dialogs and views.
   */
  private final Handler handler = new Handler();
  /**
   * Each run flips the current-time view between visible and invisible, so repeating the runnable
   * makes it blink.
   */
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  /**
   * Copies the service's position into the seek bar and time label. It reposts itself every 1000
   * ms only while the service is playing, so updates stop by themselves on pause or stop; a
   * position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();

        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatTime(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds the share line as the title, then album, artist and date in brackets in that order,
   * then the URI, all wrapped in the listening_to string. Example: title "Ep 1", album "Show", no
   * artist and a date give "Ep 1 (Show, <abbreviated date>) " followed by the URI. With an empty
   * title only the URI is used.
   */
  private String buildNowPlayingText(AudioItem track) {
    String trackText = "";

    if (track != null) {
      String trackTitle = track.title;

      if (trackTitle != null && trackTitle.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String date = track.pubDate;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasDate = date != null && date.length() > 0;

        if (hasAlbum || hasArtist || hasDate) {
          String nameAlbum = trackTitle + " (";

          if (hasAlbum) {
            nameAlbum = nameAlbum + album;

            if (hasArtist) {
              nameAlbum = nameAlbum + ", " + artist;

              if (hasDate) {
                // Dates go through DateParser and are formatted as an abbreviated date without a
                // time.
                nameAlbum = nameAlbum + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            } else if (hasDate) {
              nameAlbum = nameAlbum + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasArtist) {
            nameAlbum = nameAlbum + artist;

            if (hasDate) {
              nameAlbum = nameAlbum + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasDate) {
            nameAlbum = nameAlbum + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }

          trackTitle = nameAlbum + ")";
        }

        // The title is non-empty on this path, so a space always separates it from the URI.
        if (trackTitle.length() > 0) {
          trackTitle = trackTitle + " ";
        }

        trackText = trackTitle + track.uri;
      } else {
        String trackFile = track.uri;

        if (trackFile != null && trackFile.length() > 0) {
          trackText = track.uri;
        }
      }
    }

    return getString(com.lanrera.juz.free.R.string.listening_to, trackText);
  }

  /**
   * True for any non-null URL that differs from lastBadUrl; a null URL gives false.
   */
  private boolean isNewBadUrl(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * Needs the bound cache service to map the name to a path, then checks that the file exists on
   * disk; false when the service is not bound or the name is null or empty.
   */
  private boolean isFileCached(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * The SAVE intent carries only the file name, so the playlist itself is placed in the manager's
   * static slot just before the request starts.
   */
  private void savePlaylistState() {
    Intent saveIntent = new Intent("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.SAVE", null, this, Podcast32245_PlaylistManager.class);
    saveIntent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", "Podcast32245_playlist.json");
    Podcast32245_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Posts the dialog work to handler so it runs on the main thread whatever thread calls it: the
   * progress dialog 3 is removed, the fields are filled, the scroll is reset and dialog 2 is
   * shown. Clearing loadTask first means a late cancel of the progress dialog finds nothing to
   * cancel.
   */
  void showTrackInfo(final AudioItem track, final ShoutcastInfo trackInfo) {
    loadTask = null;
    pendingTrack = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfoFields(track, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadUrl(track.uri);
        }
      });
    }
  }

  /** Ends a fetch: the task and its track are done. */
  void clearTrackInfoState() {
    loadTask = null;
    pendingTrack = null;
  }

  /** Dialog 2 is built again from the fields the next time it shows. */
  void rebuildTrackInfoDialog() {
    removeDialog(2);
  }

  /** Dialog 2 opens scrolled to its top. */
  void scrollTrackInfoToTop() {
    trackInfoScrollY = 0;
  }

  /**
   * With stream data, the song title is appended after two line separators. For example, "Morning
   * Show" and "Song A" give "Morning Show", a blank line, then "Song A". The stream block lists
   * online state, current and unique listeners, peak, maximum and bitrate on separate lines.
   * Artist, album and year are always cleared, so onPrepareDialog hides those rows.
   */
  private void setTrackInfoFields(AudioItem track, ShoutcastInfo shoutcastInfo) {
    String shoutcastText;

    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : track.title;
      shoutcastText = getString(shoutcastInfo.status != 0 ? com.lanrera.juz.free.R.string.metadata_status_online : com.lanrera.juz.free.R.string.metadata_status_offline) + lineSeparator
          + getString(com.lanrera.juz.free.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
          + getString(com.lanrera.juz.free.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
          + getString(com.lanrera.juz.free.R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
          + getString(com.lanrera.juz.free.R.string.metadata_bitrate, shoutcastInfo.bitrate);
    } else {
      trackInfoTitle = track.title;
      shoutcastText = "";
    }

    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  /**
   * Redraws every row; recyclerView must already exist, which onCreate ensures.
   */
  private void notifyPlaylistChanged() {
    RecyclerView.Adapter adapter = recyclerView.getAdapter();

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Reuses a single Toast so that quick repeated taps replace its text instead of queuing several;
   * repeat-mode messages go through it as well.
   */
  private void indicateShuffleMode(CharSequence message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The playlist, which the player shares, gets the mode; false when there is none.
   */
  private boolean setShuffleMode(ShuffleMode newMode, String message) {
    if (playlist == null) {
      return false;
    }
    // Unlike repeat mode, the shuffle mode lives only on the playlist and is not written to
    // preferences.
    playlist.shuffleMode = newMode;
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    return true;
  }

  /**
   * Updates the service, the local playlist and the stored preference in that order, each only
   * when present; a null or empty message, as from the options menu, shows no toast.
   */
  private void setRepeatMode(RepeatMode newMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }

    if (playlist != null) {
      playlist.repeatMode = newMode;
    }

    // Stored under REPEAT_MODE in a preferences file named after SoundBoardActivity and committed
    // synchronously.
    SharedPreferences prefs = getSharedPreferences("com.lanrera.juz.free.SoundBoardActivity", MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      indicateShuffleMode(message);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.lanrera.juz.free.R.string.Podcast32245_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.lanrera.juz.free.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(com.lanrera.juz.free.R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * statusText keeps the text for onSaveInstanceState; the view reference is dropped in onStop and
   * playTrack, so it is looked up again here when needed.
   */
  private void setStatusText(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(com.lanrera.juz.free.R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Returning from the write-settings screen. If the permission is now granted and a request is
   * pending, the flow continues into saveWithPermission, which still needs the storage permission;
   * otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          saveWithPermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Both buttons share clickListener, which tells them apart by its which argument; cancelListener
   * covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Stores the sound type and track before asking, because the answer comes back through
   * onActivityResult after this package's system settings screen closes. Declining or cancelling
   * clears the pending pair.
   */
  private void requestWriteSettingsThen(int soundType, int trackIndex) {
    pendingPermissionType = soundType;
    pendingPermissionTrack = trackIndex;

    showConfirmDialog(getString(com.lanrera.juz.free.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.lanrera.juz.free"));
            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * -1 in both means nothing is pending. Both are set before any dialog or permission request so
   * later callbacks know which track and sound type to apply, and each completion path resets
   * them.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  /**
   * Sound types are 1 for ringtone, 2 for notification and 3 for alarm, and the type doubles as
   * the permission request code so onRequestPermissionsResult can map the answer back. With
   * storage permission already granted, the sound is applied at once and the pending pair is
   * cleared. Otherwise the method returns after asking, with or without a rationale dialog first.
   */
  private void saveWithPermission(int soundType, int trackIndex) {
    pendingPermissionType = soundType;
    pendingPermissionTrack = trackIndex;
    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(com.lanrera.juz.free.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is read from the field when the button is pressed; it still
                // holds soundType unless another request has replaced it.
                ActivityCompat.requestPermissions(Podcast32245.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
      }

      return;
    }

    switch (soundType) {
      case 1:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }

    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the local playlist to the service and starts it at the playlist's current index, or
   * at 0 without a playlist; pause and stop only send the matching service action.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case com.lanrera.juz.free.R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            // The same player type value, 2, is set everywhere this activity hands a playlist to
            // the service.
            audioService.playerType = 2;
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
            startService(serviceIntent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case com.lanrera.juz.free.R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case com.lanrera.juz.free.R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        // When the service is playing this playlist, the service moves the track itself. Otherwise
        // only the local current index moves and the list is redrawn, and with no playlist a toast
        // is shown.
        case com.lanrera.juz.free.R.id.prev:
          if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.previous();
            notifyPlaylistChanged();
          } else {
            Toast.makeText(this, com.lanrera.juz.free.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case com.lanrera.juz.free.R.id.next:
          if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.next(AdvanceMode.MANUAL);
            notifyPlaylistChanged();
          } else {
            Toast.makeText(this, com.lanrera.juz.free.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case com.lanrera.juz.free.R.id.indicator_shuffle:

          // Any mode other than SEQUENTIAL counts as on, so a tap then switches to SEQUENTIAL;
          // without a playlist setShuffleMode does nothing.
          if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, getString(com.lanrera.juz.free.R.string.audio_shuffle_is_on));
          } else {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, getString(com.lanrera.juz.free.R.string.audio_shuffle_is_off));
          }

          break;
        case com.lanrera.juz.free.R.id.indicator_repeat:
          // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the current mode
          // reads as OFF, so a tap still sets ONE_TRACK on the service and in preferences.
          RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

          switch (repeatMode) {
            case OFF:
              setRepeatMode(RepeatMode.ONE_TRACK, getString(com.lanrera.juz.free.R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.lanrera.juz.free.R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(RepeatMode.OFF, getString(com.lanrera.juz.free.R.string.repeat_is_off));
              break;
          }

          break;
      }
    }
  }

  /**
   * The item id is the track index and the group id is the action, as added by
   * onCreateItemContextMenu. Known groups return true even when their preconditions fail and
   * nothing happens; unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    final int trackIndex = menuItem.getItemId();

    if (trackIndex != -1) {
      Intent intent;

      switch (menuItem.getGroupId()) {
        // Ringtone, notification and alarm first need the write-settings permission; when it is
        // already granted, the storage permission step follows at once.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              saveWithPermission(1, trackIndex);
            } else {
              requestWriteSettingsThen(1, trackIndex);
            }
          }

          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              saveWithPermission(2, trackIndex);
            } else {
              requestWriteSettingsThen(2, trackIndex);
            }
          }

          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              saveWithPermission(3, trackIndex);
            } else {
              requestWriteSettingsThen(3, trackIndex);
            }
          }

          break;
        // Shares a plain-text description of the track, falling back to the app name when the text
        // is empty.
        case 4:
          if (shareEnabled) {
            intent = null;

            if (playlist != null) {
              AudioItem track = playlist.getItem(trackIndex);

              if (track != null) {
                String trackText = buildNowPlayingText(track);

                if (trackText.length() == 0) {
                  trackText = getString(com.lanrera.juz.free.R.string.listening_to, ActivityThemes.getAppName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
              } else {
                Toast.makeText(this, com.lanrera.juz.free.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, com.lanrera.juz.free.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }

          break;
        // Stores the track and shows progress dialog 3; onPrepareDialog then starts the fetch for
        // pendingTrack.
        case 6:
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
              track.type.isLiveStream();
              pendingTrack = track;
              showDialog(3);
            }
          }

          break;
        // Download and play, only for remote tracks that are not live streams. Without a bound
        // cache service the download is requested by intent with AUTOPLAY set, and playback starts
        // later in AudioCacheServiceReceiver when a downloaded broadcast for this track carries
        // that flag.
        case 11:
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
              String fileName = track.uri;

              if (cacheService != null) {
                cacheService.startDownload(fileName, false, true);
              } else {
                Intent downloadIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", fileName);
                downloadIntent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }

          break;
        // Download without playing, routed the same way with autoplay off.
        case 12:
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
              String fileName = track.uri;

              if (cacheService != null) {
                cacheService.startDownload(fileName, false, false);
              } else {
                intent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", fileName);
                intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }

          break;
        // Cancelling a download needs the bound cache service; this group has no intent fallback.
        case 13:
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem track = playlist.getItem(trackIndex);

              if (track != null) {
                cacheService.cancelDownload(track.uri);
              }
            }
          }

          break;
        // Stream and play both go through playTrack, which starts the service at this index.
        case 14:
        case 15:
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause acts only when the service holds this playlist and this track is its current one.
        case 16:
          if (audioService != null && playlist != null) {
            boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            if ((trackIsPlaying && playlist.isCurrentIndex(trackIndex))) {
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
              Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }

          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            if ((trackIsPlaying && playlist.isCurrentIndex(trackIndex))) {
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
              Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }

          break;
        // For the playing track, the service seeks to 0 and the stored cache progress is reset.
        // For any other track only the stored progress is reset, which needs the cache service.
        // The list is then redrawn so the row shows the change.
        case 18:
          if (audioService != null && playlist != null) {
            boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean rewound = false;

            if ((trackIsPlaying && playlist.isCurrentIndex(trackIndex))) {
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
              }

              rewound = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
              rewound = true;
            }

            if (rewound) {
              notifyPlaylistChanged();
            }
          }

          break;
        // Deletes the cached copy through the bound service or by a DELETE intent; the DELETED
        // broadcast later produces a toast when it names a track of this list.
        case 19:
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
              if (cacheService != null) {
                cacheService.deleteItem(track.uri);
              } else {
                intent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", track.uri);
                startService(intent);
              }
            }
          }

          break;
        default:
          return super.onContextItemSelected(menuItem);
      }

      return true;
    }

    return super.onContextItemSelected(menuItem);
  }

  /**
   * The RecyclerView and its layout manager are set up before any playlist is shown. When the
   * manager is idle, an expandable playlist is requested by LOAD and arrives by broadcast once
   * onStart registers the receiver, while a plain playlist is built here from resource arrays.
   * When the manager is still busy, for example after recreation during a load, only the flags are
   * set and the spinner is restarted for an expansion.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(com.lanrera.juz.free.R.string.Podcast32245_activity_title);
    recyclerView = (RecyclerView)findViewById(com.lanrera.juz.free.R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = ActivityThemes.getThemeColor(this);
    }

    // Restores the track info, dialog scroll, status text and menu flags saved in
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setStatusText(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Only a fresh launch may start playback automatically.
    pendingStart = savedInstanceState == null;

    if (!Podcast32245_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, com.lanrera.juz.free.R.array.Podcast32245_track_types, com.lanrera.juz.free.R.array.Podcast32245_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Accept a saved playlist up to a day old unless track info is being shown
        long maxAge = showingTrackInfo || (pendingTrack != null) ? 0 : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      } else {
        // On a fresh instance both the playlist and the service are still null here, so
        // getShuffleMode yields SEQUENTIAL.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Podcast32245/podcast_playlist_803553_633959_32245";
        builder = builder.addTracks(this, com.lanrera.juz.free.R.array.Podcast32245_track_files, com.lanrera.juz.free.R.array.Podcast32245_track_titles, com.lanrera.juz.free.R.array.Podcast32245_track_descriptions, com.lanrera.juz.free.R.array.Podcast32245_track_types);
        builder.expandMode = ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.episodeClassName = "com.lanrera.juz.free.Podcast32245_Episode";
        playlist = builder.build();
        // The audio service is bound only in onStart, so on a fresh launch the automatic start
        // waits for onServiceConnected.
        refreshPlaylistView();
      }
    } else {
      // After recreation the restored flags already hold these values, so they are recomputed only
      // without saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, com.lanrera.juz.free.R.array.Podcast32245_track_types, com.lanrera.juz.free.R.array.Podcast32245_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Podcast32245_PlaylistManager.isExpanding(this)) {
        startRefreshSpin();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(com.lanrera.juz.free.R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  /**
   * Dialog 2 inflates the track info layout and keeps trackInfoView for onPrepareDialog and
   * onSaveInstanceState; OK or cancel clears showingTrackInfo, which onSaveInstanceState stores.
   * Dialog 3 is an indeterminate progress dialog whose cancel aborts a running fetch and removes
   * the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(com.lanrera.juz.free.R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();

        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(com.lanrera.juz.free.R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (loadTask != null) {
              loadTask.cancel(true);
              loadTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });

        dialog = progress;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Share becomes an always-visible toolbar action or is removed. The refresh item stays only when
   * needRefreshAction is set, and a spin requested earlier starts now that the item exists;
   * clearing refreshMenuItem when the item is removed keeps the spin helpers away from it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.lanrera.juz.free.R.menu.podcast_list_options_menu, menu);

    if (shareAsAction) {
      MenuItem shareItem = menu.findItem(com.lanrera.juz.free.R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(com.lanrera.juz.free.R.drawable.ic_share_black_24dp);
      }
    } else {
      // Hide the share menu item entirely
      menu.removeItem(com.lanrera.juz.free.R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(com.lanrera.juz.free.R.id.refresh);

      if (refreshSpinning) {
        startRefreshSpin();
      }
    } else {
      refreshMenuItem = null;
      // Hide the refresh menu item entirely
      menu.removeItem(com.lanrera.juz.free.R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(com.lanrera.juz.free.R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
  }

  /**
   * Cancels any info fetch; the services and receivers are released in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }

    pendingTrack = null;
    audioService = null;
  }

  /**
   * Share prefers the service's now-playing text, unless it equals the no_track string, followed
   * by the current item's URI. Otherwise the local current track is described, and with nothing at
   * all the app name is used.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = false;

    switch (menuItem.getItemId()) {
      case com.lanrera.juz.free.R.id.share:
        String shareText = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 && !title.equals(getString(com.lanrera.juz.free.R.string.no_track))) {
            shareText = getString(com.lanrera.juz.free.R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }

            shareText = shareText + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
          shareText = getString(com.lanrera.juz.free.R.string.listening_to, ActivityThemes.getAppName(this, themeColor));
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sharingIntent);
        handled = true;
        break;
      case com.lanrera.juz.free.R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        handled = true;
        break;
      case com.lanrera.juz.free.R.id.shuffle_mode_on:
        ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        handled = setShuffleMode(shuffleMode, getString(com.lanrera.juz.free.R.string.audio_shuffle_is_on));
        break;
      case com.lanrera.juz.free.R.id.shuffle_mode_off:
        shuffleMode = ShuffleMode.SEQUENTIAL;
        handled = setShuffleMode(shuffleMode, getString(com.lanrera.juz.free.R.string.audio_shuffle_is_off));
        break;
      case com.lanrera.juz.free.R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case com.lanrera.juz.free.R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case com.lanrera.juz.free.R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // Opens the episode screen only when the service plays this playlist and the playlist has a
      // current index. The playlist goes through the manager's static slot because the intent
      // carries only the index. Otherwise a toast is shown, and the item still counts as handled.
      case com.lanrera.juz.free.R.id.goto_current_track:
        int currentTrackIndex = -1;

        if (playlist != null && audioService != null) {
          boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          currentTrackIndex = playlist.getCurrentIndex();

          if (trackIsPlaying && currentTrackIndex != -1) {
            Intent intent = new Intent(this, Podcast32245_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentTrackIndex);
            Podcast32245_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
            handled = true;
          }
        }

        if (!handled) {
          Toast.makeText(this, com.lanrera.juz.free.R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
        }

        break;
      case com.lanrera.juz.free.R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        handled = true;
        break;
      // Stores the list position before the expansion replaces the playlist, so
      // refreshPlaylistView can scroll back to it.
      case com.lanrera.juz.free.R.id.refresh:
        savePlaylistPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
    }

    return handled ? true : super.onOptionsItemSelected(menuItem);
  }

  /**
   * Saves the scroll position, player state and current track each time the activity leaves the
   * foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistPosition();
    retainingInstance = false;
  }

  /**
   * Runs each time a managed dialog is shown. For dialog 2, the artist, album, year, stream and
   * description rows are each shown only with non-empty text and otherwise set to GONE, and the
   * scroll position is reapplied. For dialog 3 it starts the info fetch for pendingTrack.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // trackInfoView exists only once onCreateDialog has built dialog 2 in this instance.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(com.lanrera.juz.free.R.id.title_text);

        if (textView != null) {
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.lanrera.juz.free.R.string.track_has_no_title));
        }

        View field = trackInfoView.findViewById(com.lanrera.juz.free.R.id.artist_heading);
        View line = trackInfoView.findViewById(com.lanrera.juz.free.R.id.artist_line);
        TextView dataField = (TextView)trackInfoView.findViewById(com.lanrera.juz.free.R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (field != null) {
            field.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (dataField != null) {
            dataField.setText(trackInfoArtist);
            dataField.setVisibility(View.VISIBLE);
          }
        } else {
          if (field != null) {
            field.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (dataField != null) {
            dataField.setVisibility(View.GONE);
          }
        }

        field = trackInfoView.findViewById(com.lanrera.juz.free.R.id.album_heading);
        line = trackInfoView.findViewById(com.lanrera.juz.free.R.id.album_line);
        dataField = (TextView)trackInfoView.findViewById(com.lanrera.juz.free.R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (field != null) {
            field.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (dataField != null) {
            dataField.setText(trackInfoAlbum);
            dataField.setVisibility(View.VISIBLE);
          }
        } else {
          if (field != null) {
            field.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (dataField != null) {
            dataField.setVisibility(View.GONE);
          }
        }

        field = trackInfoView.findViewById(com.lanrera.juz.free.R.id.year_heading);
        line = trackInfoView.findViewById(com.lanrera.juz.free.R.id.year_line);
        dataField = (TextView)trackInfoView.findViewById(com.lanrera.juz.free.R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (field != null) {
            field.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (dataField != null) {
            dataField.setText(trackInfoYear);
            dataField.setVisibility(View.VISIBLE);
          }
        } else {
          if (field != null) {
            field.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (dataField != null) {
            dataField.setVisibility(View.GONE);
          }
        }

        field = trackInfoView.findViewById(com.lanrera.juz.free.R.id.shoutcast_heading);
        line = trackInfoView.findViewById(com.lanrera.juz.free.R.id.shoutcast_line);
        dataField = (TextView)trackInfoView.findViewById(com.lanrera.juz.free.R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (field != null) {
            field.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (dataField != null) {
            dataField.setText(trackInfoShoutcast);
            dataField.setVisibility(View.VISIBLE);
          }
        } else {
          if (field != null) {
            field.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (dataField != null) {
            dataField.setVisibility(View.GONE);
          }
        }

        field = trackInfoView.findViewById(com.lanrera.juz.free.R.id.description_heading);
        line = trackInfoView.findViewById(com.lanrera.juz.free.R.id.description_line);
        dataField = (TextView)trackInfoView.findViewById(com.lanrera.juz.free.R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (field != null) {
            field.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (dataField != null) {
            dataField.setText(trackInfoDescription);
            dataField.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.lanrera.juz.free.R.id.scrollview);

            if (scrollView != null) {
              // Posted so the scroll runs after the ScrollView has laid out the new text.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (field != null) {
            field.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (dataField != null) {
            dataField.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Live streams are queried over the network unless their URL equals lastBadUrl, in which
      // case basic info is posted instead. Files are read from the assets or through the cache,
      // depending on where the track lives.
      final AudioItem trackInfo = pendingTrack;

      if (trackInfo != null) {
        if (trackInfo.type.isLiveStream()) {
          if (isNewBadUrl(trackInfo.uri)) {
            pendingTrack = trackInfo;
            ShoutcastInfoCallback listener = new Podcast32245_StreamInfoListener(this, trackInfo);

            DownloadHandler infoTask = new DownloadHandler(listener);
            loadTask = infoTask;
            infoTask.execute(trackInfo.uri);
          } else if (handler != null) {
            handler.post(new Podcast32245_BasicTrackInfo(this, trackInfo));
          }
        } else {
          pendingTrack = trackInfo;
          ShoutcastInfoCallback listener = new Podcast32245_FileInfoListener(this, trackInfo);

          // Asset tracks are opened through the AssetManager with the playlist folder prefixed;
          // for example, folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3".
          if (trackInfo.isAsset()) {
            AssetInfoTask newLoadTask = new AssetInfoTask(listener);
            loadTask = newLoadTask;

            try {
              String filename = trackInfo.uri;
              String folder = playlist.folder;

              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }

              AssetFileDescriptor afd = getAssets().openFd(filename);
              newLoadTask.execute(afd);
            } catch (IOException e) {
              // If the asset cannot be opened, the fetch state is cleared and the error runnable
              // is posted to the main thread.
              e.printStackTrace();
              loadTask = null;
              pendingTrack = null;

              if (handler != null) {
                handler.post(new Podcast32245_TrackInfoError(this));
              }
            }
          } else {
            // Other tracks are looked up by URI through CacheInfoTask.
            CacheInfoTask newLoadTask = new CacheInfoTask(listener);
            loadTask = newLoadTask;
            newLoadTask.execute(trackInfo.uri);
          }
        }
      } else {
        // Without a pending track there is nothing to fetch, so removal of dialog 3 is posted to
        // run after the current preparation.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Shows the go-to item under the same condition onOptionsItemSelected checks: the service plays
   * this playlist and the playlist has a current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoItem = menu.findItem(com.lanrera.juz.free.R.id.goto_current_track);

    if (gotoItem != null) {
      boolean visible = false;

      if (playlist != null && audioService != null) {
        boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();

        if (trackIsPlaying && currentTrackIndex != -1) {
          visible = true;
        }
      }

      gotoItem.setVisible(visible);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 come from saveWithPermission, where they equal the sound types, and the
   * track comes from pendingPermissionTrack. A denial simply drops the request, and the pending
   * pair is cleared for every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }

        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Only expandable playlists react. A manager status of EXPANDED triggers a new expansion, SAVED
   * triggers a load that accepts files up to a day old, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.onActivityRestart(this);
      PlaylistStatus status = Podcast32245_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live view only while dialog 2 is showing; otherwise the key
   * is not written and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }

    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(com.lanrera.juz.free.R.id.scrollview);

      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the four receivers. Each step is guarded by its flag or a
   * null check, so a repeated onStart does not bind or register twice; onStop undoes all of them.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playMode = PodcastPreferences.getPlayMode(this);
    bindAudioService();

    if (!cacheBound && !cacheBindPending) {
      cacheBindPending = true;
      Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.START", null, this, AudioCacheService.class);
      // The cache connection switches the service to this podcast's cache file when it connects.
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DELETED");
      filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.LOADED");
      filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();

      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, filter);
      }
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lanrera.juz.free.broadcast.STATE_CHANGED");
      filter.addAction("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lanrera.juz.free.broadcast.POSITION_CHANGED");
      filter.addAction("com.lanrera.juz.free.broadcast.TRACK_CHANGED");
      filter.addAction("com.lanrera.juz.free.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lanrera.juz.free.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lanrera.juz.free.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // This receiver gets the results of the LOAD and EXPAND requests this activity sends to its
    // playlist manager.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Saves the playlist unless the manager reports a save in progress, then releases everything
   * onStart acquired. The adapter loses its cache manager before the cache service is unbound, so
   * it stops querying a service no longer held.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Podcast32245_PlaylistManager.isSaving(this)) {
      savePlaylistState();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioServiceBound || audioBindPending) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioBindPending = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

    if (adapter != null) {
      adapter.setCacheManager((CacheManager)null);
    }

    if (cacheBound || cacheBindPending) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindPending = false;
    }

    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The views are looked up again next time, and the spinner is stopped because no receiver
    // remains to stop it.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpin();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(com.lanrera.juz.free.R.layout.audio_main);
  }

  /**
   * Negative indexes are ignored. The playlist is handed over through the manager's static slot,
   * and the episode screen is launched through AdLoader.showInterstitial.
   */
  @Override
  public final void onItemClick(int trackIndex) {
    if (trackIndex < 0) {
      return;
    }

    Intent intent = new Intent(this, Podcast32245_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", trackIndex);
    Podcast32245_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new IntentLaunchAction(this, intent));
  }

  /**
   * Nothing is added without a valid index. With the cache service bound, remote tracks that are
   * not cached get download, cancel, stream, pause, stop and rewind items chosen from their cache
   * status and the service state. Other tracks get play, pause, stop, rewind and delete items
   * chosen from playlist.state. Without the cache service only share can appear.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem track = playlist.getItem(trackIndex);

      if (track != null) {
        menu.setHeaderTitle(track.title);
      } else {
        menu.setHeaderTitle(com.lanrera.juz.free.R.string.audio_context_menu_title);
      }

      if (cacheService != null) {
        if (track != null && track.isRemote() && !track.isLocal() && !cacheService.isCached(track.uri)) {
          if (canDownload) {
            CacheStatus downloadStatus;
            // A track is downloadable unless it is queued, downloading, downloaded or playing, and
            // download-and-play is also withheld while it is streaming. Example: a status of
            // STREAMING offers plain download only.
            boolean isDownloadable = cacheService != null && (downloadStatus = cacheService.getStatus(track.uri)) != CacheStatus.QUEUED && downloadStatus != CacheStatus.DOWNLOADING && downloadStatus != CacheStatus.DOWNLOADED && downloadStatus != CacheStatus.PLAYING;

            if (isDownloadable) {
              if (cacheService.getStatus(track.uri) != CacheStatus.STREAMING) {
                menu.add(11, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_download_and_play);
              }

              menu.add(12, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_download);
            }
          }

          // A download in progress offers cancel; with DOWNLOADING, neither download item nor
          // stream appears.
          boolean isDownloading = cacheService != null && cacheService.getStatus(track.uri) == CacheStatus.DOWNLOADING;

          if (isDownloading) {
            menu.add(13, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_cancel_download);
          }

          CacheStatus streamStatus;
          // A track is streamable unless it is streaming, downloading, downloaded or playing.
          boolean isStreamable = cacheService != null && (streamStatus = cacheService.getStatus(track.uri)) != CacheStatus.STREAMING && streamStatus != CacheStatus.DOWNLOADING && streamStatus != CacheStatus.DOWNLOADED && streamStatus != CacheStatus.PLAYING;

          if (isStreamable) {
            menu.add(14, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_stream);
          }

          boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
          isPlaying = isPlaying && playlist.isCurrentIndex(trackIndex);

          // These items follow the live service state, since this track is the service's current
          // one.
          if (isPlaying && audioService.isPlaying()) {
            menu.add(16, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_pause);
          }

          if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_stop);

            // Rewind is offered once playback has moved past position 0, and otherwise once the
            // stored cache progress is above 0.
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getProgress(track.uri) > 0) {
            menu.add(18, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_rewind);
          }
        } else {
          boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
          isPlaying = isPlaying && playlist.isCurrentIndex(trackIndex);
          // Here the state comes from playlist.state, which syncServicePlaylist copies from the
          // service.
          PlaybackState playerState = playlist.state;

          // Play is hidden only for the service's current track while playlist.state is Playing.
          if (!isPlaying || (playerState != PlaybackState.Playing)) {
            menu.add(15, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_play);
          }

          if (isPlaying) {
            if (playerState == PlaybackState.Playing || playerState == PlaybackState.Preparing) {
              menu.add(16, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_pause);
            }

            if (playerState != PlaybackState.Stopped) {
              menu.add(17, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_stop);
            }

            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getProgress(track.uri) > 0) {
            menu.add(18, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_rewind);
          }

          // Delete appears only for tracks held in the cache.
          if (track != null && cacheService.isCached(track.uri)) {
            menu.add(19, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_delete);
          }
        }
      }

      if (shareEnabled) {
        menu.add(4, trackIndex, 0, com.lanrera.juz.free.R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Needs mounted external storage and a playlist with a track at this index. Live streams are
   * refused, and a ringtone is refused on devices that report no phone radio; a missing
   * TelephonyManager counts as a phone. SetRingtoneService does the work from the item, the
   * playlist folder and the type.
   */
  private void setTrackAsSound(int trackIndex, int ringtoneType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selectedItem = null;

        if (playlist.isValidIndex(trackIndex)) {
          selectedItem = playlist.getItem(trackIndex);
        }

        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(com.lanrera.juz.free.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            boolean isPhone = telephonyManager != null ? (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;

            if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, com.lanrera.juz.free.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.lanrera.juz.free.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.lanrera.juz.free.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.lanrera.juz.free.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, com.lanrera.juz.free.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, com.lanrera.juz.free.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(com.lanrera.juz.free.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws for anything other than the three RingtoneManager types, which are the only ones
   * callers pass.
   */
  private String getSoundTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(com.lanrera.juz.free.R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(com.lanrera.juz.free.R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(com.lanrera.juz.free.R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /**
   * Evaluates to "podcast_event".
   */
  private static String getEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * maxAge is in milliseconds, and 0 is passed while track info is shown or pending.
   */
  private void loadPlaylist(long maxAge) {
    // Requests a LOAD of this podcast's fixed file; the result arrives as a loaded or not-loaded
    // broadcast.
    Intent intent = new Intent("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.LOAD", null, this, Podcast32245_PlaylistManager.class);
    intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", "Podcast32245_playlist.json");
    intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Builds an empty template carrying the id, modes and episode class, and places it in the
   * manager's static slot. It then asks for expansion from the four track arrays, followed by a
   * save to the same file that LOAD reads. The spinner started here stops on the expanded or
   * ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast32245_PlaylistManager.class);
    PlaylistBuilder builder = new PlaylistBuilder(this);
    builder.id = "Podcast32245/podcast_playlist_803553_633959_32245";
    builder.expandMode = ExpandMode.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = RepeatMode.OFF;
    builder.episodeClassName = "com.lanrera.juz.free.Podcast32245_Episode";
    Podcast32245_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILES_RES_ID", com.lanrera.juz.free.R.array.Podcast32245_track_files);
    expandIntent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.TITLES_RES_ID", com.lanrera.juz.free.R.array.Podcast32245_track_titles);
    expandIntent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.lanrera.juz.free.R.array.Podcast32245_track_descriptions);
    expandIntent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.lanrera.juz.free.R.array.Podcast32245_track_types);
    expandIntent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", "Podcast32245_playlist.json");
    expandIntent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshSpin();
  }

  /**
   * The first call creates the adapter with the current cache service, which may be null; later
   * calls swap in the playlist and, when bound, the cache manager. The list then scrolls to the
   * saved first visible row, which defaults to 0.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, com.lanrera.juz.free.R.layout.podcast_list_row_podcast32245));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);

        if (cacheService != null) {
          adapter.setCacheManager(cacheService);
        }
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      int savedPlaylistIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedPlaylistIndex);
      }
    }

    // Start playing on a fresh launch once both the playlist and the service are available
    if (pendingStart && playlist != null && audioService != null) {
      boolean currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

      // Starts track 0 when the service is stopped, or when it is paused on a different playlist;
      // a paused session of this playlist is left alone.
      if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsPlaying)) {
        playTrack(0);
      }

      pendingStart = false;
    }
  }

  private int lastRotation = -1;

  /**
   * The flags prevent a second bind while one is pending or established.
   */
  private void bindAudioService() {
    if (!audioServiceBound && !audioBindPending) {
      audioBindPending = true;
      Intent intent = new Intent("com.lanrera.juz.free.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Aligns a newly loaded playlist with what the service is playing; callers pass the field
   * itself. An identical list keeps its index, a list that is not the same playlist is left
   * untouched and not handed over, and a matching but changed list takes the service's current
   * track position. When the service has a list, its state is copied, and then the list is handed
   * to the service.
   */
  private void syncServicePlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {

        if (!servicePlaylist.isEqualTo(this.playlist)) {
          // They're not identical, so only continue on a partial match
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }

          // The service's index is trusted only while it still points at the service's current
          // item.
          int trackIndex = servicePlaylist.getCurrentIndex();

          // Look the service's current track up in the new list
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              // Looks the item up as an item first, then by URI. For example, with URI "b.mp3" and
              // a new list of "a.mp3" and "b.mp3", indexOfUri gives 1 when indexOf finds nothing.
              // An index that is still invalid leaves the current index unchanged.
              trackIndex = playlist.indexOf(currentItem);

              if (trackIndex == -1) {
                trackIndex = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }

          if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
          }
        }

        playlist.state = audioService.getState();
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
    }
  }

  /**
   * Cancels any previous pass so that only the newest one updates the list; it is called when
   * either service connects and when the cache file loads.
   */
  private void startCacheSync() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();

    if (cacheSyncTask != null) {
      cacheSyncTask.execute();
    }
  }

  /**
   * If the service already holds a non-empty list of the same playlist, that object replaces the
   * local one so both share index and state; otherwise the service receives the local list. None
   * of this runs before a playlist exists, in which case refreshPlaylistView handles the automatic
   * start.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      audioServiceBound = true;

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
        }

        startCacheSync();

        // On a fresh launch, if the playlist arrived before the service, playback of the first
        // track starts here, by the same rule as in refreshAdapter. The flag is cleared so it
        // happens only once.
        if (pendingStart) {
          if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
            playTrack(0);
          }
          pendingStart = false;
        }
      }

      // Rebuilds the menu so the go-to item reflects the new connection.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      audioServiceBound = false;
    }
  };

  /**
   * Sets the local index, then starts the service only if the adapter has an item there and the
   * service is bound. A stored cache progress of 0 or more becomes the SEEK_TO extra, so the track
   * resumes where it stopped.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheEnabled(true);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);

      if (cacheService != null) {
        String productFilename = track.uri;
        int seekToPosition = cacheService.getProgress(productFilename);

        if (seekToPosition >= 0) {
          serviceIntent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekToPosition);
        }
      }

      startService(serviceIntent);
      trackTitleView = null;

      // Binds with the same intent when no connection is established.
      if (!audioServiceBound) {
        audioBindPending = true;
        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Switches the service to this podcast's cache file, enables caching when the service plays this
   * playlist, gives the adapter the service and starts a sync pass.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      cacheService.switchCache("Podcast32245_cache.dat");

      if (audioService != null) {
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          audioService.setCacheEnabled(true);
        }
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setCacheManager(cacheService);
      }

      startCacheSync();
    }

    // The adapter drops the cache manager so its rows no longer query a disconnected service.
    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheSnapshot = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setCacheManager((CacheManager)null);
      }
    }
  };

  /**
   * Before API 23 there is no runtime check for this permission, so it counts as granted.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  /**
   * Takes the playlist's mode, else the service's, else SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, together with the
   * playlist's state name and current index, in this activity's preferences.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int selectedItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (selectedItemPosition == RecyclerView.NO_POSITION) {
        selectedItemPosition = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", selectedItemPosition);

          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * With the menu item present, the progress view is set and the flag cleared; otherwise the flag
   * asks onCreateOptionsMenu to start the spin.
   */
  private void startRefreshSpin() {
    boolean spinWhenReady;

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.lanrera.juz.free.R.layout.refresh_progress);
      spinWhenReady = false;
    } else {
      // The menu isn't ready yet, so start spinning once it is
      spinWhenReady = true;
    }

    refreshSpinning = spinWhenReady;
  }

  private void stopRefreshSpin() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    refreshSpinning = false;
  }

  /**
   * True when the service holds a list that isSamePlaylist matches with the local one.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.lanrera.juz.free.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.lanrera.juz.free.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Acts only while the service plays this playlist. State changes redraw the list, position
   * changes move the seek bar when it exists, and errors replace the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.lanrera.juz.free.broadcast.STATE_CHANGED".equals(action)) {
        String newState = intent.getStringExtra("com.lanrera.juz.free.extra.STATE");
        int playerType = intent.getIntExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();

        if (trackAdapter != null) {
          trackAdapter.notifyDataSetChanged();
        }
      } else if ("com.lanrera.juz.free.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.lanrera.juz.free.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
        }
      } else if ("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

      } else if ("com.lanrera.juz.free.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.lanrera.juz.free.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");

        if (statusText != null) {
          setStatusText(statusText);
        }
      }
    }
  }

  /**
   * STATUS_CHANGE redraws the rows. A downloaded or already-cached broadcast for a track of this
   * list starts that track when AUTOPLAY was requested, and DELETED shows a toast for such a
   * track. LOADED of this podcast's cache file starts a sync pass, and ERROR shows any non-empty
   * message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();

        if (trackAdapter != null) {
          trackAdapter.notifyDataSetChanged();
        }
      } else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String productFilename = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");

        if (productFilename != null && productFilename.length() > 0) {
          int trackIndex = -1;

          if (playlist != null) {
            trackIndex = playlist.indexOfUri(productFilename);
          }

          if (trackIndex != -1) {
            boolean autoplay = intent.getBooleanExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);

            if (autoplay) {
              if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
              }

              // The PLAY action is named directly here, and the service is bound afterwards in
              // case it is not bound yet.
              Intent serviceIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, Podcast32245.this, AudioService.class);
              serviceIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
              serviceIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
              startService(serviceIntent);
              bindAudioService();
            }
          }
        }
      } else if ("com.lanrera.juz.free.AudioCache.broadcast.DELETED".equals(action)) {
        String productFilename = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");

        if (productFilename != null && productFilename.length() > 0) {
          int trackIndex = -1;

          if (playlist != null) {
            trackIndex = playlist.indexOfUri(productFilename);
          }

          if (trackIndex != -1) {
            Toast.makeText(Podcast32245.this, com.lanrera.juz.free.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.lanrera.juz.free.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");

        if (filename != null && filename.equals("Podcast32245_cache.dat")) {
          startCacheSync();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Nothing to do
      } else if ("com.lanrera.juz.free.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");

        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast32245.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * A loaded playlist replaces the local one with repeat reset to OFF and shuffle carried over, is
   * aligned with the service, shown, and saved back. Not loaded starts an expansion that asks for
   * saving. Expanded is handled like loaded but without a save, and it stops the spinner. Of the
   * error statuses, only ERROR_EXPANDING has an effect: it stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, so it compares against the previous list; a
        // service with no playlist also counts as already playing it.
        boolean isPlayingPlaylistAlready = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeatMode = RepeatMode.OFF;
        // Read before the replacement so that the previous list's shuffle mode carries over.
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Podcast32245_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // Writes the loaded list back through a SAVE request.
          savePlaylistState();

          if (isPlayingPlaylistAlready) {
            // Playlist has been updated, so replace the one in the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Input file not found, so expand and save it
        expandPlaylist();
      } else if ("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The playlist was expanded, so load it for display
        boolean isPlayingPlaylistAlready = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // No save here, because the EXPAND request already asked for one.
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Podcast32245_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();

          if (isPlayingPlaylistAlready) {
            // Playlist has been updated, so replace the one in the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        // Stop the refresh progress bar
        stopRefreshSpin();
      } else if ("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS");

        if (status != null) {
          // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass over the playlist's cache records. It marks downloaded entries whose file is
   * gone as not downloaded, starts queued downloads when StorageUtils.canDownload allows, and sets
   * PLAYING or STREAMING entries other than the current track back to STOPPED. It also writes the
   * current track's status from the service, and the returned flag tells onPostExecute whether the
   * list needs a redraw.
   */
  final class CacheSyncTask extends AsyncTask {
    public CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object[] data) {
      // One list for the whole run, though a load or expand may replace the field meanwhile.
      final Playlist playlist = Podcast32245.this.playlist;
      boolean dirty = false;

      if (playlist != null && cacheService != null) {
        boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
        boolean hasWifi = StorageUtils.canDownload();

        if (audioService != null) {
          boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem currentTrack = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = playlist.size();

          for (int i = 0; i < trackCount; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem track = playlist.getItem(i);

            if (track != null) {
              String productFileName = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentTrack);

              if (cacheService.hasItem(productFileName)) {
                CacheItem cacheItem = cacheService.getItem(productFileName);

                if (cacheItem.downloaded) {
                  // Without external storage, a downloaded entry counts as missing.
                  boolean doesFileExist = hasExternalStorage && isFileCached(productFileName);

                  if (!doesFileExist) {
                    cacheService.setDownloaded(productFileName, false);
                    dirty = true;
                  }
                }

                CacheStatus status = cacheItem.status;

                // Only remote tracks that are not live streams are downloaded, without autoplay.
                if (hasWifi && status == CacheStatus.QUEUED) {
                  if (track.isRemote() && !track.type.isLiveStream()) {
                    boolean autoPlay = false;
                    cacheService.startDownload(track.uri, false, autoPlay);
                  }
                } else if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) {
                  // An entry marked playing or streaming is reset unless it is the service's
                  // current track of this playlist.
                  if (!isPlayingPlaylist || !isCurrentTrack) {
                    cacheService.setStatus(productFileName, CacheStatus.STOPPED);
                    dirty = true;
                  }
                }
              }

              // The current track's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; a stopped service leaves it as set above.
              if (isPlayingPlaylist && isCurrentTrack) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(productFileName, CacheStatus.STREAMING);
                  } else {
                    cacheService.setStatus(productFileName, CacheStatus.PLAYING);
                  }

                  dirty = true;
                } else if (audioService.isPaused()) {
                  cacheService.setStatus(productFileName, CacheStatus.PAUSED);
                  dirty = true;
                }
              }
            }
          }
        } else {
          // Without the audio service, only the missing-file check runs.
          int trackCount = playlist.size();

          for (int i = 0; i < trackCount; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem track = playlist.getItem(i);

            if (track != null) {
              String productFileName = track.uri;

              if (cacheService.hasItem(productFileName)) {
                CacheItem cacheItem = cacheService.getItem(productFileName);

                if (cacheItem.downloaded) {
                  boolean doesFileExist = hasExternalStorage && isFileCached(productFileName);

                  if (!doesFileExist) {
                    cacheService.setDownloaded(productFileName, false);
                    dirty = true;
                  }
                }
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService audioCacheService = cacheService;
      }

      return new Boolean(dirty);
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean dirty = ((Boolean)result).booleanValue();

      // A cancelled pass never redraws, even if it changed records.
      if (!isCancelled() && dirty && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
