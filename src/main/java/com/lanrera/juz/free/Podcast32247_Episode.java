/*
 * Shows one episode of a podcast playlist on an Android screen with play and pause buttons, a seek
 * bar, time texts, a cache or download status line, an options menu and a long-press context menu.
 * In onStart the activity binds to AudioService for playback and to AudioCacheService for
 * downloads and saved positions, and registers three broadcast receivers; onStop saves the cache,
 * unbinds both services and unregisters the receivers. While unbound, the audioService and
 * audioCacheService fields are null, so almost every method checks them before use and falls back
 * to intents sent with startService. Play requests go to AudioService as intents that carry the
 * track index, player type 2 and the seek position, and the last position of each file is kept in
 * the cache service so it can be shown again. showTrack is the central redraw: the service
 * callbacks, the receivers and the menus all call it or the smaller update methods it uses.
 */
package com.lanrera.juz.free;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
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
 * Detail screen for a single episode. The playlist and trackIndex fields pick the episode shown,
 * and the two service references, when bound, hold the live playback and cache state that the
 * views mirror.
 */
public class Podcast32247_Episode extends AndromoActivity {

    // Context menu item ids.
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    /**
     * The values 11 to 19 are only handled in onContextItemSelected. The options menu uses R.id
     * values and its own handler, so the two sets of ids are never compared with each other.
     */
    private static final int ID_DOWNLOAD = 12;
    private static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_STREAM = 14;
    private static final int ID_PLAY = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_REWIND = 18;
    private static final int ID_DELETE = 19;

    /**
     * Static, so it is shared by every instance. When false, onCreateContextMenu offers no
     * download entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Used only by isParentReachable, which passes this activity and the "material" key to it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();


    /**
     * A value of -1 means the theme has not been looked up yet. onCreate resolves it from
     * ActivityThemes, and showTrack reads it to build a source name.
     */
    int themeId = -1;
    /**
     * A value of -1 means no episode is shown. showTrack sets this only after the playlist returns
     * an item for the index. The value is saved under "Track" in onSaveInstanceState and read back
     * in onCreate.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu shows the share item as an action with an icon. When false,
     * it removes the share item from the menu.
     */
    private boolean showShareOption = true;
    /**
     * onStart replaces this default with the preference from PodcastPreferences. The value only
     * matters in playCurrentItem, for remote downloadable items that are not cached yet: STREAM
     * plays them at once and any other value downloads them first.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Runs the delayed status refresh that follows a deletion broadcast in
     * AudioCacheServiceReceiver.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Background color from the toolbar swatch, written in onToolbarSwatchReady when the swatch is
     * not -1.
     */
    private int toolbarColor;
    /**
     * ARGB color used to tint the play and pause icons and the header texts until
     * applyToolbarColor replaces it with a theme or swatch color.
     */
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Non-null only between the connection callback and onStop or a disconnect. Code that reads it
     * must allow for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set as soon as bindService is called for the audio service, before the connection arrives.
     * It stops onStart and startAudioService from binding a second time while the first bind is
     * pending. onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested;
    private boolean serviceBound;
    /**
     * Plays the same role for the cache service: it is set when the bind is requested and cleared
     * in onStop.
     */
    private boolean cacheBindStarted;
    private boolean cacheBound;
    /**
     * Comes from Podcast32247_PlaylistManager or from the audio service. When the service already
     * holds an equal playlist, the connection callback swaps in the service's own instance, so its
     * current index and state stay shared.
     */
    private Playlist playlist;

