/*
 * Shows a podcast episode list and keeps its playlist, a bound playback service and a bound
 * download-cache service in step. The playlist is either built at once from resource arrays or
 * loaded and expanded by a separate playlist manager service, whose result arrives as a broadcast
 * and is merged with whatever the player holds. Play, pause, download, rewind and delete requests
 * go out as service intents or direct calls, and state changes come back through receivers
 * registered in onStart and removed in onStop. A background sync task brings cache entries in line
 * with files and player state after each bind or cache load, and saved-instance state carries
 * dialogs and pending permission work across recreation.
 */
package com.lanrera.juz.free;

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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the transport-button click listener and as the adapter's item-click and context-menu
 * callback, so refreshAdapter passes this activity to the adapter more than once.
 */
public class Podcast32247
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One helper shared by every instance, created in the static block below; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentReachability;
    /**
     * Set when the playback service connects and cleared in onDestroy; each use checks for null
     * because the connection may not exist yet.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects; download and delete actions fall back to sending the
     * cache service an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private CacheManager activeTask;
    /**
     * May be replaced by the playback service's own instance on connect, or by the manager's
     * loaded or expanded playlist, so other code must read this field again rather than keep an
     * old reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * At most one sync runs at a time: each start cancels the previous task, and onStop cancels
     * and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The refresh action, kept only when needRefreshAction is set; null until the options menu is
     * built and again when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu item exists, so
     * onCreateOptionsMenu can start it later; saved and restored with the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the menu keeps the refresh action; set from playlistExpandable in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be up; cleared by its OK button or
     * cancel, and saved in the bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text, read from the view when state is saved and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; a null or empty one hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is under way, and it is saved so a
     * recreated activity knows that.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled when the waiting dialog is cancelled or the activity is
     * destroyed.
     */
    InfoFetchTask trackInfoTask;
    /**
     * Compared by isNewBadUrl; saved to and restored from the bundle.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist the manager must expand; then the playlist
     * is loaded, saved and refreshed through the manager instead of being built here.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch without a saved bundle; the first time a playlist and the
     * playback service are both present, track 0 may start and the flag is cleared.
     */
    private boolean needsInitialLoad;
    private boolean retainingInstance;
    private TextView statusView;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    /**
     * -1 until onCreate reads the theme colour; it is also passed when fetching the app name for
     * share texts.
     */
    int themeColor = -1;
    /**
     * Together with pendingTrackIndex names a sound request waiting on a permission: type 1, 2 or
     * 3 and the row index. -1 in both means nothing is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from the saved play-mode preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This screen's cache file; the cache service is switched to it on connect, and LOADED
     * broadcasts naming any other file are ignored.
     */
    private static final String CACHE_FILENAME = "Podcast32247_cache.dat";
    /**
     * Extra key for the row index passed to the episode screen.
     */
    private static final String KEY_TRACK_INDEX = "TRACK_INDEX";
    /**
     * One toast reused by setRepeatMode, so quick repeated taps replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private int lastProgress = -536870913;
    private int lastDuration = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioServiceBound turns true on connect; audioBindPending is set as soon as bindService is
     * called. onStop unbinds when either is set, because a binding exists from the bindService
     * call onward.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindPending = false;
    /**
     * The same pair of flags for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Each receiver is created and registered once in onStart and unregistered and nulled in
     * onStop; the null checks keep a repeated onStart from registering twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the Share entry to row menus and gates its handling; showShareAction pins
     * the share action in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Static, so shared by all instances; gates the download entries of the row menu.
     */
    private static boolean downloadsEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();
    /**
     * Each run of the wrapped runnable flips the current-time label once.
     */
    private Blinker blinkTimer = new Blinker(new Runnable(){

        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible; invisible keeps its
            // layout space, so nothing shifts.
            if (Podcast32247.this.timeCurrentView != null) {
                Podcast32247.this.timeCurrentView.setVisibility(Podcast32247.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast32247.this.blinkVisible = !Podcast32247.this.blinkVisible;
            }
        }
    });
    /**
     * Display rotation, read once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection for the playback service; on connect it reconciles the two playlists and restarts
     * the cache sync.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, which is read once here.
            Podcast32247.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Podcast32247.this.audioServiceBound = true;
            // Reconciling needs our playlist; when it is not there yet, the later playlist
            // broadcast merges with the service instead.
            if (Podcast32247.this.playlist != null && Podcast32247.this.audioService != null) {
                Playlist servicePlaylist = Podcast32247.this.audioService.getPlaylist();
                // A non-empty service playlist with the same identity replaces ours, so both sides
                // share one instance with its index and state. A different one is left playing
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast32247.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast32247.this.playlist = servicePlaylist;
                        Podcast32247.this.audioService.playerType = 2;
                        Podcast32247.this.audioService.setCacheEnabled(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast32247.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is given ours.
                    Podcast32247.this.audioService.setPlaylist(Podcast32247.this.playlist);
                    Podcast32247.this.audioService.playerType = 2;
                    Podcast32247.this.audioService.setCacheEnabled(true);
                }
                // The sync is restarted because it reads the player's current item and state,
                // which were not available before.
                if (Podcast32247.this.cacheSyncTask != null) {
                    Podcast32247.this.cacheSyncTask.cancel(true);
                }
                Podcast32247.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast32247.this.cacheSyncTask != null) {
                    Podcast32247.this.cacheSyncTask.execute();
                }
                // Covers a fresh launch where the service binds after the playlist exists. Track 0
                // starts here, by the same rule as in refreshAdapter, and the flag is cleared so
                // this happens once.
                if (Podcast32247.this.needsInitialLoad) {
                    if (Podcast32247.this.audioService.isStopped() || Podcast32247.this.audioService.isPaused() && !Podcast32247.this.isPlayingThisPlaylist()) {
                        Podcast32247.this.playTrackAt(0);
                    }
                    Podcast32247.this.needsInitialLoad = false;
                }
            }
            // The go-to-current menu item depends on the service, so the menu is rebuilt to re-run
            // onPrepareOptionsMenu.
            Podcast32247.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last value.
            Podcast32247.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast32247.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Podcast32247.this.cacheBound = true;
            // Selects this screen's cache file; the sync started below reads entries through it.
            Podcast32247.this.audioCacheService.switchCache(CACHE_FILENAME);
            // Caching is turned on for the player only when it holds a playlist with the same
            // identity as ours.
            if (Podcast32247.this.audioService != null && Podcast32247.this.playlist != null && Podcast32247.this.playlist.isSamePlaylist(Podcast32247.this.audioService.getPlaylist())) {
                Podcast32247.this.audioService.setCacheEnabled(true);
            }
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast32247.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheManager(Podcast32247.this.audioCacheService);
            }
            if (Podcast32247.this.cacheSyncTask != null) {
                Podcast32247.this.cacheSyncTask.cancel(true);
            }
            Podcast32247.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast32247.this.cacheSyncTask != null) {
                Podcast32247.this.cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Podcast32247.this.cacheBound = false;
            // The adapter loses its cache manager so rows stop reading from the service that went
            // away.
            Podcast32247.this.activeTask = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast32247.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheManager(null);
            }
        }
    };
    /**
     * Shows the player position on the seek bar and time label, then posts itself again after one
     * second while playback continues; it stops simply by not reposting once the player is not
     * playing.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public void run() {
            if (Podcast32247.this.audioService == null) {
                return;
            }
            if (Podcast32247.this.progressBar == null) {
                return;
            }
            int position = Podcast32247.this.audioService.getPosition();
            // A position of -1 is written to the bar as is, while the label shows 0:00.
            if (position == -1) {
                Podcast32247.this.progressBar.setProgress(position);
                if (Podcast32247.this.timeCurrentView == null) {
                    Podcast32247.this.timeCurrentView = (TextView)Podcast32247.this.findViewById(R.id.time_current);
                }
                if (Podcast32247.this.timeCurrentView != null) {
                    Podcast32247.this.timeCurrentView.setText("0:00");
                }
            } else {
                Podcast32247.this.progressBar.setProgress(position);
                if (Podcast32247.this.timeCurrentView == null) {
                    Podcast32247.this.timeCurrentView = (TextView)Podcast32247.this.findViewById(R.id.time_current);
                }
                if (Podcast32247.this.timeCurrentView != null) {
                    Podcast32247.this.timeCurrentView.setText(TimeFormatter.formatTime(position));
                }
            }
            if (Podcast32247.this.audioService.isPlaying()) {
                Podcast32247.this.progressBar.postDelayed(Podcast32247.this.progressUpdater, 1000L);
            }
        }

    };
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Last status text, kept so onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * Toolbar colour from onToolbarSwatchReady; a -1 colour is ignored there.
     */
    private int toolbarColor;

    static {
        parentReachability = new AndromoActivity.ActivityHelper();
    }

    /**
     * Builds share text from a track: the title with artist, album and date in brackets, then the
     * URI, all placed into the listening_to string. For title Intro, artist Ann, album Live and no
     * date the inner text is Intro (Ann, Live) followed by a space and the URI. Without a title
     * only the URI is used; with neither, an empty string goes into the format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The bracket part is added only when at least one detail exists; details are
                // joined by commas in artist, album, date order, so album Live and a date alone
                // give (Live, date).
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // The stored date text is parsed and re-formatted as an abbreviated
                            // date for the device locale.
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so exactly one space separates it from the URI.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm (3) once storage write
     * permission is held. The type and index are stored first because the permission flow may
     * finish later in onRequestPermissionsResult, which reads the index back. The type doubles as
     * the request code: type 2 returns as code 2 and becomes TYPE_NOTIFICATION.
     */
    private void requestSetSound(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a dialog explains first and only
            // its OK button goes on to ask for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is the positive button and -2 the negative one. Any button but OK
                        // drops the pending request; OK keeps it so the permission result can find
                        // the row index.
                        switch (which) {
                            default: {
                                Podcast32247.this.pendingPermissionType = -1;
                                Podcast32247.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -2: {
                                Podcast32247.this.pendingPermissionType = -1;
                                Podcast32247.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                                ActivityCompat.requestPermissions(Podcast32247.this, permissions, Podcast32247.this.pendingPermissionType);
                            }
                        }
                    }

                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Podcast32247.this.pendingPermissionType = -1;
                        Podcast32247.this.pendingTrackIndex = -1;
                    }

                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(this, permissions, permissionType);
            }
        } else {
            // Permission is already held, so the sound is set now and the pending pair cleared.
            switch (permissionType) {
                case 2: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 1: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAge is sent
     * as the manager's age limit in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lanrera.juz.free.Podcast32247.PlaylistManager.action.LOAD", null, this, Podcast32247_PlaylistManager.class);
        intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", "Podcast32247_playlist.json");
        intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Turns fetched info into the dialog fields and swaps the waiting dialog (3) for the info
     * dialog (2). The fetch is marked finished at once; the UI work is posted to the handler so it
     * runs on the activity's thread whichever thread calls in.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler == null) return;
        this.handler.post(new Runnable(){

            @Override
            public void run() {
                Podcast32247.this.removeDialog(3);
                // With stream info, the song title goes under the item title after a blank line,
                // and a second block lists online status, current and unique listeners, peak,
                // maximum and bitrate, one per line. Otherwise only the item title, with no stream
                // block.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    String separator = System.getProperty("line.separator");
                    Podcast32247.this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + shoutcastInfo.getSongTitle() : audioItem.title;
                    int statusRes = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    Podcast32247.this.trackInfoShoutcast = Podcast32247.this.getString(statusRes) + separator + Podcast32247.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator + Podcast32247.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator + Podcast32247.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator + Podcast32247.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                } else {
                    Podcast32247.this.trackInfoTitle = audioItem.title;
                    Podcast32247.this.trackInfoShoutcast = "";
                }
                // Artist, album and year are cleared and the scroll reset, so nothing from an
                // earlier track shows.
                Podcast32247.this.trackInfoArtist = "";
                Podcast32247.this.trackInfoAlbum = "";
                Podcast32247.this.trackInfoYear = "";
                Podcast32247.this.trackInfoDescription = audioItem.description;
                Podcast32247.this.trackInfoScrollY = 0;
                Podcast32247.this.showingTrackInfo = true;
                Podcast32247.this.showDialog(2);
                Podcast32247.this.isNewBadUrl(audioItem.uri);
            }
        });
    }

    /**
     * The playlist, which the player shares, gets the mode; false when there is none.
     */
    private boolean setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist == null) {
            return false;
        }
        this.playlist.shuffleMode = shuffleMode;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Applies a repeat mode to the player and the playlist, stores its name under REPEAT_MODE in a
     * named preference file, and shows the message when one is given. The menu items pass null, so
     * only the indicator button gives toast feedback.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.lanrera.juz.free.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by button code; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /** Ends a fetch: the task and its track are done. */
    void cleanupTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /** Dialog 2 is built again from the fields the next time it shows. */
    void rebuildTrackInfoDialog() {
        this.removeDialog(2);
    }

    /** Dialog 2 opens scrolled to its top. */
    void scrollTrackInfoToTop() {
        this.trackInfoScrollY = 0;
    }

    /**
     * False for a null URL or one equal to lastBadUrl, true otherwise; onPrepareDialog uses it to
     * choose between fetching live-stream info and showing basic info.
     */
    private boolean isNewBadUrl(String url) {
        if (url == null) return false;
        if (url.equals(this.lastBadUrl)) return false;
        return true;
    }

    /**
     * True only with the cache service bound, a non-empty URI, and a file present at the path the
     * service gives for that URI.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The view is looked up lazily and again after statusView is nulled in playTrackAt and onStop;
     * the text is stored even when no view can be found yet.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.statusView == null) {
            this.statusView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.statusView == null) return;
        this.statusView.setText(text);
    }

    /**
     * Asks the user to allow changing system settings, which canWriteSettings requires from API 23
     * before a sound is set. OK opens the system screen for this package with request code 50, and
     * onActivityResult resumes the stored request when it returns.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Podcast32247.this.pendingPermissionType = -1;
                        Podcast32247.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -2: {
                        Podcast32247.this.pendingPermissionType = -1;
                        Podcast32247.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lanrera.juz.free"));
                        Podcast32247.this.startActivityForResult(intent, 50);
                    }
                }
            }

        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Podcast32247.this.pendingPermissionType = -1;
                Podcast32247.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    // Adopts the loaded playlist, keeping the service's current track selected when it belongs to it.
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds our current playlist, the index step is skipped
                // and only the state is copied across.
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    // A service playing an unrelated playlist is left alone and the new playlist
                    // is not pushed to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's index if it still points at the item being played;
                    // otherwise look that item up in the new list by identity, then by URI. If
                    // index 3 no longer matches the service's current item, which now sits at 5 in
                    // the refreshed list, the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the list leaves the new playlist's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's playback state before the player is handed
                // the new list.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Starts a track by sending the play action with its index, resuming at the cache's stored
     * progress when there is one. Nothing is sent unless the adapter has that row and the player
     * is connected. A stored progress of 90000 puts SEEK_TO 90000 in the intent; a negative value
     * sends no seek extra.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                int seekTo = this.audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekTo);
                }
            }
            this.startService(intent);
            // Forces setStatusText to look the view up again.
            this.statusView = null;
            // The same intent is used to bind when no binding exists yet, and the pending flag
            // tells bindAudioService and onStop about it.
            if (!this.audioServiceBound) {
                this.audioBindPending = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands one track to SetRingtoneService with its playlist folder and ringtone type. It refuses
     * with a toast when external storage is not mounted, there is no playlist or no item at that
     * index, the track is a live stream, or a ringtone is asked for on a device with no phone
     * radio.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
                    // Phone type 0 means no phone radio; notification and alarm sounds are still
                    // allowed in that case.
                    boolean hasPhone = telephonyManager != null && telephonyManager.getPhoneType() != 0;
                    if (!hasPhone && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanrera.juz.free.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lanrera.juz.free.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lanrera.juz.free.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the platform ringtone type constants to display names: 1 ringtone, 2 notification, 4
     * alarm. Any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: 
        }
        return this.getString(R.string.ringtone);
    }

    private static String getAnalyticsEventName() {
        // Lowercasing gives podcast, so the result is podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * template playlist with id, modes and episode class goes through the manager's static setter,
     * while the array ids and file name go in the intent. The answer is PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING error, and either one stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanrera.juz.free.Podcast32247.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast32247_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast32247/podcast_playlist_803553_633959_32247";
        playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.episodeClassName = "com.lanrera.juz.free.Podcast32247_Episode";
        Podcast32247_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32247_track_files);
        intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32247_track_titles);
        intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32247_track_descriptions);
        intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32247_track_types);
        intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", "Podcast32247_playlist.json");
        intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and updating it
     * afterwards, then scrolls back to the row saved by saveListIndex. On a fresh launch with the
     * player already connected it may start track 0; onServiceConnected covers a player that
     * arrives later.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter may receive a null cache service here; setCacheManager supplies it once
            // the service connects.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast32247));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter.setCacheManager(this.audioCacheService);
                }
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            // Preferences private to this activity; row 0 when nothing was saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.needsInitialLoad && this.playlist != null && this.audioService != null) {
            boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Start only when the player is stopped, or paused on another playlist, so a track
            // that is playing or paused in this playlist is not restarted.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                this.playTrackAt(0);
            }
            this.needsInitialLoad = false;
        }
    }

    /**
     * True when the player is connected and holds a playlist with the same identity as ours.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null) return false;
        if (this.playlist == null) return false;
        if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) return false;
        return true;
    }

    /**
     * The playlist's mode wins, then the player's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when there is none), and with a playlist also its
     * state name and current track, in this activity's preferences. Called from onPause and before
     * a refresh.
     */
    private void saveListIndex() {
        if (this.layoutManager == null) {
            return;
        }
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.state.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate settings-write check, so true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * With the refresh item present its action view becomes a progress view; otherwise the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Saves the playlist through the manager; the playlist itself goes by the static setter and
     * the intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanrera.juz.free.Podcast32247.PlaylistManager.action.SAVE", null, this, Podcast32247_PlaylistManager.class);
        intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", "Podcast32247_playlist.json");
        Podcast32247_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Binds at most once: skipped while bound or while a bind is pending. The player type extra
     * travels with the bind intent.
     */
    private void bindAudioService() {
        if (this.audioServiceBound) return;
        if (this.audioBindPending) return;
        this.audioBindPending = true;
        Intent intent = new Intent("com.lanrera.juz.free.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
        this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast32247_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KEY_TRACK_INDEX, index);
        Podcast32247_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new IntentLaunchAction(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(index)) return;
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.audioCacheService != null) {
            boolean isCurrentTrack = true;
            // Remote, non-local tracks not yet cached get download and stream entries; every other
            // track gets play controls and delete.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !this.audioCacheService.isCached(audioItem.uri)) {
                if (downloadsEnabled) {
                    String uri = audioItem.uri;
                    CacheItem.CacheStatus cacheStatus;
                    // Download is offered unless the track is queued, downloading, downloaded or
                    // playing; download-and-play is also left out while it streams.
                    boolean canDownload = this.audioCacheService != null && (cacheStatus = this.audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
                String uri = audioItem.uri;
                if (this.audioCacheService != null && this.audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus;
                // Stream is offered unless the track is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = this.audioCacheService != null && (streamStatus = this.audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                }
                // Current means the player holds our playlist and this row is its current index.
                if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                    isCurrentTrack = false;
                }
                if (isCurrentTrack && this.audioService.isPlaying()) {
                    contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears for the current track while playing or paused; rewind appears for
                // it when past position 0, or for any other track when the cache has progress
                // stored for it.
                if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                    contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                    isCurrentTrack = false;
                }
                // This branch reads the playlist's own state, not the player's.
                AudioService.PlaybackState state = this.playlist.state;
                // Play stays available unless this row is the current one and already playing.
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                    contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                if (audioItem != null && this.audioCacheService.isCached(audioItem.uri)) {
                    contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added even when the cache service is not bound.
        if (this.shareEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast32247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held, the stored request is replayed through requestSetSound, which
     * then handles storage permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetSound(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Play uses the playlist's current index, or 0 with no playlist.
            int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
            this.startService(intent);
            Podcast32247.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; with no playlist setShuffleMode
            // changes nothing and shows no toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat) return;
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
        // starts from OFF.
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 shows waiting dialog 3; preparing that dialog starts the info fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (!this.ringtoneEnabled) return true;
                // Setting a sound needs settings-write permission first, then storage permission;
                // each step stores the type and row so the flow can resume.
                if (this.canWriteSettings()) {
                    this.requestSetSound(1, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationEnabled) return true;
                if (this.canWriteSettings()) {
                    this.requestSetSound(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmEnabled) return true;
                if (this.canWriteSettings()) {
                    this.requestSetSound(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                return true;
            }
            case 4: {
                if (!this.shareEnabled) return true;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.buildNowPlayingText(audioItem);
                        // buildNowPlayingText already wraps the text in listening_to, so the
                        // app-name text is used only if that result is empty.
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityThemes.getAppName(this, this.themeColor)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (!audioItem.isRemote()) return true;
                if (audioItem.type.isLiveStream()) return true;
                // With the cache service bound the download starts directly; otherwise a DOWNLOAD
                // intent starts the service. AUTOPLAY is true here, and AudioCacheServiceReceiver
                // starts playback when a DOWNLOADED broadcast carries it.
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(audioItem.uri, false, true);
                    break;
                }
                Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", true);
                this.startService(intent);
                break;
            }
            case 12: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (!audioItem.isRemote()) return true;
                if (audioItem.type.isLiveStream()) return true;
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(audioItem.uri, false, false);
                    return true;
                }
                Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            case 13: {
                if (this.playlist == null) return true;
                if (this.audioCacheService == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }
            // Stream and play both start the track through playTrackAt.
            case 14: 
            case 15: {
                this.playTrackAt(itemId);
                break;
            }
            case 16: {
                // Pause acts only when this row is the player's current track of our playlist.
                boolean isCurrentTrack = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                if (!isCurrentTrack) return true;
                this.audioService.playerType = 2;
                this.audioService.setCacheEnabled(true);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 17: {
                boolean isCurrentTrack = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                if (!isCurrentTrack) return true;
                this.audioService.playerType = 2;
                this.audioService.setCacheEnabled(true);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 18: {
                if (this.audioService == null || this.playlist == null) return true;
                boolean rewound = false;
                // For the current track the player seeks to 0; in either case the stored progress
                // is reset to 0, so the next playTrackAt sends SEEK_TO 0.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    rewound = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    rewound = true;
                }
                if (rewound) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                // Like downloads, delete calls the bound service directly or falls back to a
                // DELETE intent.
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        Podcast32247.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Podcast32247_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ActivityThemes.getThemeColor(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastBadUrl = bundle.getString(STATE_LAST_BAD_HTML);
            this.pendingTrackItem = (AudioItem)bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        // Only a fresh launch may auto-start track 0.
        this.needsInitialLoad = bundle == null;
        if (!Podcast32247_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32247_track_types, R.array.Podcast32247_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While track info is shown or being fetched, 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast32247/podcast_playlist_803553_633959_32247";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast32247_track_files, R.array.Podcast32247_track_titles, R.array.Podcast32247_track_descriptions, R.array.Podcast32247_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.episodeClassName = "com.lanrera.juz.free.Podcast32247_Episode";
                this.playlist = playlistBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // A recreated activity keeps its restored flags; a fresh one computes them from the
            // resource arrays.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32247_track_types, R.array.Podcast32247_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expand already running shows the refresh animation, deferred until the menu
            // exists if needed.
            if (Podcast32247_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Podcast32247.this.trackInfoTask != null) {
                            Podcast32247.this.trackInfoTask.cancel(true);
                            Podcast32247.this.trackInfoTask = null;
                            Podcast32247.this.pendingTrackItem = null;
                            // Removing the dialog makes the next showDialog(3) build it again.
                            Podcast32247.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Podcast32247.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Podcast32247.this.showingTrackInfo = false;
            }
        }).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    // The current track opens only when the player holds this playlist and has a
                    // current index; otherwise a toast says there is none.
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast32247_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(KEY_TRACK_INDEX, currentIndex);
                        Podcast32247_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            case R.id.refresh: {
                // Saves the scroll row first so refreshAdapter can restore it after the rebuild.
                this.saveListIndex();
                this.expandPlaylist();
                Podcast32247.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // With a player track the text is listening_to around the now-playing text, unless
                // that equals no_track, followed by the current URI. Otherwise it comes from the
                // playlist's current item. When nothing is found, the app name fills listening_to.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityThemes.getAppName(this, this.themeColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                return true;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off))) return true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on))) return true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            default: {
                break;
            }
        }
        if (super.onOptionsItemSelected(menuItem)) return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row is saved each time the screen leaves the foreground.
        this.saveListIndex();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) return;
            final AudioItem audioItem = this.pendingTrackItem;
            // With nothing to fetch, the waiting dialog is closed by a posted removal.
            if (audioItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable(){

                        @Override
                        public void run() {
                            Podcast32247.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams get a network fetch by URL when isNewBadUrl allows it, and otherwise
            // basic info through a posted task.
            if (audioItem.type.isLiveStream()) {
                if (this.isNewBadUrl(audioItem.uri)) {
                    this.pendingTrackItem = audioItem;
                    ShoutcastInfoCallback shoutcastCallback = new Podcast32247_StreamInfoListener(this, audioItem);
                    DownloadHandler downloadHandler = new DownloadHandler(shoutcastCallback);
                    this.trackInfoTask = downloadHandler;
                    downloadHandler.execute(audioItem.uri);
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Podcast32247_BasicTrackInfo(this, audioItem));
                }
                return;
            }
            this.pendingTrackItem = audioItem;
            ShoutcastInfoCallback fileCallback = new Podcast32247_FileInfoListener(this, audioItem);
            if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                this.trackInfoTask = assetInfoTask;
                try {
                    String uri = audioItem.uri;
                    String folder = this.playlist.folder;
                    // Assets are opened under the playlist folder: folder audio and URI ep1.mp3
                    // give audio/ep1.mp3, while a null or empty folder uses the URI alone.
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetInfoTask.execute(this.getAssets().openFd(assetPath));
                    return;
                }
                catch (IOException exception) {
                    // If the asset cannot be opened, the waiting dialog closes and a toast says
                    // that no track info could be had.
                    exception.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingTrackItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Podcast32247_TrackInfoError(this));
                    }
                    return;
                }
            }
            // Every other track is read through the cache task by URI.
            CacheInfoTask cacheInfoTask = new CacheInfoTask(fileCallback);
            this.trackInfoTask = cacheInfoTask;
            cacheInfoTask.execute(audioItem.uri);
            return;
        }
        // Filling is skipped unless the dialog is meant to be showing and its view has been
        // inflated.
        if (!this.showingTrackInfo) return;
        if (this.trackInfoView == null) return;
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text show together when the field has text and are
        // GONE otherwise, so empty sections take no space.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView == null) return;
            textView.setVisibility(View.GONE);
            return;
        }
        if (heading != null) {
            heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
            line.setVisibility(View.VISIBLE);
        }
        if (textView == null) return;
        textView.setText(this.trackInfoDescription);
        textView.setVisibility(View.VISIBLE);
        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
        if (scrollView == null) return;
        // Scrolling in a post lets the new text lay out first, so the restored offset falls within
        // its height.
        scrollView.post(new Runnable(){

            @Override
            public void run() {
                scrollView.scrollTo(0, Podcast32247.this.trackInfoScrollY);
            }

        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = this.playlist != null && this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() != -1;
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) return;
        AdLoader.onActivityRestart(this);
        PlaylistStatus playlistStatus = Podcast32247_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistStatus != PlaylistStatus.SAVED) return;
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set on configuration-change retention and cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingTrackItem);
        }
        bundle.putString(STATE_LAST_BAD_HTML, this.lastBadUrl);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        bundle.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        bundle.putBoolean(STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        bundle.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        this.bindAudioService();
        if (!this.cacheBound && !this.cacheBindPending) {
            this.cacheBindPending = true;
            Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrera.juz.free.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanrera.juz.free.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanrera.juz.free.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanrera.juz.free.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrera.juz.free.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanrera.juz.free.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast32247_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound || this.audioBindPending) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioBindPending = false;
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheManager(null);
        }
        if (this.cacheBound || this.cacheBindPending) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindPending = false;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.statusView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color == -1) return;
        this.toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lanrera.juz.free.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanrera.juz.free.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the player is updated when it has no
                // playlist or one with the same identity as our old one.
                boolean updateService = Podcast32247.this.audioService != null && (Podcast32247.this.audioService.getPlaylist() == null || Podcast32247.this.audioService.getPlaylist().isSamePlaylist(Podcast32247.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before replacement, so the old playlist's shuffle mode carries over.
                Playlist.ShuffleMode shuffleMode = Podcast32247.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast32247_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast32247.this.playlist = loadedPlaylist;
                    Podcast32247.this.playlist.repeatMode = repeatMode;
                    Podcast32247.this.playlist.shuffleMode = shuffleMode;
                    Podcast32247.this.mergeWithServicePlaylist(Podcast32247.this.playlist);
                    Podcast32247.this.refreshAdapter();
                    Podcast32247.this.savePlaylist();
                    if (updateService) {
                        Podcast32247.this.audioService.setPlaylist(Podcast32247.this.playlist);
                        Podcast32247.this.audioService.playerType = 2;
                    }
                    Podcast32247.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast32247.this.expandPlaylist();
                return;
            }
            if ("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Podcast32247.this.audioService != null && (Podcast32247.this.audioService.getPlaylist() == null || Podcast32247.this.audioService.getPlaylist().isSamePlaylist(Podcast32247.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast32247.this.getShuffleMode();
                Playlist expandedPlaylist = Podcast32247_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Podcast32247.this.playlist = expandedPlaylist;
                    Podcast32247.this.playlist.repeatMode = repeatMode;
                    Podcast32247.this.playlist.shuffleMode = shuffleMode;
                    Podcast32247.this.mergeWithServicePlaylist(Podcast32247.this.playlist);
                    Podcast32247.this.refreshAdapter();
                    if (updateService) {
                        Podcast32247.this.audioService.setPlaylist(Podcast32247.this.playlist);
                        Podcast32247.this.audioService.playerType = 2;
                    }
                    Podcast32247.this.supportInvalidateOptionsMenu();
                }
                Podcast32247.this.stopRefreshAnimation();
                return;
            }
            if ("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that matches no constant. Only an expand
                    // error stops the refresh animation; load and save errors change nothing.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Podcast32247.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast32247.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Every action other than DOWNLOADED and ALREADY_IN_CACHE is handled in this block and
            // returns.
            if (!"com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.lanrera.juz.free.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast32247.this.playlist != null && Podcast32247.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast32247.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.lanrera.juz.free.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
                    if (filename != null && filename.equals(CACHE_FILENAME)) {
                        if (Podcast32247.this.cacheSyncTask != null) {
                            Podcast32247.this.cacheSyncTask.cancel(true);
                        }
                        Podcast32247.this.cacheSyncTask = new CacheSyncTask();
                        if (Podcast32247.this.cacheSyncTask != null) {
                            Podcast32247.this.cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = Podcast32247.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                // CANCELLED is ignored; ERROR shows its message when it has one.
                if (!"com.lanrera.juz.free.AudioCache.broadcast.CANCELLED".equals(action) && "com.lanrera.juz.free.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast32247.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // Only a URI found in our playlist with AUTOPLAY true starts play at its index, and
            // the player is then bound if not already.
            String uri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                int index;
                if (Podcast32247.this.playlist != null) {
                    index = Podcast32247.this.playlist.indexOfUri(uri);
                } else {
                    index = -1;
                }
                if (index != -1 && intent.getBooleanExtra("com.lanrera.juz.free.extra.AUTOPLAY", false)) {
                    if (Podcast32247.this.audioService != null) {
                        Podcast32247.this.audioService.setPlaylist(Podcast32247.this.playlist);
                        Podcast32247.this.audioService.playerType = 2;
                        Podcast32247.this.audioService.setCacheEnabled(true);
                    }
                    Intent playIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, Podcast32247.this, AudioService.class);
                    playIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                    Podcast32247.this.startService(playIntent);
                    Podcast32247.this.bindAudioService();
                }
            }
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast32247.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lanrera.juz.free.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lanrera.juz.free.extra.STATE");
                intent.getIntExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast32247.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lanrera.juz.free.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast32247.this.progressBar == null) return;
                // Position 0 when the extra is missing.
                int position = intent.getIntExtra("com.lanrera.juz.free.extra.SEEK_POSITION", 0);
                Podcast32247.this.progressBar.setProgress(position);
                if (Podcast32247.this.timeCurrentView == null) {
                    Podcast32247.this.timeCurrentView = (TextView)Podcast32247.this.findViewById(R.id.time_current);
                }
                if (Podcast32247.this.timeCurrentView == null) return;
                Podcast32247.this.timeCurrentView.setText(TimeFormatter.formatTime(position));
                return;
            }
            if ("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) return;
            if ("com.lanrera.juz.free.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.lanrera.juz.free.broadcast.ERROR".equals(action)) return;
            String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            Podcast32247.this.setStatusText(errorMessage);
        }
    }

    // Brings the cache entries' statuses in line with the files on disk and the player state.
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = Podcast32247.this.playlist;
            boolean changed = false;
            if (currentPlaylist != null && Podcast32247.this.audioCacheService != null) {
                boolean storageReadable = StorageUtils.isExternalStorageAvailable();
                boolean storageWritable = StorageUtils.canDownload();
                if (Podcast32247.this.audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(Podcast32247.this.audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is compared
                    // against, so no row matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? Podcast32247.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (Podcast32247.this.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = Podcast32247.this.audioCacheService.getItem(uri);
                            // A downloaded flag is cleared when storage is unreadable or the file
                            // is gone.
                            if (cacheItem.downloaded && !(storageReadable && Podcast32247.this.isCachedFilePresent(uri))) {
                                Podcast32247.this.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued remote, non-live tracks are started once storage can take
                            // downloads.
                            if (storageWritable && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    Podcast32247.this.audioCacheService.startDownload(audioItem.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                // A playing or streaming mark on any track other than the player's
                                // current one becomes STOPPED.
                                Podcast32247.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status follows the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused, unchanged otherwise.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheStatus newStatus;
                            if (Podcast32247.this.audioService.isPlaying()) {
                                newStatus = Podcast32247.this.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            } else {
                                if (!Podcast32247.this.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            Podcast32247.this.audioCacheService.setStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a connected player only the downloaded flags are checked.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (Podcast32247.this.audioCacheService.hasItem(uri) && Podcast32247.this.audioCacheService.getItem(uri).downloaded && !(storageReadable && Podcast32247.this.isCachedFilePresent(uri))) {
                            Podcast32247.this.audioCacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            } else if (Podcast32247.this.playlist != null) {
                AudioCacheService service = Podcast32247.this.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && Podcast32247.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast32247.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
