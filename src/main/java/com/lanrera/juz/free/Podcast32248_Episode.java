/*
 * An Android activity that shows one podcast episode from a playlist and lets the user play,
 * pause, stop, rewind, stream, download or delete it. It binds to AudioService for playback and to
 * AudioCacheService for downloads and saved progress, and registers three broadcast receivers in
 * onStart; onStop saves the cache and undoes all of these. The shown track is trackIndex in
 * playlist, which can differ from the track the service plays, so most UI updates first check that
 * the service holds the same playlist and the same index. Button, context menu and options menu
 * actions end in direct service calls or action intents. Broadcasts then drive the status text,
 * seek bar, download bar and menu visibility. Seek progress is stored per item URI in the cache
 * service so a reopened track starts at its saved point.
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

import com.lanrera.juz.free.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast32248_Episode extends AndromoActivity {
    // analytics
    int themeId = -1;
    /**
     * True from the moment bindService is called for the cache service until onStop; it stops
     * onStart from binding a second time before the connection callback has run, and it lets
     * onStop unbind even if the callback never came.
     */
    private boolean cacheServiceBinding;

    // data
    private int trackIndex = -1;

    // state
    private boolean showShareItem = true;
    /**
     * Audio-service counterpart of cacheServiceBinding, also set by startAudioService; onStop
     * unbinds when this or serviceBound is set and clears both, so the next onStart binds again.
     */
    private boolean serviceStartRequested;

    /////////////////////// member variables ///////////////////////
    private Playlist playlist = null;
    /**
     * Set only while the cache connection is live. Before that, cache actions fall back to
     * starting AudioCacheService with an action intent.
     */
    private boolean cacheServiceBound;
    /**
     * Re-read from preferences on every onStart. The play button and the context "play" item pass
     * it to playTrack, where STREAM streams a remote uncached item and any other value downloads
     * it first with autoplay.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    // audio service
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so a null field means "register on next start". audioService and
     * audioCacheService stay null whenever the matching service is not connected.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Created when the activity object is built, so delayed runnables posted here run on that
     * thread's looper; used to restore the status text some seconds after a delete.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Found lazily by the download receivers the first time they need it, then kept.
     */
    private ProgressBar downloadProgress;

    // themes
    private int themeColor = 0xdfffffff;
    /**
     * Background colour taken from the toolbar swatch and applied to the player controls and the
     * episode header. themeColor just above starts at a fixed default and is replaced by
     * applyToolbarColor.
     */
    private int toolbarColor;

    // menu items
    private MenuItem gotoTrackItem;
    /**
     * Menu item references are null until onCreateOptionsMenu runs; every method that toggles them
     * checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;


    /**
     * Cached view lookups. seekBar and statusTextView are cleared in onStop, and syncPlaybackUi
     * always looks seekBar up again, so stale views are not reused after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    /**
     * Toggled by the blinker on every tick; it holds the visibility the next tick will apply to
     * the current-time text.
     */
    private boolean statusVisible;
    /**
     * Each tick the blinker runs this to flip the current-time text between visible and invisible,
     * which is how a paused track is shown. The view must already be looked up, or the tick does
     * nothing.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Static, so it is shared by every instance; when false, the download, cancel and delete items
     * stay hidden in the options menu and the context menu offers no download entries.
     */
    private static boolean downloadsAllowed = true;
    private boolean serviceBound;
    /**
     * Kept as single instances so updatePlayPauseButtons can swap the buttons container's click
     * handler between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Static helper used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Runs when the audio service binding completes. It reconciles the activity's playlist with
     * the one the service already holds, then refreshes the seek bar, menu and blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() can yield null, and then the
            // connection is left marked unbound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            // serviceBound must be set before syncPlaybackUi so that later startAudioService calls
            // sync rather than bind again.
            serviceBound = true;
            syncPlaybackUi();

            // activity has a playlist: reconcile it with the audio service playlist
            if (playlist != null) {
                // make sure audio service playlist matches current playlist
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // When both sides describe the same playlist, the activity adopts the
                    // service's instance, so getCurrentIndex and state reflect what the service is
                    // actually playing.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    }
                    else {
                        // A different playlist that is preparing, playing or paused is left alone,
                        // so opening another episode page never interrupts running playback; the
                        // activity keeps its own playlist and its controls show it as not playing.
                        if (audioServicePlaylist.state == AudioService.PlaybackState.Preparing ||
                                audioServicePlaylist.state == AudioService.PlaybackState.Playing ||
                                audioServicePlaylist.state == AudioService.PlaybackState.Paused) {
                            // audio service busy
                        }
                        else {
                            //update audio service playlist to current playlist
                            audioService.setPlaylist(playlist);
                            // Player type 2 tags the service playlist as set from this kind of
                            // episode page. The no-playlist branch below and the STATE_CHANGED
                            // receiver both test for 2 before they act.
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    //update audio service playlist to current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // activity menu is bound to a playlist. update menu items
                supportInvalidateOptionsMenu();

                // check if current activity track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // The blink is restarted on connection only when the service's current index
                    // is the shown track, the service is paused and its item matches, so a paused
                    // episode still blinks after the page is reopened.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem activityItem = playlist.getCurrentItem();
                        if (activityItem != null && activityItem.isSameAs(audioService.getCurrentItem())) {
                            startStatusBlink();
                        }
                    }
                }
            }
            else {
                // no playlist for activity
                // update playlist to audio service playlist
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Without its own playlist the activity adopts the service's playlist, but only
                // one set by player type 2 whose stored class name equals this class or contains
                // the stored suffix; other screens' playlists are ignored.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // make sure audio service class belongs to this activity
                    String className = Podcast32248_Episode.this.getClass().getName();
                    if (className.equals(audioServicePlaylist.activityClassName) || className.contains(audioServicePlaylist.activityClassSuffix)) {
                        playlist = audioServicePlaylist;
                        // Shows the service's current track, which also sets trackIndex.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away unexpectedly; clearing both fields makes
            // every later check treat the service as absent.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Runs when the cache service binding completes: it opens this activity's cache file, then
     * shows the shown track's cache status and saved progress and refreshes the menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // open cache
            if (audioCacheService != null) {
                // The same file name is used by onStop to save the cache and by the LOADED
                // broadcast filter, so all three must stay in step.
                audioCacheService.switchCache("Podcast32248_cache.dat");

                // get item at activity track index
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    // show activity track status
                    if (currentItem != null) {
                        refreshCacheStatus(currentItem.uri);

                        // When the shown track is the one the service plays, the seek bar belongs
                        // to the service's live position, so the saved progress must not overwrite
                        // it.
                        boolean isPlayingCurrentItem = audioService != null &&
                                       playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                       audioService.currentTrackIndex == trackIndex;

                        // if activity track is NOT playing
                        if (!isPlayingCurrentItem) {
                            // set progress to saved progress
                            restoreCachedProgress(currentItem.uri);
                        }
                    }

                    // Menu visibility depends on the cache service, which has only now become
                    // available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };


    /**
     * Polls the service once a second to move the seek bar while the shown track plays. It reposts
     * itself only while the service is playing, so pausing gives one last update and then the loop
     * ends.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop clears seekBar, so a pending tick after the activity stops ends the loop
            // here.
            if (seekBar == null) return;
            if (audioService == null) return;

            // Neither playing nor paused means there is no position to show; returning without
            // reposting stops the loop.
            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }

            // The service may be playing another playlist or another index; then the bar is not
            // moved, but the loop keeps running while the service plays.
            boolean isPlayingCurrentItem = playlist != null &&
                                           playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                           audioService.currentTrackIndex == trackIndex;

            if (isPlayingCurrentItem) {
                int position = audioService.getPosition();
                // A position of 0 or less shows as 0:00; for example -1 from a not-yet-prepared
                // player sets the bar to 0.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // update again in 1 second if still playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000);
            }
        }
    };

    /////////////////////// events ///////////////////////
    @Override
    public void onBackPressed() {
        // Ends the activity explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    ///////// context menu /////////////
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The ids 11 to 19 are the ones added in onCreateContextMenu; every handled id returns
        // true even when its guard fails, so an item that no longer applies is consumed silently.
        switch (item.getItemId()) {
            // play
            case 15: {
                // Uses the preferred playback mode, so for a remote uncached item this either
                // streams or downloads first.
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            }

            // pause
            case 16: {
                // Pause only applies when the service's playlist and index are the shown track;
                // otherwise the click does nothing.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                    return true;
                }
                return true;
            }

            // stop
            case 17: {
                if (isPlaylistLoaded()) {
                    // Stop goes through an action intent rather than a direct call, and only when
                    // the service already holds this playlist, whichever track of it is playing.
                    Intent intent = new Intent("com.lanrera.juz.free.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            }

            // rewind
            case 18: {
                // Rewind acts only when the service holds this playlist. It resets the saved
                // progress of playlist.getCurrentItem(), which is the playing item and not
                // necessarily the shown one.
                if (isPlaylistLoaded()) {
                    // seek to time 0
                    audioService.seekTo(0);

                    // reset the saved progress
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    // if currently playing the current track
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    return true;
                }
                return true;
            }

            // stream
            case 14: {
                // Streams regardless of the play-mode preference.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }
            // download and play
            case 11: {
                // With a live cache service the download starts directly. Otherwise the service is
                // started with the URI and AUTOPLAY set to true, and the DOWNLOADED handler reads
                // that flag to decide whether to start playback when the file arrives.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentSource(), false, true);
                }
                else {
                    Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentSource());
                    intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;
            }
            // download
            case 12: {
                // Same as download-and-play, but AUTOPLAY is false, so completion only marks the
                // item as downloaded.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentSource(), false, false);
                }
                else {
                    Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentSource());
                    intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // cancel download
            case 13: {
                // Cancelling needs the live cache service; without it nothing is sent.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentSource());
                }
                return true;
            }

            // delete download
            case 19: {
                // Deletes the shown item's cached file; the DELETED broadcast then shows a
                // temporary status and refreshes the menu.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentSource());
                 }
                else {
                    // start service, which deletes the item
                    Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentSource());
                    startService(intent);
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Builds the player controls, context menu hooks, theme id and ads. Playlist loading and
     * service binding are left to onStart, which runs after this on every start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // set the toolbar title
        setToolbarTitle(R.string.Podcast32248_activity_title);

        // setup play/pause handlers
        {
            // inflate the episode controls
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            // The stub is absent when the layout has no view with that id or it was already
            // inflated; then the controls are looked up directly below.
            if (stub != null) {
                // inflate the play/pause/seek controls
                stub.setLayoutResource(R.layout.episode_controls);
                // With NO_ID the inflated layout keeps its own root id.
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            // Each control is registered for a context menu, so a long press opens the
            // play/download menu built in onCreateContextMenu.
            playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setOnClickListener(playClickListener);
                registerForContextMenu(playButton);
            }

            pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setOnClickListener(pauseClickListener);
                registerForContextMenu(pauseButton);
            }

            buttonsView = findViewById(R.id.buttons);
            if (buttonsView != null) {
                registerForContextMenu(buttonsView);
            }
        }

        // analytics
        if (themeId == -1) {
            // The theme id is resolved only once per instance.
            themeId = ActivityThemes.getThemeId(this, "com.lanrera.juz.free.Podcast32248");
        }

        // restore instance variables
        if (savedInstanceState != null) {
            // Restores the index saved under "Track" by onSaveInstanceState; onStart then shows
            // that track instead of the intent's TRACK_INDEX once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");

            // re-show current selected track
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // if track index not set during restored instance state, set from intent info
        if (playlist != null) {
            // An index already set takes priority over the intent; the intent's TRACK_INDEX is
            // only a starting point.
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int startIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast32248_PlaylistManager.getCurrentPlaylist();
                    showTrack(startIndex);
                }
            }
        }


        // show ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads the banner into the same layout again.
        AdLoader.loadBanner(this, adLayout);

        // pass volume control keypresses to media (music) volume
        // even if no audio is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // update toolbar color
        applyToolbarColor(-1); // use default to start
    }

    /**
     * Rebuilt each time a registered view is long-pressed. Entries appear only when both the cache
     * service and the playlist are available, and addMenuItemIfMissing keeps any id from appearing
     * twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
            if (menu == null) return;
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    // Downloadable items not yet in the cache get download, cancel and stream
                    // entries but no plain play entry; every other case gets play, pause and stop.
                    if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isCached(getCurrentSource())) {

                        // if downloads are allowed...
                        if (downloadsAllowed) {
                            // canDownload excludes items already queued, downloading, downloaded
                            // or playing, so a second download cannot be queued from here.
                            if (canDownload(getCurrentSource())) {
                                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                            }
                        }

                        if (isQueuedOrDownloading(getCurrentSource())) {
                            addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                        }

                        if (canStream(getCurrentSource())) {
                            addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                        }

                        // isPlayingCurrentTrack is false when audioService is null, so the &&
                        // stops before audioService is dereferenced.
                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else if (audioService == null) {
                        // With no audio service, isPlayingCurrentTrack is false, so the first
                        // operand is true, audioService is never touched, and play is always
                        // offered.
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                    else {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }

                        // Stop is offered for a playing or a paused shown track.
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }

                    // if progress greater than 00:00
                    if (seekBar != null && seekBar.getProgress() > 0) {
                        // show option to rewind to 00:00
                        addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                    }

                    // if current item is cached...
                    if (audioCacheService.isCached(getCurrentSource())) {
                        // show option to delete item
                        addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                    }
                }
            }
    }

    /////////////////////// menu ///////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu and keeps references to the items whose visibility later
        // depends on the cache and playback state.
        MenuInflater inflater = getMenuInflater();
        // inflate toolbar menu
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // show share button? based on activity setting
        if (showShareItem) {
            // set share icon
            MenuItem shareItem = menu.findItem(R.id.share);
            // The share action is pinned to the toolbar with its own icon when sharing is enabled,
            // and removed from the menu otherwise.
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /////////////////////// ads ///////////////////////
    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again once the base class signals delayed ad loading.
        super.onDelayedAdLoad();
        // show ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }


    @Override
    protected void onDestroy()
    {
        // allow base class to handle onDestroy event as well
        super.onDestroy();
    }

    /**
     * Delivered when the running activity is reused for a new episode. setIntent makes later reads
     * of getIntent, such as in onStart, see the new TRACK_INDEX.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // get playlist from playlist manager
            Playlist intentPlaylist = Podcast32248_PlaylistManager.getCurrentPlaylist();

            // update playlist
            if (intentPlaylist != null) {
                // A null playlist from the manager keeps the current one, so the track is then
                // looked up in the old playlist.
                playlist = intentPlaylist;
            }

            // get track position from intent
            int trackPosition = intent.getIntExtra("TRACK_INDEX", -1);

            // display track details
            if (trackPosition != -1) {
                // Without a TRACK_INDEX extra the shown track does not change.
                showTrack(trackPosition);
            }
        }
    }

    //handle option/action bar item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true even when its guard fails; only unknown ids reach the
        // base class.
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // This local shadows the field: it is the playlist's current index, the track
                    // the playlist is on, not the one shown.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which is the playing item and not necessarily the shown one.
            case R.id.rewind: {
                if (isPlaylistLoaded()) {
                    // seek to time 0
                    audioService.seekTo(0);

                    // reset the saved progress
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    // if currently playing the current track
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistLoaded()) {
                    Intent intent = new Intent("com.lanrera.juz.free.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Downloads without autoplay; the same fallback intent as the context menu is used
            // when the cache service is not bound.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentSource(), false, false);
                }
                // service not created yet
                else {
                    // start service, which will download item, as extra param specifies download start
                    Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentSource());
                    intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentSource());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentSource());
                }
                // service not created yet
                else {
                    // start service, which will delete item, as extra param specifies delete
                    Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentSource());
                    startService(intent);
                }
                return true;
            }
            // playbackMode is re-read in onStart, so a changed play mode takes effect when this
            // activity comes back to the front.
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // Builds "title (artist, album, date) uri" from the shown item, skipping empty parts;
            // for example title "Ep 5", artist "Band", no album, no date gives "Ep 5 (Band) "
            // followed by the URI. The result is passed into the listening_to string.
            case R.id.share: {
                String shareText = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    // build share text from the current item
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // track, artist, album, etc
                        String itemTitle = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        Date itemDate;

                        // The parenthesis is opened only if at least one of artist, album or date
                        // is non-empty; an unparseable date adds nothing inside it.
                        if (hasArtist || hasAlbum || hasPubDate) {
                            itemTitle += " (";

                            // title, artist, album, date
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasPubDate) {
                                    itemDate = DateParser.parse(pubDate);
                                    if (itemDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            // title, album, date
                            else if (hasAlbum) {
                                itemTitle += album;
                                if (hasPubDate) {
                                    itemDate = DateParser.parse(pubDate);
                                    if (itemDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            // title, date
                            else if (hasPubDate) {
                                itemDate = DateParser.parse(pubDate);
                                if (itemDate != null) {
                                    // No ", " prefix here because the date is the first part
                                    // inside the parenthesis.
                                    itemTitle += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            itemTitle += ")";
                        }
                        shareText = itemTitle + " " + currentItem.uri;
                    }
                    // With a playlist present, the title is replaced by the share text, which
                    // stays empty when no item exists at trackIndex.
                    title = shareText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    ////// activity life-cycle ///////////////////////////
    @Override
    protected void onPause() {
        // ensure base class onPause called
        super.onPause();
    }

    ///////// options menu /////////////
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // enable / disable goto track based on audio and activity track position
        if (gotoTrackItem != null) {
            // Go-to-track is visible only when the service holds this playlist, the playlist has a
            // current index, and that index differs from the shown one.
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentPlaylist && trackIndex != -1 && trackIndex != this.trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // set visibility of download, cancel download and delete based on current track download info
        if (downloadsAllowed && audioCacheService != null && playlist != null) {
            String currentItem = getCurrentSource();

            AudioItem audioItem = playlist.getItem(this.trackIndex);

            // only remote items that aren't cached can be downloaded
            boolean canDownloadCurrentItem = false;
            if (audioItem != null && audioItem.isDownloadable()) {
                // Only remote items that are not cached count as downloadable.
                canDownloadCurrentItem = !audioCacheService.isCached(currentItem);
            }

            if (downloadItem != null) {
                downloadItem.setVisible(canDownloadCurrentItem && canDownload(currentItem));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownloadCurrentItem && isQueuedOrDownloading(currentItem));
            }

            // if current item is cached...
            if (deleteItem != null) {
                // Delete appears only for downloadable items that are in the cache, regardless of
                // canDownloadCurrentItem.
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached(currentItem));
            }
        }
        else {
            // Without the cache service, a playlist or download permission, all three download
            // items are hidden.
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
     * Restoring trackIndex happens in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // allow base class to restore instance state
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() { 
        // allow base class to handle Resume event as well
        super.onResume();
    }
    
    /**
     * The "Track" key is read back in onCreate; -1 is saved when no track was shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // call through to the base class version to have your state settings preserved automatically
        super.onSaveInstanceState(savedInstanceState);
        
        // save the current track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist comes from the shared playlist manager, which the list screen is expected
        // to have filled; it stays null if the manager has none.
        if (playlist == null) {
            playlist = Podcast32248_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast32248_PlaylistManager.getCurrentPlaylist();
        }

        // show the activity track, or the track from the intent
        if (playlist != null) {
            int startTrack;
            // A restored or previously shown index wins over the intent, so a configuration change
            // keeps the shown episode.
            if (trackIndex != -1) {
                startTrack = trackIndex;
                showTrack(startTrack);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    startTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (startTrack != -1) {
                        showTrack(startTrack);
                    }
                }
            }
        }

        // load user preferences
        playbackMode = PodcastPreferences.getPlayMode(this);

        // bind to the audio service
        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;
                // BIND_AUTO_CREATE creates the service if it is not running. The START action and
                // player type 2 travel in the bind intent, and serviceStartRequested blocks a
                // second bind until onStop clears it.
                Intent intent = new Intent("com.lanrera.juz.free.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // bind to the audio cache service
        if (!cacheServiceBound) {
            if (!cacheServiceBinding) {
                cacheServiceBinding = true;
                // Binding to the cache service triggers cacheConnection, which opens this
                // activity's cache file and restores status and progress.
                Intent intentCache = new Intent("com.lanrera.juz.free.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                bindService(intentCache, cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Playback broadcasts: state changes drive the buttons and status, position changes move
        // the seek bar and save progress, and track changes re-show the new track.
        if (audioServiceReceiver == null) {
            // create service filter
            IntentFilter filter;
            filter = new IntentFilter("com.lanrera.juz.free.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrera.juz.free.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrera.juz.free.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrera.juz.free.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create and register service receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Download-transfer broadcasts carry byte counts for the progress bar and status text.
        if (fileDownloaderReceiver == null) {
            // create filter
            IntentFilter filter = new IntentFilter("com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create and register service receiver
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Cache broadcasts report each item's state: loaded, downloading, downloaded, deleted,
        // cancelled, error or status change.
        if (audioCacheServiceReceiver == null) {
            // create cache filter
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
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // initialize play and pause images
        syncPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // The cache is saved on every stop so statuses and progress survive the process ending.
        super.onStop();

        // save cache
        if (audioCacheService != null) {
            // Uses the live service if bound; otherwise the SAVE_CACHE intent starts the service
            // with the file name so the save still happens.
            audioCacheService.saveCache("Podcast32248_cache.dat");
        }
        // service not created yet
        else {
            // start service, which will save cache, as extra param specifies save cache
            Intent intentCache = new Intent("com.lanrera.juz.free.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intentCache.putExtra("com.lanrera.juz.free.extra.FILENAME", "Podcast32248_cache.dat");
            startService(intentCache);
        }

        // Unbinding also covers a bind that was requested but not yet connected; both flags are
        // reset so the next onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Receivers must be unregistered before the activity is gone; nulling them lets onStart
        // register fresh ones.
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

        // Clearing seekBar also ends the once-a-second seekUpdater loop at its next tick.
        this.statusTextView = null;
        this.seekBar = null;
    }

    // apply the toolbar swatch to the player controls
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        // A swatch of -1 means no toolbar colour; then only the text colour is applied, and
        // applyToolbarColor(-1) falls back to the theme attribute.
        if (swatch != -1) {
            toolbarColor = swatch;

            // update player background color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            // update episode description background color
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // apply swatch text color
        applyToolbarColor(themeColor);
    }

    // sets the activity content from a layout resource
    @Override
    protected void setContentView() {
        // The layout must contain the view ids looked up throughout this activity.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles AudioService broadcasts. Every branch first checks that the broadcast concerns the
     * shown track, so playback of another episode does not change this page, except to reset its
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver(){
            super();
        }
        
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanrera.juz.free.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanrera.juz.free.extra.STATE");
                int playerType = intent.getIntExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.lanrera.juz.free.extra.CURRENT_ITEM");

                // The state applies to this page only if it came from player type 2, carries an
                // item, the playlist's current index is the shown track, and the item matches that
                // current item.
                boolean isPlayingCurrentItem = playerType == 2 &&
                    playlist != null &&
                    currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameAs(playlist.getCurrentItem());

                if (isPlayingCurrentItem) {
                    // update play/pause button state
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

                    // The STATE extra must be the exact name of a PlaybackState constant; any
                    // other value makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    CacheStatus currentCacheState;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncPlaybackUi();
                        stopStatusBlink();

                        // The cache's own status wins if it has one; only NONE is replaced, so a
                        // downloaded item keeps its cache label while playing.
                        currentCacheState = resolveCacheState(getCurrentSource(), CacheStatus.PLAYING);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                        currentCacheState = CacheStatus.PAUSED;
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Preparing returns early, so the cache status and go-to menu are not
                        // updated until playback actually starts; only the buffering text is
                        // shown, and only for remote uncached items.
                        stopStatusBlink();

                        // not ready yet, no duration info
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // show buffering if item is remote (streaming) and not cached
                                boolean notCached = audioCacheService == null || !audioCacheService.isCached(audioItem.uri);
                                if (audioItem.isDownloadable() && notCached) {
                                    showStatus(getString(R.string.buffering));
                                }
                            }
                        }

                        return;
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
                        currentCacheState = resolveCacheState(getCurrentSource(), CacheStatus.STOPPED);
                    }
                    else {
                        // Any other state is ignored.
                        return;
                    }

                    // update cache state
                    showCacheStatus(currentCacheState);

                    // re-bind menu - just started playing
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Playback starting may move the service's current index, so go-to-track
                        // visibility is recomputed.
                        updateGotoTrackMenu();
                    }
                }
                // reset seek bar
                else {
                    // A state for a different item or player returns this page to a not-playing
                    // look: seek bar at 0:00, play button shown, no blinking.
                    resetSeekBar();
                    // update play/pause button state
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }
            }
            else if ("com.lanrera.juz.free.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only for the shown file, and each one is also saved as
                // that file's progress, so reopening the track later starts where it stopped.
                String fileUri = intent.getStringExtra("com.lanrera.juz.free.extra.FILE");
                // only update if the position is for the current file
                if (isCurrentFile(fileUri)) {
                    int seekPosition = intent.getIntExtra("com.lanrera.juz.free.extra.SEEK_POSITION", 0);
                        if (getSeekBar() != null) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                        }
                            // update cache service progress
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(fileUri, seekPosition);
                        }
                }
            }
            else if ("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // do nothing
            }
            else if ("com.lanrera.juz.free.broadcast.TRACK_CHANGED".equals(action)) {
                // get track index from service
                int trackIndex = intent.getIntExtra("com.lanrera.juz.free.extra.TRACK_INDEX", -1);
                // Re-rendering happens only when the service moved to a different index of this
                // playlist than the one shown. This avoids reloading the same track on repeated
                // broadcasts.
                if (trackIndex != Podcast32248_Episode.this.trackIndex && isPlaylistLoaded()) {
                    // showTrack ignores indexes with no item, so -1 from a missing extra changes
                    // nothing.
                    showTrack(trackIndex);
                }
            }
            else if ("com.lanrera.juz.free.broadcast.ERROR".equals(action)) {
                // Errors are only shown while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles raw download-transfer broadcasts for the shown item: progress text and bar,
     * cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver(){
            super();
        }
        
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");

                //only show progress if file matches current source
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
                    long progressBytes = intent.getLongExtra("com.lanrera.juz.free.extra.PROGRESS_BYTES", 0l);
                    long totalBytes = intent.getLongExtra("com.lanrera.juz.free.extra.TOTAL_BYTES", 0l);

                    // A total of 0 or less means the size is unknown; then only the transferred
                    // amount is shown as text and the bar is left alone.
                    if (totalBytes > 0) {
                        String transfer = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatus(transfer);

                        // Both counts are reduced by formatSize to ints for the ProgressBar. The
                        // bar hides itself once progress reaches the total.
                        int kiloBytesProgress = TimeFormatter.formatSize(progressBytes);
                        int kiloBytesTotal = TimeFormatter.formatSize(totalBytes);

                        // show download progress
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(kiloBytesTotal);
                            downloadProgress.setProgress(kiloBytesProgress);
                            downloadProgress.setVisibility(kiloBytesProgress < kiloBytesTotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String transfer = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        showStatus(transfer);
                    }

                    // Download and cancel visibility depend on the status that changed with this
                    // progress.
                    updateMenuItems();
                }
            }
            else if ("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
                //only show status if file matches current source
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
                    // Cancellation shows the cancelled label and hides the bar.
                    showCacheStatus(CacheStatus.CANCELLED);

                    // hide download progress and update menu items
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuItems();
                }

            }
            else if ("com.lanrera.juz.free.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");

                //only show status if file matches current source
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
                    // A non-empty error message from the downloader is shown verbatim inside the
                    // error_message string; otherwise the generic error label is used.
                    String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    // hide download progress and update menu items
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress); }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts for the shown item. Downloads finished with autoplay
     * start playback from here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver(){
            super();
        }
        
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // cache loaded
            if ("com.lanrera.juz.free.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
                // if this cache file is for this activity
                if (filename != null && filename.equals("Podcast32248_cache.dat")) {
                    updateMenuItems();
                }
            }
            // update file status
            else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");

                // if current track
                if (fromUri != null && fromUri.length() > 0) {
                    // A download of another item does not change this page.
                    if (fromUri.equals(getCurrentSource())) {
                        updateMenuItems();
                    }
                }
            }
            // update file status
            else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");

                // if current track
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentSource())) {
                        // hide download progress and update menu items
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();

                        // if autoplay is requested, then play it
                        if (intent.getBooleanExtra("com.lanrera.juz.free.extra.AUTOPLAY", false)) {
                            // start playback
                            Intent audioIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, Podcast32248_Episode.this.getApplicationContext(), AudioService.class);

                            // set player status to playing
                            showCacheStatus(CacheStatus.PLAYING);

                            // set cache service status to playing
                            if (fromUri != null && audioCacheService != null) {
                                if (playlist != null) {
                                    // -1 stands for "no audio service"; then only the status is
                                    // set, so the saved progress stays as it was.
                                    int position = -1;
                                    if (audioService != null) {
                                        position = audioService.getPosition();
                                    }
                                    // if audio service available
                                    if (position != -1) {
                                        // update progress and status
                                        audioCacheService.updateProgress(fromUri, position, CacheStatus.PLAYING);
                                    }
                                    else {
                                        // set status; do NOT clear progress
                                        audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
                                    }
                                }
                            }

                            // send track index to audio service
                            audioIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                            startAudioService(audioIntent);
                        }
                        // else just show as downloaded
                        else {
                            // set player status to downloaded
                            showCacheStatus(CacheStatus.DOWNLOADED);

                            // set cache service status to downloaded
                            if (fromUri != null && audioCacheService != null) {
                                if (playlist != null) {
                                    int position = -1;
                                    if (audioService != null) {
                                        position = audioService.getPosition();
                                    }
                                    // if audio service available
                                    if (position != -1) {
                                        // update progress and status
                                        audioCacheService.updateProgress(fromUri, position, CacheStatus.DOWNLOADED);
                                    }
                                    else {
                                        // set status; do NOT clear progress
                                        audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.lanrera.juz.free.AudioCache.broadcast.DELETED".equals(action)) {
                // After a delete the status shows "deleted" for 4500 ms, then the runnable
                // replaces it with the live playback label or the cache status and refreshes the
                // menu.
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");

                // if current track
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentSource())) {
                        // show status
                        showStatus(context.getString(R.string.status_deleted));

                        // handler is final and set when the object is built, so this check always
                        // passes.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Playing or paused states take priority over the cache
                                    // status, since the item may still be playing after its file
                                    // was deleted.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            showCacheStatus(CacheStatus.PAUSED);
                                        }
                                        else {
                                            if (audioCacheService != null) {
                                                showCacheStatus(audioCacheService.getStatus(getCurrentSource()));
                                            }
                                        }
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentSource()));
                                        }
                                    }

                                    // update menu items
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast32248_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cache-side cancellation, separate from the FileDownloader CANCELLED broadcast
                // handled above.
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");

                // if current track
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentSource())) {
                        // show status
                        showCacheStatus(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.lanrera.juz.free.AudioCache.broadcast.ERROR".equals(action)) {
                // Same message rule as the downloader error: a non-empty message is shown
                // verbatim, otherwise the generic error label.
                String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");

                // if current track
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentSource())) {
                        // show error
                        String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the item in the FILE extra, not FROM_URI.
                String fileUri = intent.getStringExtra("com.lanrera.juz.free.extra.FILE");
                //only show status if current file matches changed file
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentSource())) {
                        String statusName = intent.getStringExtra("com.lanrera.juz.free.extra.STATUS");
                        if (statusName != null) {
                            // The STATUS extra must be the exact name of a CacheStatus constant,
                            // or valueOf throws.
                            CacheStatus status = CacheStatus.valueOf(statusName);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by the pause button and the buttons container while playing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Shared by the play button and the buttons container while not playing; uses the preferred
     * play mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Looks the seek bar up once and caches it; returns null if the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Context menus can be rebuilt on the same menu object, so each id is added only if it is not
     * already there, in group 0 with order 0.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }


    /**
     * A text colour of -1 means "resolve from the theme's toolbar_theme attribute"; if the
     * attribute is missing, themeColor keeps its previous value. The colour then tints the play
     * and pause icons with SRC_IN, which keeps each icon's shape and replaces its colour, and
     * colours the time, status, track and date texts.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        // get theme color from activity theme (if theme attr defined)
        if (toolbarTextColor == -1) {
            int tc = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (tc != 0) {
                tc = ThemeUtils.getColor(ThemeUtils.obtainStyledAttributes(this, tc));
                toolbarTextColor = tc;
                themeColor = toolbarTextColor;
            }
        }
        else {
            themeColor = toolbarTextColor;
        }

        // update ui elements
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
    }

    /**
     * Without the cache service nothing can be downloaded. Otherwise any status but QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows it; for example NONE, CANCELLED or ERROR return
     * true.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) return false;

        CacheStatus status = audioCacheService.getStatus(fromUri);

        boolean canDownload = status != CacheStatus.QUEUED &&
                              status != CacheStatus.DOWNLOADING &&
                              status != CacheStatus.DOWNLOADED &&
                              status != CacheStatus.PLAYING;

        return canDownload;
    }

    // get the audio service cache status
    private CacheStatus resolveCacheState(String fileUri, CacheStatus defaultCacheStatus) {
        CacheStatus status;

        // get status from cache
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileUri);
        }
        else {
            status = CacheStatus.NONE;
        }

        // not cached? just show default cache state
        if (status == CacheStatus.NONE) {
            status = defaultCacheStatus;
        }

        return status;
    }

    /**
     * Streaming is offered unless the item is already streaming, downloading, downloaded, playing
     * or paused; QUEUED still allows it.
     */
    private boolean canStream(String fromUri) {
        if (audioCacheService == null) return false;

        // get track status
        CacheStatus status = audioCacheService.getStatus(fromUri);

        boolean canStream = status != CacheStatus.STREAMING &&
                            status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED &&
                            status != CacheStatus.PLAYING &&
                            status != CacheStatus.PAUSED;

        return canStream;
    }

    /**
     * Every cache call and every broadcast match on this page uses this URI as the item key.
     */
    private String getCurrentSource() {
        String currentSource = "";

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // The source is the URI of the item at the shown trackIndex, not the item the service
            // is playing. The result is "" while playlist is null or no track is shown.
            if (audioItem != null) {
                currentSource = audioItem.uri;
            }
        }
        return currentSource;
    }

    /**
     * Null and empty paths never match, so an empty source cannot be taken for the shown track.
     */
    private boolean isCurrentFile(String filePath) {
        if (filePath == null || filePath.length() <= 0) return false;
        boolean matchesCurrentTrack = filePath.equals(getCurrentSource());
        return matchesCurrentTrack;
    }

    /**
     * Only QUEUED and DOWNLOADING count; without the cache service the result is false.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) return false;

        CacheStatus status = audioCacheService.getStatus(fromUri);
        boolean downloading = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        return downloading;
    }

    /**
     * True when the service holds this playlist, whichever track of it is current;
     * isPlayingCurrentTrack below also requires the current index to be the shown one.
     */
    private boolean isPlaylistLoaded() {
        boolean playlistLoaded = audioService != null &&
                                 playlist != null &&
                                 playlist.isSamePlaylist(audioService.getPlaylist());

        return playlistLoaded;
    }

    private boolean isPlayingCurrentTrack() {
        boolean playingCurrentTrack = audioService != null &&
                                      playlist != null &&
                                      playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                      audioService.currentTrackIndex == trackIndex;

        return playingCurrentTrack;
    }

    // activity title used for analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the activity title string; it reads no state.
        return getString(R.string.Podcast32248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only acts when the shown track is the service's current track. The cache status is set to
     * PAUSED before the PAUSE intent goes out, so the saved state is right even if the activity
     * stops next.
     */
    private void pausePlayback() {
        boolean playingCurrentTrack = audioService != null &&
                                      playlist != null &&
                                      playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                      audioService.currentTrackIndex == trackIndex;

        // if playing current track, pause it
        if (playingCurrentTrack) {
            // set cache service state to paused, if available
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentSource(), CacheStatus.PAUSED);
            }

            // pause playback
            Intent intent = new Intent("com.lanrera.juz.free.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    // parent activity class names
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen is reachable, passing the fixed
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts the shown track. Local and resource items play at once; remote downloadable items
     * play from the cache if cached, else stream in STREAM mode, else start a download that
     * autoplays when done. Each PLAY intent carries the seek bar position as SEEK_TO, which is the
     * saved progress restored for this track.
     */
    private void playTrack(PlayerType playerType) {
        // if playlist and start track are valid...
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // set audio service playlist
            if (audioService != null) {
                // The service takes this playlist and is told to play when ready, so a service
                // playing another playlist switches to this one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocal() && !audioItem.isResource()) {
                    // remote items are played from the cache, streamed or downloaded
                    if (!audioItem.isStreamOnly() && audioItem.isDownloadable()) {
                        // Every remote-downloadable path needs the cache service, so without it
                        // the user gets a toast and nothing starts.
                        if (audioCacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // play from cache
                        if (audioCacheService.isCached(audioItem.uri)) {
                            Intent audioIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                            // The seek bar holds this track's saved or dragged position, so
                            // playback starts there; it is also stored as the item's progress.
                            int clickPosition = getSeekProgress();
                            audioIntent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", clickPosition);

                            // save progress in cache
                            audioCacheService.setProgress(audioItem.uri, clickPosition);

                            // set cache state
                            CacheStatus currentCacheState = CacheStatus.PLAYING;
                            // The label starts as PLAYING, but if the service is already streaming
                            // this same file it shows STREAMING instead.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                currentCacheState = CacheStatus.STREAMING;
                            }

                            // show current state
                            showCacheStatus(currentCacheState);

                            // start playback
                            startAudioService(audioIntent);

                            return;
                        }

                        // stream from remote file
                        if (playerType == PlayerType.STREAM) {
                            Intent audioIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                            int clickPosition = getSeekProgress();
                            audioIntent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", clickPosition);

                            // save progress in cache
                            audioCacheService.setProgress(audioItem.uri, clickPosition);

                            // set cache state
                            CacheStatus currentCacheState = CacheStatus.STREAMING;
                            // The reverse of the cached case: STREAMING unless the service is
                            // already playing this same file from the cache.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                currentCacheState = CacheStatus.PLAYING;
                            }

                            // show current cache state
                            showCacheStatus(currentCacheState);

                            // start playback
                            startAudioService(audioIntent);

                            return;
                        }

                        // download and play after the download completes
                        if (canDownload(audioItem.uri)) {
                            String downloadSource = audioItem.uri;

                            // only download files with non-blank URL
                            if (downloadSource != null && downloadSource.length() > 0) {
                                // check if storage available
                                if (!StorageUtils.isExternalStorageAvailable()) {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // The seek position is saved before the download starts, and
                                // startDownload gets autoplay true; a false result means the
                                // download did not start and the user gets a toast.
                                audioCacheService.setProgress(audioItem.uri, getSeekProgress());
                                boolean downloadStarted = audioCacheService.startDownload(downloadSource, false, true);
                                if (!downloadStarted) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }

                            return;
                        }
                    }
                }
                // local item: play it directly
                else {
                    // Local files and bundled resources skip the cache and play at once; the cache
                    // is still used to save progress when it is bound.
                    Intent audioIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
                    int clickPosition = getSeekProgress();
                    audioIntent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", clickPosition);

                    // save progress in cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, clickPosition);
                    }

                    // show cache state as playing
                    showCacheStatus(CacheStatus.PLAYING);

                    // start playback
                    startAudioService(audioIntent);
                }
            }
        }
    }

    /**
     * playing=true shows pause, hides play and makes the whole buttons container pause on click;
     * false does the opposite. Views are looked up lazily because this can run before the controls
     * were found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // update play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int clickPosition = 0;
        if (getSeekBar() != null) {
            clickPosition = seekBar.getProgress();
        }
        return clickPosition;
    }

    /**
     * Shows the cache status of the given URI; does nothing without the cache service.
     */
    private void refreshCacheStatus(String fileUri) {
        // get the current cache status
        if (audioCacheService != null) {
            // update brief status text
            CacheStatus fileStatus = audioCacheService.getStatus(fileUri);
            showCacheStatus(fileStatus);
        }
    }

    /**
     * Only a saved progress above 0 moves the bar; 0 leaves the bar and time text as they are.
     */
    private void restoreCachedProgress(String fileUri) {
        // if cached progress is greater than 00:00
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUri);
            // restore activity track's progress
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Resets the bar to 0 and the current time text to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    // shows track info for activity's trackIndex
    private void showTrack(int trackIndex) {
        // The field trackIndex changes only when the playlist has an item at the index; an invalid
        // index leaves the page unchanged. It then fills the title, counter, date, description,
        // status, progress, duration, menus and play state.
        if (playlist != null) {
            AudioItem selItem = playlist.getItem(trackIndex);
            if (selItem == null) return;

            // if selected track is ok
            this.trackIndex = trackIndex;

            // get selected track fields
            String title = selItem.title;
            String description = selItem.description;
            String pubDate = "";

            // A parsed date is shown relative to now at minute resolution with abbreviated units;
            // an unparseable date is shown as its raw string, and an empty one hides the date
            // view.
            if (selItem.pubDate != null && selItem.pubDate.length() > 0) {
                Date parsedPubDate = DateParser.parse(selItem.pubDate);
                Date now = new Date();
                if (parsedPubDate != null) {
                    pubDate = DateUtils.getRelativeTimeSpanString(parsedPubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                // just use raw pubDate
                else {
                    pubDate = selItem.pubDate;
                }
            }


            // update title
            TextView tv = (TextView) findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(title);
            }

            // update track info
            tv = (TextView) findViewById(R.id.track_text);
            if (this.trackIndex != -1 && playlist != null) {
                // The counter is 1-based: index 0 in a 12-item playlist formats with 1 and 12.
                String trackOfTracks = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                if (tv != null) {
                    tv.setText(trackOfTracks);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // update date info
            tv = (TextView) findViewById(R.id.date_text);
            if (pubDate != null && pubDate.length() > 0) {
                if (tv != null) {
                    tv.setText(pubDate);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // display description in body area
            tv = (TextView) findViewById(R.id.description_text);
            if (tv != null) {
                // A null description shows the no_description string; an empty one is shown as
                // empty.
                String head = description == null ? getString(R.string.no_description) : description;
                tv.setText(head);
            }

            // artist views
            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View line = findViewById(R.id.artist_line);
            tv = (TextView) findViewById(R.id.artist_text);
            // artists is the empty string, so the else branch runs and the artist heading, divider
            // and text are hidden.
            String artists = "";
            if (artists.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(artists);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // update status
            refreshCacheStatus(selItem.uri);

            // update progress
            restoreCachedProgress(selItem.uri);

            // update total
            if (selItem.duration > 0) {
                // The item duration is scaled by 1000 to the seek bar's scale, which is also the
                // scale of service positions; a duration of 90 gives a max of 90000. Items with
                // duration 0 keep the previous max and total text.
                setTotalTimeText(TimeFormatter.formatDuration(selItem.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(selItem.duration * 1000);
                }
            }

            // ensure menu is in sync with audio service and new track index
            updateGotoTrackMenu();
            // The menu items are recomputed because they depend on the newly shown track.
            updateMenuItems();

            // update play/pause button state based on currently playing track
            if (audioService != null) {
                // The buttons follow the service's play state even when it plays a different
                // track; syncPlaybackUi below narrows this to the shown track when the service is
                // playing.
                updatePlayPauseButtons(audioService.isPlaying());

                // show status and set cache status from audio service
                AudioService.PlaybackState audioServiceState = audioService.getState();

                // playing? sync seek bar; stop blinking; update cache status
                String filePath;
                if (audioServiceState == AudioService.PlaybackState.Playing) {
                    syncPlaybackUi();
                    stopStatusBlink();

                    filePath = getCurrentSource();
                    CacheStatus resolvedCacheStatus = resolveCacheState(filePath, CacheStatus.PLAYING);
                    showCacheStatus(resolvedCacheStatus);
                }

                // paused? blink the current time; update cache status
                else if (audioServiceState == AudioService.PlaybackState.Paused) {
                    // Paused shows the blinking time and the PAUSED label without consulting the
                    // cache.
                    startStatusBlink();

                    CacheStatus resolvedCacheStatus = CacheStatus.PAUSED;
                    showCacheStatus(resolvedCacheStatus);
                }

                // stopped? reset seek bar; stop blinking; update cache status
                else if (audioServiceState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopStatusBlink();

                    filePath = getCurrentSource();
                    CacheStatus resolvedCacheStatus = resolveCacheState(filePath, CacheStatus.STOPPED);
                    showCacheStatus(resolvedCacheStatus);
                }

                // preparing? stop blinking; show buffering status
                else if (audioServiceState == AudioService.PlaybackState.Preparing) {
                    // Preparing shows "buffering" only for remote items not yet cached, matching
                    // the STATE_CHANGED receiver.
                    stopStatusBlink();

                    // get audio item
                    AudioItem audioItem = playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // show buffering if item is remote (streaming) and not cached
                        boolean notCached = audioCacheService == null || !audioCacheService.isCached(audioItem.uri);
                        if (audioItem.isDownloadable() && notCached) {
                            showStatus(getString(R.string.buffering));
                        }
                    }
                }
            }

            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ActivityThemes.getThemeName(this, themeId)).append(")");
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its label.
     */
    private void showCacheStatus(CacheStatus fileStatus) {
        // get status text view
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (fileStatus == CacheStatus.STOPPED || fileStatus == CacheStatus.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(fileStatus.getLabel(this));
            }
        }
    }

    /**
     * Free text, used for buffering, transfer progress, errors and "deleted".
     */
    private void showStatus(String status) {
        // get status text view
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(status);
        }
    }

    /**
     * The service is started before binding so it keeps running after this activity unbinds in
     * onStop. If not yet bound, the same intent is used to bind; if bound, only the UI is
     * refreshed.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        // not bound yet: bind to the audio service
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // already bound; just sync playback UI
        else {
            syncPlaybackUi();
        }
    }

    /**
     * Starts only if the current-time view has been found, which setCurrentTimeText does, and
     * makes it visible so the first blink starts from visible.
     */
    private void startStatusBlink() {
        if (statusBlinker != null) {
            if (timeCurrentView != null) {
                statusBlinker.start();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Always leaves the time text visible, whatever phase the blink stopped in.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the seek bar from the live service when it is prepared on the shown track,
     * otherwise from the saved progress, then attaches the drag listener and sets the play/pause
     * buttons. Nothing happens until the service is bound.
     */
    private void syncPlaybackUi() {
        // sync seekbar and time with the audio service
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // if audio service playlist and index match the track..
            boolean isCurrentTrack = playlist != null &&
                                     playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                     audioService.currentTrackIndex == trackIndex;

            // read data from audio service
            if (audioService.isPrepared() && isCurrentTrack) {
                // The bar's max becomes the service's duration, which replaces the scaled item
                // duration set in showTrack.
                seekBar.setMax(audioService.getDuration());

                // display the current position
                int position = audioService.getPosition();
                String positionTimeText;
                if (position > 0) {
                    seekBar.setProgress(position);
                    positionTimeText = TimeFormatter.formatTime(position);
                    setCurrentTimeText(positionTimeText);
                }
                else {
                    seekBar.setProgress(0);
                    positionTimeText = "0:00";
                    setCurrentTimeText(positionTimeText);
                }

                // totalTime
                int duration = audioService.getDuration();
                String totalTimeText;
                if (duration > 0) {
                    totalTimeText = TimeFormatter.formatTime(duration);
                    setTotalTimeText(totalTimeText);
                }
                else {
                    totalTimeText = "0:00";
                    setTotalTimeText(totalTimeText);
                }

                // update seek bar while track is playing
                if (audioService.isPlaying()) {
                    // Starts the once-a-second seekUpdater loop; it reposts itself only while
                    // playing.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            // audio service item not ready, or not playing current track
            else {
                AudioItem audioItem = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(this.trackIndex);
                }

                // use the saved progress if the cache service is available
                if (audioCacheService != null && audioItem != null) {
                    // update progress from cache service progress
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    String progressTimeText;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        progressTimeText = TimeFormatter.formatTime(progress);
                        setCurrentTimeText(progressTimeText);
                    }
                    else {
                        seekBar.setProgress(0);
                        progressTimeText = "0:00";
                        setCurrentTimeText(progressTimeText);
                    }
                }
                // cache service not available
                else {
                    seekBar.setProgress(0);
                }
            }

            // Only user drags act, and only while the service is bound. The service seeks only
            // when it is on the shown track, but the new position is always saved as the item's
            // progress, so a later play starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar1, int position, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            // if audio service playlist and index match the track..
                            boolean isCurrentTrack = playlist != null &&
                                                     playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                     audioService.currentTrackIndex == trackIndex;
                            if (isCurrentTrack) {
                                audioService.seekTo(position);
                            }

                            // update UI
                            setCurrentTimeText(TimeFormatter.formatTime(position));

                            // update cache service progress
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentSource(), position);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar1) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar1) {
                }
            });

            // The pause button appears only when the service is playing and on the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Recomputes go-to-track visibility and invalidates the menu only when it changes, so repeated
     * calls cost nothing. It is visible when the service holds this playlist on a different track
     * than the shown one.
     */
    private void updateGotoTrackMenu() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean matches = audioService != null &&
                              trackIndex != -1 &&
                              isPlaylistLoaded() &&
                              playlist != null &&
                              playlist.getCurrentIndex() != trackIndex;
            if (visible != matches) {
                gotoTrackItem.setVisible(matches);
                supportInvalidateOptionsMenu(); //force system to ask for the options again
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the shown item's cache state,
     * invalidating the menu only when any visibility changed. Cancel here requires DOWNLOADING,
     * while onPrepareOptionsMenu also accepts QUEUED.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            String currentItem = getCurrentSource();

            AudioItem audioItem = playlist.getItem(this.trackIndex);

            // only remote items that aren't cached can be downloaded
            boolean canDownloadCurrentItem = false;
            if (audioItem != null && audioItem.isDownloadable()) {
                canDownloadCurrentItem = !audioCacheService.isCached(currentItem);
            }

            boolean visible = false;
            boolean update = false;
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                // Download shows only for a downloadable, uncached item whose status still allows
                // a new download.
                boolean matches = canDownloadCurrentItem && canDownload(currentItem);
                if (visible != matches) {
                    visible = matches;
                    downloadItem.setVisible(visible);
                    update = true;
                }
            }

            // if current audio item is downloading
            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                boolean matches = canDownloadCurrentItem && audioCacheService.getStatus(currentItem) == CacheStatus.DOWNLOADING;
                if (visible != matches) {
                    visible = matches;
                    cancelDownloadItem.setVisible(visible);
                    update = true;
                }
            }

            // if current audio item is downloaded...
            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                // Delete shows for any downloadable item present in the cache.
                boolean matches = audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached(currentItem);
                if (visible != matches) {
                    visible = matches;
                    deleteItem.setVisible(visible);
                    update = true;
                }
            }
            if (update) {
                supportInvalidateOptionsMenu(); //force system to ask for the options again
            }
        }
        else {
            // Without the cache service or a playlist, all three items are hidden; the menu is
            // invalidated only if one of them was visible.
            boolean visible = false;
            boolean update = false;
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                if (visible) {
                    visible = false;
                    downloadItem.setVisible(visible);
                    update = true;
                }
            }
            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                if (visible) {
                    visible = false;
                    cancelDownloadItem.setVisible(visible);
                    update = true;
                }
            }
            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                if (visible) {
                    visible = false;
                    deleteItem.setVisible(visible);
                    update = true;
                }
            }
            if (update) {
                supportInvalidateOptionsMenu(); //force system to ask for the options again
            }
        }
    }
}