    /**
     * Found in onCreateOptionsMenu and null until the menu exists. The update methods check for
     * null before touching them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Flipped on every blinker tick, so the current time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private View buttonsLayout;
    private ImageButton playButton;

    /**
     * A single instance of each listener is kept so that updatePlayPauseButtons can switch the
     * click handler of buttonsLayout between play and pause without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks up the view lazily because onStop sets seekBar to null; the next caller finds it
     * again. Returns null if the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Brings the activity's playlist and the service's playlist into line each time the audio
     * service connects, then updates the seek bar, the menu and the blinking time text.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's reference can yield null. In that case the method returns early and
            // serviceBound stays false, so the binding is not treated as live.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Runs before the playlist checks, so when the service already plays this track the
            // seek bar shows its real position and duration.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service can take this playlist with no loss, so it is loaded here
                // without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // No playlist is loaded in the service. Load the current one into the service.
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this activity puts in every play intent, and
                    // AudioServiceReceiver only acts on state changes that carry it.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The same playlist is loaded in the service.
                    playlist = servicePlaylist;
                } else {
                    // A different playlist is loaded in the service.
                    if ((servicePlaylist.state != PlaybackState.Preparing) &&
                            (servicePlaylist.state != PlaybackState.Playing) &&
                            (servicePlaylist.state != PlaybackState.Paused)) {
                        // Load the current playlist into the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The goto-track item depends on whether the service holds this playlist, which
                // may just have changed, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on this very track, the time text blinks.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.getState() == PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Get the playlist that is loaded in the service and display the current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
                        (audioService.getPlayerType() == 2)) {
                    String activityName = Podcast32247_Episode.this.getClass().getName();
                    if (activityName.equals(servicePlaylist.activityClassName) ||
                            activityName.contains(servicePlaylist.activityClassSuffix)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service connects, switches it to this podcast's cache file, then refreshes
     * the status line, the saved position and the download menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Must run before any status or progress lookup, so that those calls read this
                // podcast's cache file and not one left active by another screen.
                audioCacheService.switchCache("Podcast32247_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // A saved position is only restored when the service is not on this exact
                        // track. If it is, updateSeekBar and the position broadcasts already show
                        // the live position, and the saved value would overwrite it.
                        if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) ||
                                (audioService.currentTrackIndex != trackIndex)) {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the visibility of the current time text. The Blinker decides how often ticks
     * come, and startBlinking and stopBlinking start and stop it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service is playing. It stops on its own once the
     * service is paused or stopped, once the service unbinds, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean serviceUsesPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                // The bar is only moved when the service plays this playlist and this track index.
                // Otherwise the runnable just keeps scheduling itself while anything is playing.
                boolean serviceUsesCurrentTrack = (serviceUsesPlaylist && (audioService.currentTrackIndex == trackIndex));

                if (serviceUsesCurrentTrack) {
                    int position = audioService.getPosition();
                    // A position of 0 or less shows as 0:00, so a negative value from a service
                    // that is not yet ready is never passed to the formatter.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns the cache's own status unless it is NONE or the cache is unbound, in which case it
     * returns defaultState. For example, a DOWNLOADED file with default PLAYING gives DOWNLOADED,
     * and an unknown file gives PLAYING.
     */
    private CacheStatus resolveCacheState(String file, CacheStatus defaultState) {
        CacheStatus cacheState = CacheStatus.NONE;

        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(file);
        }

        if (cacheState != CacheStatus.NONE) {
            return cacheState;
        }

