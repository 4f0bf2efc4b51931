/*
 * Drives a podcast episode detail screen: it shows one playlist item with its title, position,
 * date and description, offers play, pause, seek, download, cancel and delete, and mirrors
 * playback and cache state in a status label, a seek bar and the menus. In onStart it binds a
 * playback service and a cache service and registers three broadcast receivers; onStop saves the
 * cache, unbinds and unregisters, so both service fields are null while the screen is stopped. The
 * playlist and trackIndex are the shared state: getCurrentFile derives the shown item's URI from
 * them, and most receiver branches act only on events whose URI matches it. Intents to the
 * playback service carry player type 2, and STATE_CHANGED events that are not for this player type
 * and track reset the controls to idle.
 */
package com.lanrera.juz.free;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrera.juz.free.AudioService.PlaybackState;
import com.lanrera.juz.free.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Each callback below runs on the main thread and reads or writes the same fields, so no locking
 * is used. Service references may be null at any time before onServiceConnected or after onStop,
 * and every use is checked for that.
 */
public class Podcast32244_Episode extends AndromoActivity {
    /**
     * Turns cache service broadcasts into status text, progress bar and menu changes. LOADED is
     * matched by cache file name and STATUS_CHANGE by its FILE extra; every other action is
     * matched by FROM_URI against the shown track, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED names a cache file rather than a media URI. Only the file this screen selects
            // in cacheServiceConnection causes a menu refresh, because cached state may have
            // changed once it is loaded.
            if ("com.lanrera.juz.free.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast32244_cache.dat")) {
                    Podcast32244_Episode.this.updateMenuItems();
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // DOWNLOADING only refreshes the menu items so Download gives way to Cancel. The
                // byte counts and status message come from FileDownloaderReceiver's PROGRESS
                // branch.
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32244_Episode.this.getCurrentFile())) {
                    Podcast32244_Episode.this.updateMenuItems();
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32244_Episode.this.getCurrentFile())) {
                    // The progress bar sits in the controls inflated into a ViewStub, so it is
                    // looked up lazily and may still be absent. Hiding it ends the download
                    // progress shown by FileDownloaderReceiver.
                    if (Podcast32244_Episode.this.downloadProgress == null) {
                        Podcast32244_Episode.this.downloadProgress = (ProgressBar) Podcast32244_Episode.this.findViewById(R.id.download_progress);
                    }
                    if (Podcast32244_Episode.this.downloadProgress != null) {
                        Podcast32244_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }
                    Podcast32244_Episode.this.updateMenuItems();
                    // AUTOPLAY is true when a download was requested through the DOWNLOAD intent
                    // with autoplay, as context item 11 does when the cache service is not bound.
                    // In that case the finished download goes straight into playback and the
                    // return skips the DOWNLOADED bookkeeping below.
                    if (intent.getBooleanExtra("com.lanrera.juz.free.extra.AUTOPLAY", false)) {
                        Intent playIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, Podcast32244_Episode.this.getApplicationContext(), AudioService.class);
                        Podcast32244_Episode.this.setStatusText(CacheStatus.PLAYING);
                        if (!(Podcast32244_Episode.this.audioCacheService == null || fromUri == null || Podcast32244_Episode.this.playlist == null)) {
                            // The position is -1 when the playback service is not bound. Then only
                            // the status is stored and the saved progress is left as it was;
                            // otherwise status and the service's position are written together.
                            int position = Podcast32244_Episode.this.audioService != null ? Podcast32244_Episode.this.audioService.getPosition() : -1;
                            if (position != -1) {
                                Podcast32244_Episode.this.audioCacheService.updateProgress(fromUri, position, CacheStatus.PLAYING);
                            } else {
                                Podcast32244_Episode.this.audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", Podcast32244_Episode.this.trackIndex);
                        playIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                        Podcast32244_Episode.this.startAudioService(playIntent);
                        return;
                    }
                    // Without autoplay the same bookkeeping is done with DOWNLOADED, so the label
                    // and the cache record both show the file as ready.
                    Podcast32244_Episode.this.setStatusText(CacheStatus.DOWNLOADED);
                    if (Podcast32244_Episode.this.audioCacheService != null && fromUri != null && Podcast32244_Episode.this.playlist != null) {
                        int position = Podcast32244_Episode.this.audioService != null ? Podcast32244_Episode.this.audioService.getPosition() : -1;
                        if (position != -1) {
                            Podcast32244_Episode.this.audioCacheService.updateProgress(fromUri, position, CacheStatus.DOWNLOADED);
                        } else {
                            Podcast32244_Episode.this.audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32244_Episode.this.getCurrentFile())) {
                    // The deleted message is shown at once; the delayed task below replaces it
                    // with the normal status after 4500 ms.
                    Podcast32244_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast32244_Episode.this.handler != null) {
                        // Restore the regular status text after the "deleted" message has been shown for a while.
                        Podcast32244_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Status is picked in priority order: playing, then paused, then
                                // whatever the cache records. getCurrentFile is read when the task
                                // runs, so if the user has moved to another track by then, that
                                // track's status is shown.
                                if (Podcast32244_Episode.this.audioService != null) {
                                    if (Podcast32244_Episode.this.audioService.isPlaying()) {
                                        Podcast32244_Episode.this.setStatusText(CacheStatus.PLAYING);
                                    } else if (Podcast32244_Episode.this.audioService.isPaused()) {
                                        Podcast32244_Episode.this.setStatusText(CacheStatus.PAUSED);
                                    } else if (Podcast32244_Episode.this.audioCacheService != null) {
                                        Podcast32244_Episode.this.setStatusText(Podcast32244_Episode.this.audioCacheService.getStatus(Podcast32244_Episode.this.getCurrentFile()));
                                    }
                                } else if (Podcast32244_Episode.this.audioCacheService != null) {
                                    Podcast32244_Episode.this.setStatusText(Podcast32244_Episode.this.audioCacheService.getStatus(Podcast32244_Episode.this.getCurrentFile()));
                                }
                                Podcast32244_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast is shown even if the delayed restore was not scheduled.
                    Toast.makeText(Podcast32244_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32244_Episode.this.getCurrentFile())) {
                    Podcast32244_Episode.this.setStatusText(CacheStatus.CANCELLED);
                    Podcast32244_Episode.this.updateMenuItems();
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32244_Episode.this.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to the generic ERROR label; otherwise
                    // the text is wrapped in the error_message format resource.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast32244_Episode.this.setStatusText(CacheStatus.ERROR);
                    } else {
                        Podcast32244_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    Podcast32244_Episode.this.updateMenuItems();
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.lanrera.juz.free.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(Podcast32244_Episode.this.getCurrentFile())) {
                    String status = intent.getStringExtra("com.lanrera.juz.free.extra.STATUS");
                    if (status != null) {
                        // STATUS_CHANGE sends a CacheStatus constant name. valueOf throws
                        // IllegalArgumentException for a name that is not a constant, so the
                        // sender must use the enum's own names.
                        Podcast32244_Episode.this.setStatusText(CacheStatus.valueOf(status));
                        Podcast32244_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Turns playback service broadcasts into button, seek bar, status and navigation changes for
     * the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrera.juz.free.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanrera.juz.free.extra.STATE");
                int playerType = intent.getIntExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.lanrera.juz.free.extra.CURRENT_ITEM");
                // The state is applied only when the event is for player type 2, the playlist's
                // current index is the shown track and the event's item is that same item. For
                // example, while track 3 plays and track 5 is shown, a STATE_CHANGED resets this
                // screen's seek bar to 0 and shows the Play button.
                if (playerType == 2 && Podcast32244_Episode.this.playlist != null && audioItem != null && Podcast32244_Episode.this.playlist.getCurrentIndex() == Podcast32244_Episode.this.trackIndex && audioItem.isSameAs(Podcast32244_Episode.this.playlist.getCurrentItem())) {
                    // state must be a PlaybackState constant name; a missing extra makes valueOf
                    // fail.
                    Podcast32244_Episode.this.applyPlaybackState(PlaybackState.valueOf(state));
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        // Only on Playing is the go-to-current-track item reevaluated, since that
                        // is when the playlist's current index may have moved.
                        Podcast32244_Episode.this.updateGotoTrackItem();
                    }
                    return;
                }
                Podcast32244_Episode.this.resetProgress();
                Podcast32244_Episode.this.updateControlButtons(false);
                Podcast32244_Episode.this.stopBlinking();
            } else if ("com.lanrera.juz.free.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.lanrera.juz.free.extra.FILE");
                // The new position is shown and also stored in the cache, so restoreCachedProgress
                // and refreshSeekBar can bring it back after the screen is recreated or playback
                // stops.
                if (Podcast32244_Episode.this.isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.lanrera.juz.free.extra.SEEK_POSITION", 0);
                    if (Podcast32244_Episode.this.getSeekBar() != null) {
                        Podcast32244_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast32244_Episode.this.setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (Podcast32244_Episode.this.audioCacheService != null) {
                        Podcast32244_Episode.this.audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else {
                if ("com.lanrera.juz.free.broadcast.TRACK_CHANGED".equals(action)) {
                    // -1 is used when the extra is missing; it only leads to a reload when it
                    // differs from trackIndex, and loadTrack ignores an index with no item.
                    int newIndex = intent.getIntExtra("com.lanrera.juz.free.extra.TRACK_INDEX", -1);
                    // Reloads only when the service moved to a different index of this playlist
                    // than the one shown.
                    if (newIndex != Podcast32244_Episode.this.trackIndex && Podcast32244_Episode.this.isPlaylistActive()) {
                        Podcast32244_Episode.this.loadTrack(newIndex);
                    }
                } else if ("com.lanrera.juz.free.broadcast.ERROR".equals(action) && Podcast32244_Episode.this.audioService != null) {
                    Podcast32244_Episode.this.setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress for the shown episode. DOWNLOADED is also registered in onStart, but
     * only PROGRESS, CANCELLED and ERROR are handled here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32244_Episode.this.getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.lanrera.juz.free.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.lanrera.juz.free.extra.TOTAL_BYTES", 0L);
                    // A total of zero or less means the size is unknown: only the byte count is
                    // shown and the progress bar is left as it was.
                    if (totalBytes > 0) {
                        Podcast32244_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar works in int, so progress and max both go through the same
                        // TimeFormatter.formatSize conversion before they are compared.
                        int progress = TimeFormatter.formatSize(progressBytes);
                        int max = TimeFormatter.formatSize(totalBytes);
                        if (Podcast32244_Episode.this.downloadProgress == null) {
                            Podcast32244_Episode.this.downloadProgress = (ProgressBar) Podcast32244_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast32244_Episode.this.downloadProgress != null) {
                            Podcast32244_Episode.this.downloadProgress.setMax(max);
                            Podcast32244_Episode.this.downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max, for example when the
                            // last chunk brings progress equal to max.
                            Podcast32244_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        Podcast32244_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast32244_Episode.this.updateMenuItems();
                }
            } else if ("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32244_Episode.this.getCurrentFile())) {
                    Podcast32244_Episode.this.setStatusText(CacheStatus.CANCELLED);
                    if (Podcast32244_Episode.this.downloadProgress == null) {
                        Podcast32244_Episode.this.downloadProgress = (ProgressBar) Podcast32244_Episode.this.findViewById(R.id.download_progress);
                    }
                    if (Podcast32244_Episode.this.downloadProgress != null) {
                        Podcast32244_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }
                    Podcast32244_Episode.this.updateMenuItems();
                }
            } else if ("com.lanrera.juz.free.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32244_Episode.this.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast32244_Episode.this.setStatusText(CacheStatus.ERROR);
                    } else {
                        Podcast32244_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    if (Podcast32244_Episode.this.downloadProgress == null) {
                        Podcast32244_Episode.this.downloadProgress = (ProgressBar) Podcast32244_Episode.this.findViewById(R.id.download_progress);
                    }
                    if (Podcast32244_Episode.this.downloadProgress != null) {
                        Podcast32244_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }
                    Podcast32244_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Used both by the pause button and by the buttons container while playing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast32244_Episode.this.pausePlayback();
        }
    }

    /**
     * Plays with the play mode read from preferences in onStart, so a stream or download choice
     * made there applies to plain taps.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast32244_Episode.this.playEpisode(Podcast32244_Episode.this.playMode);
            Podcast32244_Episode.this.getActivityTitleForAnalytics();
        }
    }
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String ARG_TRACK_NUMBER = "Track";
    /**
     * Not changed in this class; when false, download, cancel and delete are hidden in the options
     * menu and the download items are left out of the context menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set before bindService so onStart and startAudioService do not bind a second time while the
     * first connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean audioServiceBindRequested;
    /**
     * True only between a non-null onServiceConnected and the unbind or disconnect.
     */
    private boolean audioServiceBound;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Same pair of flags as for the playback service, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Visibility that the blinker runnable applies next; it flips on every tick.
     */
    private boolean blinkState;
    /**
     * -1 until onCreate looks the theme up; loadTrack passes it to ActivityThemes.getThemeName.
     */
    int themeId = -1;
    private Playlist playlist;
    /**
     * -1 until loadTrack accepts an index, and kept across onStop and onStart so the same track is
     * shown again.
     */
    private int trackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean showShareOption = true;