        return defaultState;
    }

    /**
     * Tints the play and pause icons with SRC_IN, which keeps each icon's shape and replaces its
     * color, and sets the color of the five header and time texts. Any of these views that is
     * missing from the layout is skipped.
     */
    private void applyToolbarColor(int color) {
        // -1 is the "no color given" signal used by onCreate and by onToolbarSwatchReady when the
        // swatch has no body text color.
        if (color == -1) {
            // No color was given so use the text color of the toolbar theme.
            int themeAttributeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // resolveAttr yields 0 when the theme has no toolbar_theme attribute. The previous
            // toolbarTextColor is then kept.
            if (themeAttributeId != 0) {
                toolbarTextColor = ThemeUtils.getColor(ThemeUtils.obtainStyledAttributes(this, themeAttributeId));
            }
        } else {
            // Use the given color.
            toolbarTextColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(toolbarTextColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarTextColor);
        }

        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(toolbarTextColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTextColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTextColor);
        }
    }

    /**
     * startService keeps the service alive apart from any binding, and the intent also carries the
     * action. A bind is only requested when none is live; if one is, the connection callback will
     * not run again, so the seek bar is refreshed directly.
     */
    private void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);

        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * From Android 13 (TIRAMISU), receivers registered at run time must say whether other apps may
     * reach them. RECEIVER_NOT_EXPORTED lets only broadcasts from this app arrive. Older versions
     * use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * onCreateContextMenu can reach the same id on more than one path, for example pause in two
     * branches. The lookup keeps each id in the menu at most once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int stringResourceId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringResourceId);
        }
    }

    /**
     * STOPPED and READY show an empty status line, because nothing happens for the user to read.
     * Every other status shows its own label.
     */
    private void setCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the shown track. Local and resource items are sent straight to the
     * service. Cached remote items play from the cache. Uncached remote items are streamed or
     * downloaded, depending on playerType. Nothing happens without a playlist or with an index the
     * playlist rejects.
     */
    private void playCurrentItem(PlayerType playerType) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is handed to the service before the play intent is sent, so the TRACK_INDEX
        // extra points into this playlist. setPlayWhenReady(true) makes the service start as soon
        // as the track is prepared.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Local and resource items need no cache service. Their start position is the seek bar's
        // progress, which is also saved as the file's progress when the cache is bound.
        if (audioItem.isResource() || audioItem.isLocal()) {
            Intent playIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
            // Reading the bar makes playback start where the user left the thumb. An empty or
            // missing bar gives 0.
            int seekTo = getSeekPosition();
            playIntent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, seekTo);
            }
            setCacheStatus(CacheStatus.PLAYING);
            startAudioService(playIntent);
        } else if (!audioItem.isStreamOnly() && audioItem.isDownloadable()) {
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            // The status line shows STREAMING only if the service is already streaming this very
            // file, and PLAYING otherwise.
            if (audioCacheService.isCached(audioItem.uri)) {
                // The audio file is already in the cache.
                Intent playIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                playIntent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(audioItem.uri, seekTo);
                // isCurrentFile is given the URI of the service's current item, so this condition
                // expects the service to have one once audioService is bound.
                setCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                startAudioService(playIntent);
            } else if (playerType == PlayerType.STREAM) {
                Intent playIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                playIntent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(audioItem.uri, seekTo);
                setCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                startAudioService(playIntent);
            } else {
                // Download the audio file to local storage.
                if (canDownload(audioItem.uri)) {
                    String fromUri = audioItem.uri;
                    if ((fromUri != null) && (fromUri.length() > 0)) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The seek position is saved before the download starts, so that
                            // playback after the download can resume from it. The third argument,
                            // true, matches the download-and-play menu action, while plain
                            // download passes false.
                            audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                            if (!audioCacheService.startDownload(fromUri, false, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time, and a click on the
     * surrounding layout does what the visible button does. For example, isPlaying true shows
     * pause and makes a layout click pause playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false while the cache is unbound, and false for QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING. Any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(fileName);
        return ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) &&
                (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING));
    }

    /**
     * Draws the episode at trackIndex and makes it the shown track: texts, saved position, total
     * time, menus and, when bound, the playback state. If the playlist is missing or has no item
     * at that index, the method returns before changing anything, including this.trackIndex.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        this.trackIndex = trackIndex;
        String title = audioItem.title;
        String description = audioItem.description;
        String publishDate = "";

        // A date that DateParser can read is shown as a span relative to now, rounded to minutes,
        // with abbreviated month and relative units. A date it cannot read is shown as the raw
        // string. An empty or null date hides the date view.
        if ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0)) {
            Date date = DateParser.parse(audioItem.pubDate);
            Date now = new Date();
            if (date != null) {
                publishDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                publishDate = audioItem.pubDate;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        String trackText;
        TextView textView = (TextView) findViewById(R.id.track_text);
        // The track number is one-based. Index 0 in a playlist of 5 formats x_of_y with 1 and 5.
        if ((trackIndex != -1) && (playlist != null)) {
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if ((publishDate != null) && (publishDate.length() > 0)) {
            if (textView != null) {
                textView.setText(publishDate);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.description_text);
        // Only a null description is replaced with the placeholder; an empty string is shown as it
        // is.
        if (description == null) {
            description = getString(R.string.no_description);
        }

        if (textView != null) {
            textView.setText(description);
        }

        String artist = "";

        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = (View) findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        if (artist.length() > 0) {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.VISIBLE);
            }

            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.GONE);
            }

            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }

            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Update the cache status based on whether the new file is locally cached.
        updateCacheStatus(audioItem.uri);

        restoreProgress(audioItem.uri);

        // The item's duration fills the total time text and, scaled by 1000, becomes the bar
        // maximum. A duration of 90 gives a maximum of 90000. Items with no positive duration keep
        // the previous maximum.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();

        // Applies the service state the same way the STATE_CHANGED broadcast does. It does not
        // check whether the service is on this track, so the buttons and status reflect the
        // service as a whole.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing) {
                // Playback is in progress so update the seek bar.
                updateSeekBar();
                stopBlinking();
                setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
            } else if (playbackState == PlaybackState.Paused) {
                startBlinking();
                setCacheStatus(CacheStatus.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                // A stopped service resets the bar to 0:00 and shows the cache status, or an empty
                // line when the cache has nothing for the file.
                resetProgress();
                stopBlinking();
                setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
            } else if (playbackState == PlaybackState.Preparing) {
                // The audio service is preparing to play the audio file.
                stopBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(this.trackIndex);
                    // Buffering is only announced for downloadable items that are not cached, or
                    // when the cache is unbound; cached and local files are prepared without it.
                    if ((item != null) && item.isDownloadable() && ((audioCacheService == null) || (!audioCacheService.isCached(item.uri)))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

        String pageTitle = getActivityTitleForAnalytics();
        String sourceName = "Podcast (" + ActivityThemes.getThemeName(this, themeId) + ")";
    }

    /**
     * Only compares playlists and does not look at playback state, so it is also true when the
     * service holds this playlist but is stopped.
     */
    private boolean isServicePlayingPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
            return isSamePlaylist;
        }

        return false;
    }

    /**
     * Used for the cancel-download entries. Returns false while the cache is unbound.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(fileName);
        return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
    }

    /**
     * True only when the service holds this playlist and its current index equals the shown index,
     * whatever the playback state.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService == null) {
            return false;
        }

        if (playlist == null) {
            return false;
        }

        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        return isSamePlaylist && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Null and empty names never match, so an empty result from getCurrentFile cannot match a
     * broadcast that lacks the file extra.
     */
    private boolean isCurrentFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            return fileName.equals(getCurrentFile());
        }

        return false;
    }

    /**
     * Only acts when the service is on the shown track, so pausing from this screen cannot pause
     * another episode. The cache is marked PAUSED before the PAUSE intent is sent, so a status
     * lookup made meanwhile already reads PAUSED.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.currentTrackIndex == trackIndex)) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }

                Intent pauseIntent = new Intent("com.lanrera.juz.free.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so play intents then start from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() == null) {
            return 0;
        }

        return seekBar.getProgress();
    }

    /**
     * Does nothing while the cache is unbound, and leaves the previous status text in place.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileName);
            setCacheStatus(status);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, so callers can compare the
     * result without a null check.
     */
    private String getCurrentFile() {
        String fileName = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                fileName = audioItem.uri;
            }
        }

        return fileName;
    }

    /**
     * Only positive saved positions are applied. With 0 or no entry, the bar keeps its current
     * value.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * The goto item is shown when the service holds this playlist and the playlist's current index
     * is not the shown track. The menu is only invalidated when the visibility actually changes,
     * which avoids needless rebuilds.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = false;

            if ((audioService != null) && (trackIndex != -1)) {
                boolean isQueuePlaying = isServicePlayingPlaylist();

                if (isQueuePlaying) {
                    boolean isServiceCurrentTrack = ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
                    shouldBeVisible = !isServiceCurrentTrack;
                }
            }

            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache state of the shown file,
     * and invalidates the menu only if one of them changed. Without a bound cache or a playlist,
     * all three are hidden.
     */
    private void updateMenuItems() {
        if ((audioCacheService != null) && (playlist != null)) {
            String fileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // An item counts as downloadable here only if it is downloadable and not cached yet.
            // For a cached file, download and cancel are hidden and delete is shown.
            boolean isDownloadable = (audioItem != null) && audioItem.isDownloadable() && (!audioCacheService.isCached(fileName));
            boolean menuChanged = false;

            if (downloadItem != null) {
                boolean shouldBeVisible = isDownloadable && canDownload(fileName);
                boolean isVisible = downloadItem.isVisible();

                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean shouldBeVisible = isDownloadable && (audioCacheService != null) &&
                        (audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING);

                boolean isVisible = cancelDownloadItem.isVisible();

                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean shouldBeVisible = (audioItem != null) && audioItem.isDownloadable() && audioCacheService.isCached(fileName);
                boolean isVisible = deleteItem.isVisible();

                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }

            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean menuChanged = false;

            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }

            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, and uses the live service position when the service is
     * prepared on this track. Otherwise it uses the saved cache progress, or 0. The maximum only
     * changes in the live case.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean isSamePlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isSameTrack = (isSamePlaylist && (audioService.currentTrackIndex == trackIndex));

            if (audioService.isPrepared() && isSameTrack) {
                // The maximum comes from the service's duration, so the bar and the positions the
                // service reports use the same scale.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Only use the total time if it's valid.
                String totalTimeText = "0:00";
                int duration = audioService.getDuration();
                if (duration > 0) {
                    totalTimeText = TimeFormatter.formatTime(duration);
                }

                setTotalTimeText(totalTimeText);

                // Starts the self-rescheduling progressUpdater. Paused or stopped playback leaves
                // the bar fixed.
                if (audioService.isPlaying()) {
                    // Start updating the position in the seek bar.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if ((audioCacheService != null) && (audioItem != null)) {
                    int progress = audioCacheService.getProgress(audioItem.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // No cached progress is available so display the default progress.
                    seekBar.setProgress(0);
                }
            }

            // A new listener is installed on every call. It reacts only to drags by the user, not
            // to setProgress calls made by this code.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                    if (isFromUser && (audioService != null)) {
                        // The service is only asked to seek when it is on this track. Otherwise
                        // the dragged position is just shown and saved, and the next play starts
                        // from it through getSeekPosition.
                        boolean seekToPosition = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex));

                        if (seekToPosition) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            // Saving the position per file lets it be restored when the episode is
                            // shown again or when the cache service reconnects.
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button is only shown when the service is playing and on this track;
            // playback of any other track shows the play button.
            updatePlayPauseButtons((audioService.isPlaying() && isSameTrack));
        }
    }

    /**
     * Stops the blinker and then forces the time text visible, so it never stays hidden after an
     * invisible tick.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blinker is only started when the time text exists, and the text is made visible first so
     * the first tick hides it.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent activities come from the activity_000_classes string array resource.
        String[] array = res.getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast32247_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated controls keep the id from their own layout instead of
            // getting a new one.
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            // If inflation returns nothing, the stub is hidden so it takes no space.
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and their container for context menus makes a long press
            // open the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            buttonsLayout = (View) findViewById(R.id.buttons);
        }

        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        // The theme is looked up under the podcast list activity's name and not under this class
        // name.
        if (themeId == -1) {
            String activityName = "com.lanrera.juz.free.Podcast32247";
            themeId = ActivityThemes.getThemeId(this, activityName);
        }

        if (savedInstanceState != null) {
            // getInt yields 0 when the "Track" key is missing, so a bundle without it selects the
            // first track.
            this.trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // Reads TRACK_INDEX from the launch intent, -1 if absent, and fetches the current playlist
        // from the manager. showTrack ignores an index the playlist has no item for.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent startIntent = getIntent();
            if (startIntent != null) {
                int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32247_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Makes the volume keys on this screen change the music stream that playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme's toolbar text color. onToolbarSwatchReady may replace it later
        // with a swatch color.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the long-press menu from the current state. Tracks that are not downloadable or are
     * already cached get playback entries; remote uncached tracks get download, stream, pause and
     * stop entries. Rewind and delete are added at the end. Without a bound cache or a playlist,
     * only the header is shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        // A missing item, an item that cannot be downloaded, or a file already cached all lead to
        // the playback-only set of entries.
        if ((audioItem == null) || (!audioItem.isDownloadable()) || audioCacheService.isCached(getCurrentFile())) {
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, ID_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless the service is playing this very track. Pause is offered
                // only while it plays, and stop while it plays or is paused.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, ID_PLAY, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, ID_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, ID_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download entries need the global switch and a status that canDownload allows. Cancel
            // needs a queued or downloading file, so the two groups never appear together.
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItemIfAbsent(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItemIfAbsent(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            boolean canBePlayed = false;
            if (audioCacheService != null) {
                CacheStatus status = audioCacheService.getStatus(getCurrentFile());
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. For example, NONE or CANCELLED allows it.
                canBePlayed = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) &&
                        (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) &&
                        (status != CacheStatus.PAUSED);
            }
            if (canBePlayed) {
                addMenuItemIfAbsent(menu, ID_STREAM, R.string.audio_context_menu_stream);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, ID_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, ID_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind only makes sense once the bar has moved from 0. The bar is read as cached, so
        // before the first lookup it counts as missing.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItemIfAbsent(menu, ID_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any cached copy, whichever branch was taken above.
        if (audioCacheService.isCached(getCurrentFile())) {
            addMenuItemIfAbsent(menu, ID_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Carries out a context menu choice. Most entries call the bound cache service directly, and
     * the download and delete entries fall back to a service intent while it is unbound. Unknown
     * ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ID_PLAY:
                // Play uses the preferred mode from playerType, while the stream entry forces
                // STREAM whatever the preference.
                playCurrentItem(this.playerType);
                getActivityTitleForAnalytics();

                break;

            case ID_STREAM:
                playCurrentItem(PlayerType.STREAM);
                getActivityTitleForAnalytics();

                break;

            case ID_REWIND:
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item. The bar is only reset when the service is on the shown track.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            audioCacheService.setProgress(currentAudioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                break;

            case ID_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case ID_STOP:
                // Stop is sent as an intent, so the service's own state change broadcast updates
                // the views afterwards.
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.lanrera.juz.free.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                break;

            case ID_DOWNLOAD_AND_PLAY:
                // With a bound cache the download starts directly. Otherwise a DOWNLOAD intent
                // starts the cache service with the file URI and AUTOPLAY set to true, so playback
                // starts once the download ends.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true);
                } else {
                    Intent downloadIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();

                break;

            case ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                break;

            // Cancel has no intent fallback, so it does nothing while the cache is unbound.
            case ID_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                break;

            case ID_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Called when the user clicks the Back button.
     */
    @Override
    public void onBackPressed() {
        // finish() is called before the superclass handler, so this screen closes even if the
        // superclass would act otherwise.
        finish();
        super.onBackPressed();
    }

    /**
     * The play button listener. It plays the shown track using the play mode from the preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            playCurrentItem(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The pause button listener. pausePlayback ignores clicks unless the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Colors the controls and the header with the swatch, unless rgb is -1, and always passes the
     * text color on. A bodyTextColor of -1 makes applyToolbarColor fall back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout playerContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (playerContainer != null) {
                playerContainer.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerContainer = (LinearLayout) findViewById(R.id.episode_header);
            if (headerContainer != null) {
                headerContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    /**
     * Creates the options menu for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Works out every dynamic item's visibility again whenever the menu is prepared, so
     * supportInvalidateOptionsMenu is enough to bring the menu in line after a state change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean serviceUsesCurrentPlaylist;
            int currentIndex = -1;

            if ((playlist != null) && (audioService != null)) {
                serviceUsesCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                currentIndex = playlist.getCurrentIndex();
                // Goto is shown only when the service holds this playlist, the playlist has a
                // current index (not -1), and that index differs from the shown track. For
                // example, current 3 while showing 5 shows it.
                gotoTrackItem.setVisible(serviceUsesCurrentPlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The same rules as updateMenuItems, but gated by downloadsEnabled, and cancel is also
        // offered for queued files.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String fileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = ((audioItem != null) && audioItem.isDownloadable() && (!audioCacheService.isCached(fileName)));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(fileName));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null) && audioItem.isDownloadable() && audioCacheService.isCached(fileName));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles a selection from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Jumps to the track the service playlist marks as current, or shows a toast when
            // there is no current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentItemIndex = playlist.getCurrentIndex();
                    if (currentItemIndex != -1) {
                        showTrack(currentItemIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;

            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            audioCacheService.setProgress(currentAudioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;

            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.lanrera.juz.free.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;

            // Shares text that names the episode and its URI. For example, title "Ep 5", artist
            // "A", no album and a readable date give "Ep 5 (A, <date>) <uri>", wrapped in the
            // listening_to string. Without a playlist, the window title is shared instead.
            case R.id.share:
                // Start a sharing activity.
                String shareText = "";

                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publishDate = audioItem.pubDate;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasPublishDate = (publishDate != null) && (publishDate.length() > 0);

                        // The bracket part is only added when there is an artist, an album or a
                        // date. The artist comes first, then the album, then the date formatted as
                        // an abbreviated calendar date.
                        if (hasArtist || hasAlbum || hasPublishDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }

                                if (hasPublishDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        title += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;

                                if (hasPublishDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        title += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPublishDate) {
                                Date date = DateParser.parse(publishDate);
                                if (date != null) {
                                    title += android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        shareText = title + audioItem.uri;
                    }

                    // With a playlist present, the composed text replaces the window title as the
                    // shared value.
                    shareTitle = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));

                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the shown index so onCreate can restore the same episode after the activity is
        // recreated.
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads the playlist if there is none, shows the saved or requested track, reads the play
     * mode, binds both services when no bind is live or pending, registers the receivers and
     * refreshes the seek bar. onStop undoes the binds and registrations, so they follow the
     * visible lifetime.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // Get the currently loaded playlist.
            playlist = Podcast32247_PlaylistManager.getCurrentPlaylist();

            playlist = Podcast32247_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track already shown, for example after a restart, wins over the launch intent. The
            // intent's index is only used while trackIndex is still -1.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // The play mode is read on every start, so a change made in PodcastPreferences takes
        // effect when the user returns.
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type 2
            // travel with the bind intent, but the service is not started here; that only happens
            // with the first play request.
            Intent audioIntent = new Intent("com.lanrera.juz.free.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindStarted) {
            cacheBindStarted = true;
            Intent ctIntent = new Intent("com.lanrera.juz.free.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(ctIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null between onStop and the next onStart, so every receiver is
        // registered once per visible period and unregistered in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrera.juz.free.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrera.juz.free.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrera.juz.free.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrera.juz.free.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerAppReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ERROR");
            filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.LOADED");
            filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerAppReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Runs after the receivers are registered. If the service is already bound, its position
        // shows at once; otherwise the connection callback repeats this call.
        updateSeekBar();
    }

    /**
     * Called after onStart() when the activity is being re-displayed to the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reuses this instance for a new episode request. The manager's current playlist replaces the
     * held one when there is one, and the track is shown only if the intent names a valid index.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist selectedPlaylist = Podcast32247_PlaylistManager.getCurrentPlaylist();
            if (selectedPlaylist != null) {
                playlist = selectedPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Called when activity loses focus
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast32247_cache.dat");
        } else {
            // The cache service is unbound. Start it so it can save the cache.
            Intent saveCacheIntent = new Intent("com.lanrera.juz.free.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("com.lanrera.juz.free.extra.FILENAME", "Podcast32247_cache.dat");
            startService(saveCacheIntent);
        }

        if (serviceBound || serviceStartRequested) {
            // Unbinding also covers a bind that is still pending, because serviceStartRequested
            // alone is enough. Clearing both flags lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are found again lazily after the restart. Clearing seekBar also stops
        // progressUpdater at its next tick.
        statusText = null;
        seekBar = null;
    }

    /**
     * Handles playback broadcasts from AudioService: state changes, position updates, track
     * changes and errors. Only state changes for player type 2 on the shown track, and positions
     * for the shown file, change the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanrera.juz.free.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanrera.juz.free.extra.STATE");
                int playerType = intent.getIntExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.lanrera.juz.free.extra.CURRENT_ITEM");

                // A match needs the playlist's current index to equal the shown index and the
                // broadcast item to equal the playlist's current item, so a state change for
                // another track or another playlist is ignored.
                boolean isMatchingItem = ((playlist != null) && (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        currentItem.isSameAs(playlist.getCurrentItem()));

                if ((playerType == 2) && isMatchingItem) {
                    // The currently selected track is being handled by the audio service.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updatePlayPauseButtons((playbackState == PlaybackState.Playing));

                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        setCacheStatus(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        // The audio service is preparing to play the audio file.
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isDownloadable() && ((audioCacheService == null) || (!audioCacheService.isCached(item.uri)))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }

                        // Preparing returns early, so the goto-track item is only updated once
                        // playback actually starts.
                        return;
                    }

                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // No item is playing for this activity.
                    updatePlayPauseButtons(false);
                    // A state change for another track or another player type shows this screen as
                    // idle: play button, bar at 0:00, no blinking.
                    resetProgress();
                    stopBlinking();
                }
            } else if ("com.lanrera.juz.free.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and the time text, and are
                // saved to the cache so the position survives leaving the screen. A missing
                // position extra counts as 0.
                String followingFile = intent.getStringExtra("com.lanrera.juz.free.extra.FILE");
                boolean isSameFile = isCurrentFile(followingFile);

                if (isSameFile) {
                    int position = intent.getIntExtra("com.lanrera.juz.free.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(followingFile, position);
                    }
                }
            } else if ("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lanrera.juz.free.broadcast.TRACK_CHANGED".equals(action)) {
                // The AudioService has advanced to a different track. Update the display when it plays
                // this playlist.
                int newTrackIndex = intent.getIntExtra("com.lanrera.juz.free.extra.TRACK_INDEX", -1);

                // Follows the service to its new track only when it plays this playlist and the
                // index differs from the shown one. showTrack ignores an index of -1 that comes
                // from a missing extra.
                if (newTrackIndex != trackIndex && isServicePlayingPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.lanrera.juz.free.broadcast.ERROR".equals(action)) {
                // Playback errors only appear while the service is bound.
                if (audioService != null) {
                    setCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts: loading, download start and end, deletion, cancellation, errors
     * and status changes. Each file event only affects the views when its URI equals the shown
     * file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache file being loaded can change cached state for every episode, so the menu
            // items are refreshed when this podcast's cache name arrives.
            if ("com.lanrera.juz.free.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
                if (cacheName != null) {
                    if (cacheName.equals("Podcast32247_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // The download process has started.
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The download process is complete or was previously cached.
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Hide the progress bar.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();

                        // AUTOPLAY defaults to false, so a download broadcast without the extra
                        // only marks the file as downloaded.
                        boolean autoplay = intent.getBooleanExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);

                        if (autoplay) {
                            // Start playing the downloaded audio file.
                            Intent playIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            setCacheStatus(CacheStatus.PLAYING);

                            if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
                                // -1 marks that no service is bound. With a position, the cache
                                // stores it together with the status; without one, only the status
                                // changes.
                                int position = -1;
                                if (audioService != null) {
                                    position = audioService.getPosition();
                                }

                                if (position != -1) {
                                    audioCacheService.updateProgress(fromUri, position, CacheStatus.PLAYING);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
                                }
                            }

                            // This play intent carries no SEEK_TO extra, unlike the ones built in
                            // playCurrentItem. It starts the shown track with player type 2.
                            playIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                            startAudioService(playIntent);
                        } else {
                            setCacheStatus(CacheStatus.DOWNLOADED);

                            if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
                                int position = -1;
                                if (audioService != null) {
                                    position = audioService.getPosition();
                                }

                                if (position != -1) {
                                    audioCacheService.updateProgress(fromUri, position, CacheStatus.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted message stays for 4500 ms. After that, the status is
                        // recalculated from the service state, or from the cache, and the menu is
                        // refreshed so the delete item goes away.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // Update the cache status to reflect what is currently playing.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setCacheStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setCacheStatus(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast32247_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        setCacheStatus(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setCacheStatus(CacheStatus.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The STATUS extra must name a CacheStatus constant exactly, because Enum.valueOf
                // throws otherwise. A null extra is skipped.
                String file = intent.getStringExtra("com.lanrera.juz.free.extra.FILE");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        // The cache status has changed for the currently visible podcast episode.
                        String statusText = intent.getStringExtra("com.lanrera.juz.free.extra.STATUS");
                        if (statusText != null) {
                            CacheStatus cacheStatus = CacheStatus.valueOf(statusText);
                            setCacheStatus(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the file downloader. Progress for the shown file fills the status
     * line and the progress bar, and cancellation or an error hides the bar and shows the matching
     * status.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        // There's a file in progress for the currently visible episode. Update the progress control.
                        long progressBytes = intent.getLongExtra("com.lanrera.juz.free.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.lanrera.juz.free.extra.TOTAL_BYTES", 0);

                        // With a known size, the bar uses the units returned by formatSize for
                        // both values and hides itself once current reaches total. For example,
                        // equal sizes hide it. With an unknown size (0), only the bytes received
                        // so far are shown as text.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int currentKB = TimeFormatter.formatSize(progressBytes);
                            int totalKB = TimeFormatter.formatSize(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKB);
                                downloadProgress.setProgress(currentKB);

                                // Hide the download progress bar if the download is complete.
                                downloadProgress.setVisibility((currentKB < totalKB) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Progress can change the status canDownload sees, for example from QUEUED
                        // to DOWNLOADING, so the menu items are checked again on every update.
                        updateMenuItems();
                    }
                }
            } else if ("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The download has been cancelled.
                        setCacheStatus(CacheStatus.CANCELLED);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.lanrera.juz.free.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty error message is shown in the status line. Otherwise the
                        // generic ERROR label is shown instead.
                        String error = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setCacheStatus(CacheStatus.ERROR);
                        }

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();
                    }
                }
            }
        }
    }
}