    /**
     * STREAM until onStart reads the preference; playEpisode starts a download instead when it is
     * not STREAM and the file is not cached.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ProgressBar downloadProgress;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created with the activity, so delayed tasks run on the main thread with the receivers.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the control labels until applyToolbarColor takes one
     * from the swatch or the theme.
     */
    private int toolbarTint = 0xdfffffff;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * On connect, reconciles this screen's playlist with the one the service holds, then syncs
     * seek bar, menus and blinking.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder wraps a reference to the service; a null result leaves audioService null
            // and the connection is treated as not bound.
            Podcast32244_Episode.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (Podcast32244_Episode.this.audioService != null) {
                Podcast32244_Episode.this.audioServiceBound = true;
                Podcast32244_Episode.this.refreshSeekBar();
                if (Podcast32244_Episode.this.playlist != null) {
                    Playlist playlist = Podcast32244_Episode.this.audioService.getPlaylist();
                    // Three cases: a service with no or an empty playlist gets this one; the same
                    // playlist is adopted from the service so its current index and state are
                    // shared; a different playlist is replaced only if it is not preparing,
                    // playing or paused. A busy different playlist is left alone, and this screen
                    // then shows idle controls.
                    if (playlist == null || playlist.size() == 0) {
                        Podcast32244_Episode.this.audioService.setPlaylist(Podcast32244_Episode.this.playlist);
                        Podcast32244_Episode.this.audioService.playerType = 2;
                    } else if (Podcast32244_Episode.this.playlist.isSamePlaylist(playlist)) {
                        Podcast32244_Episode.this.playlist = playlist;
                    } else if (!(playlist.state == PlaybackState.Preparing || playlist.state == PlaybackState.Playing || playlist.state == PlaybackState.Paused)) {
                        Podcast32244_Episode.this.audioService.setPlaylist(Podcast32244_Episode.this.playlist);
                        Podcast32244_Episode.this.audioService.playerType = 2;
                    }
                    Podcast32244_Episode.this.supportInvalidateOptionsMenu();
                    // If the service is paused on the shown track, the time label starts blinking
                    // as it would after a Paused broadcast.
                    if (Podcast32244_Episode.this.audioService != null && Podcast32244_Episode.this.playlist.getCurrentIndex() == Podcast32244_Episode.this.trackIndex && Podcast32244_Episode.this.audioService.getState() == PlaybackState.Paused) {
                        AudioItem currentItem = Podcast32244_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(Podcast32244_Episode.this.audioService.getCurrentItem())) {
                            Podcast32244_Episode.this.startBlinking();
                        }
                    }
                    return;
                }
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when it is non-empty, was started for player type 2 and was created by this
                // activity class, matched by full name or by suffix, and then shows its current
                // track.
                Playlist servicePlaylist = Podcast32244_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast32244_Episode.this.audioService.getPlayerType() == 2) {
                    String name = Podcast32244_Episode.this.getClass().getName();
                    if (name.equals(servicePlaylist.activityClassName) || name.contains(servicePlaylist.activityClassSuffix)) {
                        Podcast32244_Episode.this.playlist = servicePlaylist;
                        Podcast32244_Episode.this.loadTrack(Podcast32244_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Called when the service dies; an explicit unbind in onStop does not call this, so
            // onStop clears the same fields itself.
            Podcast32244_Episode.this.audioServiceBound = false;
            Podcast32244_Episode.this.audioService = null;
        }
    };

    /**
     * On connect, selects this podcast's cache file and brings status, saved progress and menus in
     * line with the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast32244_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast32244_Episode.this.cacheBound = true;
            if (Podcast32244_Episode.this.audioCacheService != null) {
                // The cache file is selected before the status and progress lookups below are
                // made.
                Podcast32244_Episode.this.audioCacheService.switchCache("Podcast32244_cache.dat");
                if (Podcast32244_Episode.this.playlist != null) {
                    // With no item at trackIndex only the menus are refreshed.
                    AudioItem itemAt = Podcast32244_Episode.this.playlist.getItem(Podcast32244_Episode.this.trackIndex);
                    if (itemAt != null) {
                        Podcast32244_Episode.this.updateStatus(itemAt.uri);
                        boolean playingThisTrack = false;
                        if (Podcast32244_Episode.this.audioService != null && Podcast32244_Episode.this.playlist.isSamePlaylist(Podcast32244_Episode.this.audioService.getPlaylist()) && Podcast32244_Episode.this.audioService.currentTrackIndex == Podcast32244_Episode.this.trackIndex) {
                            playingThisTrack = true;
                        }
                        // The playing track's position comes from the audio service, others from the cache.
                        if (!playingThisTrack) {
                            Podcast32244_Episode.this.restoreCachedProgress(itemAt.uri);
                        }
                    }
                    Podcast32244_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast32244_Episode.this.cacheBound = false;
            Podcast32244_Episode.this.audioCacheService = null;
        }
    };
    /**
     * Looks the seek bar up once and keeps it; onStop clears the field so a new lookup happens
     * after restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }
    /**
     * NONE, or no bound cache service, gives the fallback. For example, while playing, a NONE
     * status shows PLAYING, but a DOWNLOADED status is shown as DOWNLOADED.
     */
    private CacheStatus getCacheStatus(String uri, CacheStatus fallback) {
        CacheStatus status = this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheStatus.NONE;
        return status != CacheStatus.NONE ? status : fallback;
    }
    /**
     * A color of -1 means none was given: the tint comes from the theme's toolbar_theme attribute,
     * and if that attribute resolves to 0 the previous tint is kept. The tint is then applied to
     * the control icons and labels that exist in the layout.
     */
    private void applyToolbarColor(int color) {
        if (color != -1) {
            this.toolbarTint = color;
        } else {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarTint = ThemeUtils.getColor(ThemeUtils.obtainStyledAttributes(this, toolbarTheme));
            }
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape from its alpha and replaces its colors with the tint.
            playView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.toolbarTint);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.toolbarTint);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.toolbarTint);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.toolbarTint);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.toolbarTint);
        }
    }
    /**
     * startService keeps the service running beyond this binding. If not yet bound, the bind is
     * made and onServiceConnected refreshes the seek bar later; if bound, it is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!this.audioServiceBound) {
            this.audioServiceBindRequested = true;
            // The service is created for the bind if it is not running.
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }
    /**
     * Skips an id already present, so building the menu adds each item at most once; all items go
     * in group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int titleId) {
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(0, id, 0, titleId);
        }
    }
    /**
     * STOPPED and READY clear the label; every other status shows its own label.
     */
    private void setStatusText(CacheStatus cacheStatus) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }
    /**
     * Maps a playback state to buttons, blinking and status: Playing refreshes the seek bar and
     * its one-second updates, Paused blinks the time, Stopped resets progress to 0:00. Preparing
     * changes only the blinking and sometimes the status message.
     */
    private void applyPlaybackState(PlaybackState playbackState) {
        updateControlButtons(playbackState == PlaybackState.Playing);
        if (playbackState == PlaybackState.Playing) {
            refreshSeekBar();
            stopBlinking();
            setStatusText(getCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatusText(getCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlinking();
            if (this.playlist != null) {
                AudioItem itemAt = this.playlist.getItem(this.trackIndex);
                // Buffering is shown only when the item would be streamed: it is downloadable and
                // either no cache service is bound or the file is not cached.
                if (itemAt != null && itemAt.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.isCached(itemAt.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }
    /**
     * Does nothing unless the playlist accepts trackIndex. Local and resource items play directly.
     * Downloadable remote items play from the cache if cached, stream in STREAM mode, and
     * otherwise start a download when canDownload allows it; a toast reports a missing cache
     * service, missing storage or a failed start.
     */
    private void playEpisode(PlayerType playerType) {
        if (this.playlist != null && this.playlist.selectTrack(this.trackIndex)) {
            if (this.audioService != null) {
                // The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra
                // refers to the same list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setPlayWhenReady(true);
            }
            AudioItem itemAt = this.playlist.getItem(this.trackIndex);
            if (itemAt != null) {
                if (!itemAt.isLocal() && !itemAt.isResource()) {
                    if (!itemAt.isLiveStream() && itemAt.isDownloadable()) {
                        if (this.audioCacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (this.audioCacheService.isCached(itemAt.uri)) {
                            Intent intent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                            // Playback starts at the seek bar's position, and that position is
                            // stored in the cache as well, so a drag made before playing becomes
                            // the start point.
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(itemAt.uri, seekPosition);
                            // The label says STREAMING only if the service is already streaming
                            // this same file; otherwise PLAYING.
                            setStatusText(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                            startAudioService(intent);
                            return;
                        }
                        if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(itemAt.uri, seekPosition);
                            // The reverse test: PLAYING only if the service is already playing
                            // this file from the cache; otherwise STREAMING.
                            setStatusText(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                            startAudioService(intent);
                            return;
                        }
                        if (canDownload(itemAt.uri)) {
                            String mediaUrl = itemAt.uri;
                            if (mediaUrl != null && mediaUrl.length() > 0) {
                                // Downloads need external storage. The seek position is saved
                                // before the download starts.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    this.audioCacheService.setProgress(itemAt.uri, getSeekPosition());
                                    if (!this.audioCacheService.startDownload(mediaUrl, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                } else {
                    Intent intent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekPosition);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(itemAt.uri, seekPosition);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }
    /**
     * Play and pause buttons are shown one at a time, and the container's click handler is swapped
     * to match, so tapping anywhere on the controls toggles playback.
     */
    private void updateControlButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * False without a cache service, and for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; any other
     * status, NONE included, allows a download.
     */
    private boolean canDownload(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus status = this.audioCacheService.getStatus(uri);
        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) ? false : true;
    }
    /**
     * Shows the playlist item at index and makes it the current track. An index with no item
     * changes nothing, trackIndex included. Afterwards status, saved progress, duration, menus and
     * controls are brought in line with the services.
     */
    private void loadTrack(int index) {
        if (this.playlist != null) {
            AudioItem itemAt = this.playlist.getItem(index);
            if (itemAt != null) {
                this.trackIndex = index;
                String description = itemAt.description;
                String dateText = "";
                if (itemAt.pubDate != null && itemAt.pubDate.length() > 0) {
                    // A pubDate that is missing or empty hides the date view further down.
                    Date published = DateParser.parse(itemAt.pubDate);
                    Date now = new Date();
                    if (published != null) {
                        // Relative text at minute resolution. A pubDate that DateParser
                        // cannot read is shown as the raw string.
                        dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = itemAt.pubDate;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(itemAt.title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex == -1 || this.playlist == null) {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                } else {
                    // The position is one-based: index 0 in a playlist of 12 passes 1 and 12 to
                    // the x_of_y format.
                    String position = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackView != null) {
                        trackView.setText(position);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText == null || dateText.length() <= 0) {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                } else if (dateView != null) {
                    dateView.setText(dateText);
                    dateView.setVisibility(View.VISIBLE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // Only null gets the placeholder text; an empty description is shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionView.setText(description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Status comes first and saved progress second; when the service is playing this
                // track, the state handling below may overwrite both.
                updateStatus(itemAt.uri);
                restoreCachedProgress(itemAt.uri);
                // The bar's max is the duration times 1000, for example 1800 becomes 1,800,000,
                // while formatDuration gets the unscaled value. A duration of 0 or less leaves the
                // total time and max as they were.
                if (itemAt.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(itemAt.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(itemAt.duration * 1000);
                    }
                }
                updateGotoTrackItem();
                updateMenuItems();
                // When bound, the service's state is applied with the same mapping as
                // applyPlaybackState, so a screen opened during playback starts in the right
                // state.
                if (this.audioService != null) {
                    updateControlButtons(this.audioService.isPlaying());
                    PlaybackState playbackState = this.audioService.getState();
                    if (playbackState == PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (!(this.playlist == null || itemAt == null || !itemAt.isDownloadable() || (this.audioCacheService != null && this.audioCacheService.isCached(itemAt.uri)))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityThemes.getThemeName(this, this.themeId)).append(")");
            }
        }
    }
    /**
     * True when the bound service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    /**
     * False without a cache service; otherwise true for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus status = this.audioCacheService.getStatus(uri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }
    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }
    /**
     * Null and empty URIs never match, whatever getCurrentFile returns.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }
    /**
     * Pauses only when the service is on the shown track. The cache records PAUSED before the
     * PAUSE intent is sent, so the stored status is already PAUSED when the service's broadcasts
     * arrive.
     */
    private void pausePlayback() {
        if (this.audioService != null) {
            if (this.playlist != null) {
                boolean onThisTrack = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                    if (this.audioService.currentTrackIndex == this.trackIndex) {
                        onThisTrack = true;
                    }
                }
                if (onThisTrack) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                    }
                    startService(new Intent("com.lanrera.juz.free.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
                }
            }
        }
    }
    /**
     * Shows free text, such as buffering or byte counts, where setStatusText shows a status label.
     */
    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }
    /**
     * 0 when the seek bar is not in the layout, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }
    /**
     * Does nothing without a cache service, leaving the previous label in place.
     */
    private void updateStatus(String uri) {
        if (this.audioCacheService != null) {
            setStatusText(this.audioCacheService.getStatus(uri));
        }
    }
    /**
     * "" when no playlist is loaded or no track is shown. Callers compare only against non-empty
     * URIs, so "" never matches.
     */
    private String getCurrentFile() {
        if (this.playlist != null && this.playlist.getItem(this.trackIndex) != null) {
            return this.playlist.getItem(this.trackIndex).uri;
        }
        return "";
    }
    /**
     * Only a positive saved position is applied; 0 leaves the bar and label as they were rather
     * than resetting them.
     */
    private void restoreCachedProgress(String uri) {
        if (this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }
    /**
     * Visible when bound to the same playlist, a track is shown and the playlist's current index
     * differs from the shown track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (this.goToCurrentTrackItem != null) {
            boolean isVisible = this.goToCurrentTrackItem.isVisible();
            boolean visible = false;
            if (!(this.audioService == null || this.trackIndex == -1 || !isPlaylistActive() || (this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex))) {
                visible = true;
            }
            if (isVisible != visible) {
                this.goToCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    private void setTotalTime(String time) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(time);
        }
    }
    /**
     * Toggles download, cancel and delete to match the cache and asks for a menu rebuild only when
     * some item changed. Without a cache service or playlist all three are hidden.
     */
    private void updateMenuItems() {
        if (this.audioCacheService == null || this.playlist == null) {
            boolean changed = false;
            boolean invalidate = true;
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            // A hidden or missing delete item leaves the decision to the other two items; a
            // visible one is hidden and forces the rebuild.
            if (this.deleteItem == null || !this.deleteItem.isVisible()) {
                invalidate = changed;
            } else {
                this.deleteItem.setVisible(false);
            }
            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        String currentFile = getCurrentFile();
        AudioItem itemAt = this.playlist.getItem(this.trackIndex);
        // Download-related items apply only to downloadable items not yet in the cache; delete to
        // those in it.
        boolean downloadableNotCached = itemAt != null && itemAt.isDownloadable() && !this.audioCacheService.isCached(currentFile);
        boolean changed = false;
        boolean invalidate = true;
        if (this.downloadItem != null) {
            boolean isVisible = this.downloadItem.isVisible();
            // Download also needs canDownload, so it stays hidden while the file is queued,
            // downloading or playing.
            boolean showDownload = downloadableNotCached && canDownload(currentFile);
            if (isVisible != showDownload) {
                this.downloadItem.setVisible(showDownload);
                changed = true;
            }
        }
        if (this.cancelDownloadItem != null) {
            boolean isVisible = this.cancelDownloadItem.isVisible();
            // Cancel shows only while the status is DOWNLOADING.
            boolean showCancel = downloadableNotCached && this.audioCacheService != null && this.audioCacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING;
            if (isVisible != showCancel) {
                this.cancelDownloadItem.setVisible(showCancel);
                changed = true;
            }
        }
        // Trace: download just hidden and delete unchanged gives changed true, so invalidate stays
        // true; nothing changed gives false and no rebuild.
        if (this.deleteItem != null) {
            boolean isVisible = this.deleteItem.isVisible();
            boolean showDelete = itemAt != null && itemAt.isDownloadable() && this.audioCacheService.isCached(currentFile);
            if (isVisible != showDelete) {
                this.deleteItem.setVisible(showDelete);
            } else {
                invalidate = changed;
            }
        } else {
            invalidate = changed;
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }
    /**
     * Looks up the label lazily and keeps it; the blinker and stopBlinking act on this same field.
     */
    private void setCurrentTime(String time) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(time);
        }
    }
    /**
     * Moves the bar to 0 and the label to 0:00; the cache's stored progress is not touched.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    /**
     * Always looks the seek bar up again, since the layout may have been recreated. For the track
     * the service is on, max, position and total time come from the service and one-second updates
     * start while playing; for any other track the saved cache progress is shown. It then installs
     * the drag listener and sets the buttons.
     */
    private void refreshSeekBar() {
        String time;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean onThisTrack = (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && this.audioService.currentTrackIndex == this.trackIndex;
            // The service must have a current track and be on this playlist and index; otherwise
            // the values come from the cache.
            if (this.audioService.hasCurrentTrack() && onThisTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    time = TimeFormatter.formatTime(position);
                } else {
                    this.seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = this.audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                // progressUpdater keeps reposting itself only while playing, so pausing ends the
                // updates.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem itemAt = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
                // Without a cache service or item only the bar is reset; the time label keeps its
                // text.
                if (this.audioCacheService == null || itemAt == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int progress = this.audioCacheService.getProgress(itemAt.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        time = TimeFormatter.formatTime(progress);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                }
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags act. The service seeks only when it is on the shown track, but
                // the label and the stored progress change for any track, which sets where
                // playEpisode will start.
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast32244_Episode.this.audioService != null) {
                        if (Podcast32244_Episode.this.playlist != null && Podcast32244_Episode.this.playlist.isSamePlaylist(Podcast32244_Episode.this.audioService.getPlaylist()) && Podcast32244_Episode.this.audioService.currentTrackIndex == Podcast32244_Episode.this.trackIndex) {
                            Podcast32244_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast32244_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
                        if (Podcast32244_Episode.this.audioCacheService != null) {
                            Podcast32244_Episode.this.audioCacheService.setProgress(Podcast32244_Episode.this.getCurrentFile(), progress);
                        }
                    }
                }
            });
            // Pause is shown only when the service is playing the shown track.
            updateControlButtons(this.audioService.isPlaying() && onThisTrack);
        }
    }
    // Toggles the current-time label on and off so it blinks while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Podcast32244_Episode.this.timeCurrent != null) {
                // INVISIBLE keeps the label's space, so neighbouring views do not shift while it
                // blinks.
                Podcast32244_Episode.this.timeCurrent.setVisibility(Podcast32244_Episode.this.blinkState ? View.VISIBLE : View.INVISIBLE);
                Podcast32244_Episode.this.blinkState = !Podcast32244_Episode.this.blinkState;
            }
        }
    });
    /**
     * Moves the bar to the service's position once a second. Each run checks the track again, and
     * it stops rescheduling itself once playback is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast32244_Episode.this.seekBar != null && Podcast32244_Episode.this.audioService != null && (Podcast32244_Episode.this.audioService.isPlaying() || Podcast32244_Episode.this.audioService.isPaused())) {
                boolean onThisTrack = Podcast32244_Episode.this.playlist != null && Podcast32244_Episode.this.playlist.isSamePlaylist(Podcast32244_Episode.this.audioService.getPlaylist()) && Podcast32244_Episode.this.audioService.currentTrackIndex == Podcast32244_Episode.this.trackIndex;
                if (onThisTrack) {
                    int position = Podcast32244_Episode.this.audioService.getPosition();
                    // A position of 0 or less is shown as 0:00.
                    if (position > 0) {
                        Podcast32244_Episode.this.seekBar.setProgress(position);
                        Podcast32244_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        Podcast32244_Episode.this.seekBar.setProgress(0);
                        Podcast32244_Episode.this.setCurrentTime("0:00");
                    }
                }
                if (Podcast32244_Episode.this.audioService.isPlaying()) {
                    Podcast32244_Episode.this.seekBar.postDelayed(Podcast32244_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used by the base class for analytics as this screen's title.
        return getString(R.string.Podcast32244_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu ids 11 to 19 added in onCreateContextMenu. Ids 11, 14 and 15 break
     * out of the switch to the analytics call below; the rest return at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Download and play. When the cache service is not bound, a DOWNLOAD intent with
            // AUTOPLAY is sent, and AudioCacheServiceReceiver starts playback when it reports the
            // download done.
            case 11:
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(getCurrentFile(), false, true);
                } else {
                    Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            // Download only; the same paths as 11 with autoplay off.
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream is always STREAM, whatever the preference; Play uses the preference.
            case 14:
                playEpisode(PlayerType.STREAM);
                break;
            case 15:
                playEpisode(this.playMode);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    startService(new Intent("com.lanrera.juz.free.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            // Rewind seeks the service to 0 even when it is on another track of this playlist, and
            // clears the stored progress of the playlist's current item. The bar is reset only
            // when that item is the shown track.
            case 18:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (!(this.audioCacheService == null || this.playlist == null)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Delete goes through the bound service or, if none, through a DELETE intent; the
            // DELETED broadcast then updates status and menus.
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls, wires play, pause and the container to clicks and long-press
     * context menus, restores trackIndex, loads the banner ad and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle bundle) {
        Intent intent;
        super.onCreate(bundle);
        setToolbarTitle(R.string.Podcast32244_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        // The theme is resolved only once, the first time onCreate runs for this instance.
        if (this.themeId == -1) {
            this.themeId = ActivityThemes.getThemeId(this, "com.lanrera.juz.free.Podcast32244");
        }
        if (bundle != null) {
            // Bundle.getInt gives 0 when the key is absent.
            this.trackIndex = bundle.getInt(ARG_TRACK_NUMBER);
            if (!(this.playlist == null || this.trackIndex == -1)) {
                loadTrack(this.trackIndex);
            }
        }
        // Only reached with a playlist and no track; the playlist is then taken from the playlist
        // manager and the intent's TRACK_INDEX is loaded.
        if (this.playlist != null && this.trackIndex == -1 && (intent = getIntent()) != null) {
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            this.playlist = Podcast32244_PlaylistManager.getCurrentPlaylist();
            loadTrack(index);
        }
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same view.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }

    /**
     * Rebuilt from current state on each long press. Without a cache service and a playlist only
     * the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.audioCacheService != null && this.playlist != null) {
                AudioItem itemAt = this.playlist.getItem(this.trackIndex);
                // For a downloadable file not yet cached the menu offers download, cancel, stream,
                // pause and stop as they apply; otherwise it offers play, pause and stop.
                if (itemAt != null && itemAt.isDownloadable() && !this.audioCacheService.isCached(getCurrentFile())) {
                    if (downloadsEnabled && canDownload(getCurrentFile())) {
                        addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String currentFile = getCurrentFile();
                    CacheStatus status;
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; for example NONE or QUEUED offers it.
                    boolean canStream = this.audioCacheService != null && (status = this.audioCacheService.getStatus(currentFile)) != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                    if (canStream) {
                        addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService == null) {
                    if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is offered when the bar shows a position above 0; after onStop the field
                // is null and it is left out.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered for any cached file, downloadable or not.
                if (this.audioCacheService.isCached(getCurrentFile())) {
                    addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps the item references so updateMenuItems and onPrepareOptionsMenu can toggle them
     * without inflating again. Share is always shown as an action, or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new intent: the playlist is replaced only if the manager has one,
     * and a missing TRACK_INDEX leaves the shown track as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist current = Podcast32244_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                this.playlist = current;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Handles preferences, share, go to current track, download, cancel, delete, rewind and stop;
     * other ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        } else if (itemId == R.id.share) {
            // Share text is the title plus artist, album and a parsed date in parentheses, then
            // the media URI. For example, artist A and album B with no date give "title (A, B) "
            // followed by the URI. A date that DateParser cannot read is left out.
            String prefix = "";
            String text = getTitle().toString();
            if (this.playlist != null) {
                AudioItem itemAt = this.playlist.getItem(this.trackIndex);
                if (itemAt != null) {
                    String summary = itemAt.title;
                    String artist = itemAt.artist;
                    String album = itemAt.album;
                    String pubDate = itemAt.pubDate;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = pubDate != null && pubDate.length() > 0;
                    if (hasArtist || hasAlbum || hasDate) {
                        summary = summary + " (";
                        if (hasArtist) {
                            summary = summary + artist;
                            if (hasAlbum) {
                                summary = summary + ", " + album;
                            }
                            if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(summary);
                                    sb.append(", ");
                                    sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    summary = sb.toString();
                                }
                            }
                        } else if (hasAlbum) {
                            summary = summary + album;
                            if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(summary);
                                    sb.append(", ");
                                    sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    summary = sb.toString();
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            if (date != null) {
                                summary = summary + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        summary = summary + ")";
                    }
                    prefix = summary + " ";
                    text = prefix + itemAt.uri;
                } else {
                    // With no item at trackIndex the text is just the empty prefix; with no
                    // playlist it stays the activity title.
                    text = prefix;
                }
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            // The text is wrapped in the listening_to resource and sent as plain text with
            // ACTION_SEND.
            intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, text));
            startActivity(intent);
            return true;
        } else if (itemId == R.id.goto_current_track) {
            // Loads the playlist's current index; -1 or no playlist gives a toast instead.
            int currentIndex;
            if (this.playlist != null) {
                currentIndex = this.playlist.getCurrentIndex();
            } else {
                currentIndex = -1;
            }
            if (currentIndex != -1) {
                loadTrack(currentIndex);
            } else {
                Toast.makeText(this, this.playlist == null ? R.string.error_no_playlist : R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (itemId == R.id.download) {
            if (this.audioCacheService != null) {
                this.audioCacheService.startDownload(getCurrentFile(), false, false);
            } else {
                Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        } else if (itemId == R.id.cancel_download) {
            if (this.audioCacheService != null) {
                this.audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;
        } else if (itemId == R.id.delete) {
            if (this.audioCacheService != null) {
                this.audioCacheService.deleteItem(getCurrentFile());
            } else {
                Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;
        } else if (itemId == R.id.rewind) {
            if (isPlaylistActive()) {
                this.audioService.seekTo(0);
                if (!(this.audioCacheService == null || this.playlist == null)) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    if (currentItem != null) {
                        this.audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackActive()) {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        } else if (itemId == R.id.stop) {
            if (isPlaylistActive()) {
                startService(new Intent("com.lanrera.juz.free.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            }
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every item from scratch each time the menu is prepared, while updateMenuItems
     * only toggles on change and requests this pass.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.goToCurrentTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.goToCurrentTrackItem.setVisible(false);
            } else {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                // Go to current track needs the same playlist in the service, a current index and
                // a current index other than the shown one.
                this.goToCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            }
        }
        // Download items need downloads enabled, a cache service and a playlist; without them all
        // three are hidden.
        if (!downloadsEnabled || this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String currentFile = getCurrentFile();
            AudioItem itemAt = this.playlist.getItem(this.trackIndex);
            boolean downloadableNotCached = itemAt != null && itemAt.isDownloadable() && !this.audioCacheService.isCached(currentFile);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadableNotCached && canDownload(currentFile));
            }
            if (this.cancelDownloadItem != null) {
                // Unlike updateMenuItems, this pass shows Cancel for QUEUED as well as
                // DOWNLOADING.
                this.cancelDownloadItem.setVisible(downloadableNotCached && isQueuedOrDownloading(currentFile));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(itemAt != null && itemAt.isDownloadable() && this.audioCacheService.isCached(currentFile));
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the index is saved; the playlist comes back from the playlist manager in onStart.
        bundle.putInt(ARG_TRACK_NUMBER, this.trackIndex);
    }

    /**
     * Loads the track before binding and registering, so the service callbacks and receivers find
     * trackIndex and playlist already set; then reads the play mode, binds both services,
     * registers the receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast32244_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // A track shown before onStop is shown again; otherwise the intent's TRACK_INDEX is
            // used, and -1 shows nothing.
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        this.playMode = PodcastPreferences.getPlayMode(this);
        // Binding is skipped while a bind is pending or already made, so repeated starts do not
        // stack connections.
        if (!this.audioServiceBound && !this.audioServiceBindRequested) {
            this.audioServiceBindRequested = true;
            Intent intent = new Intent("com.lanrera.juz.free.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            bindService(new Intent("com.lanrera.juz.free.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and clears the field,
        // so the null check lets onStart register it again.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrera.juz.free.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanrera.juz.free.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanrera.juz.free.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanrera.juz.free.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        refreshSeekBar();
    }

    /**
     * Saves the podcast's cache file, through the service if bound or a SAVE_CACHE intent if not,
     * then unbinds, unregisters and drops the cached status and seek bar views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.audioCacheService != null) {
            this.audioCacheService.saveCache("Podcast32244_cache.dat");
        } else {
            Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.lanrera.juz.free.extra.FILENAME", "Podcast32244_cache.dat");
            startService(intent);
        }
        if (this.audioServiceBound || this.audioServiceBindRequested) {
            // unbindService does not call onServiceDisconnected, so the flags and service field
            // are cleared here by hand.
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        // Dropping these views makes the next use look them up again in the current layout.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A background of -1 means no swatch color: the controls and header keep their background. The
     * title color is passed on, and -1 there makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void setContentView() {
        // audio_episode_main holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a blink tick cannot leave it hidden; nothing
     * happens until setCurrentTime has looked the label up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrent != null) {
            this.blinker.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }
}
