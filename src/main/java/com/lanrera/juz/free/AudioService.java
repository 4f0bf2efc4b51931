/*
 * Plays one track at a time from a playlist that a bound screen sets, taking play, pause, stop,
 * previous and next commands in onStartCommand and moving on by itself in onCompletion. load()
 * releases the old MediaPlayer, picks the source in setSource() and prepares it asynchronously;
 * onPrepared applies any pending seek and then starts or pauses according to playWhenReady. Every
 * state change goes through setState, which copies the state into the playlist, writes the current
 * item's cache record when caching is on, broadcasts STATE_CHANGED and starts or stops the
 * one-second position broadcasts. The cache is reached through a binding to AudioCacheService made
 * in onCreate and dropped in onDestroy.
 */
package com.lanrera.juz.free;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.io.File;

/**
 * Plays the current track of the playlist a screen gives it, streamed or from the download cache,
 * and moves through the playlist by its repeat and shuffle modes. Started with the audio actions
 * and bound through a ServiceBinder; it tells the screens what it does by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.lanrera.juz.free.audio.action.";
  private static final String EXTRA = "com.lanrera.juz.free.extra.";
  private static final String BROADCAST = "com.lanrera.juz.free.broadcast.";
  private static final int POSITION_INTERVAL_MILLIS = 1000;

  /** The kind of player the screens asked for; echoed in STATE_CHANGED. */
  public int playerType;
  /** The playlist index of the track the player holds, -1 for none (also once stopped). */
  public int currentTrackIndex = -1;

  private Playlist playlist;
  private MediaPlayer player;
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * True only between onPrepared and the next release(); the player may only be queried or seeked
   * while it is set.
   */
  private boolean prepared;
  /**
   * Read in onPrepared: play sets it, while pause and stop clear it, so a pause that comes during
   * preparation leaves the track paused.
   */
  private boolean playWhenReady = true;
  private boolean cacheEnabled;
  /**
   * Set by setSource when a downloaded copy was found on disk; it decides between the STREAMING
   * and PLAYING cache statuses.
   */
  private boolean fromCache;
  /**
   * A seek asked for before preparation ends; onPrepared applies it and then clears it.
   */
  private int pendingSeek;
  /**
   * Stays null until the cache binding connects, so anything played before then is streamed and no
   * cache record is written for it.
   */
  private CacheManager cache;
  private final Handler handler = new Handler(Looper.getMainLooper());

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cache = (CacheManager) ((ServiceBinder<?>) binder).serviceReference.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cache = null;
    }
  };

  /**
   * Reschedules itself only while playing, so any other state ends the loop on its next run.
   */
  private final Runnable positionTicker = new Runnable() {
    @Override
    public void run() {
      if (state == PlaybackState.Playing) {
        sendBroadcast(broadcast("POSITION_CHANGED")
            .putExtra(EXTRA + "SEEK_POSITION", getPosition())
            .putExtra(EXTRA + "FILE", currentItem.uri));
        handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // BIND_AUTO_CREATE starts the cache service if it is not already running; the binding is
    // undone in onDestroy.
    bindService(new Intent("com.lanrera.juz.free.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public void onDestroy() {
    release();
    unbindService(cacheConnection);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A restart with a null intent or a missing action matches no branch and does nothing.
    String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
    if (intent != null) {
      playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
    }
    if (action.equals(getPlayAction())) {
      // -1 for either extra means the current track and no seek.
      play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1), intent.getIntExtra(EXTRA + "SEEK_TO", -1));
    } else if (action.equals(getPauseAction())) {
      pause();
    } else if (action.equals(getStopAction())) {
      stop();
    } else if (action.equals(getPrevAction())) {
      if (playlist != null && playlist.previous()) {
        // Previous and next load the track at the start, and they do nothing when the playlist
        // refuses to move.
        load(playlist.getCurrentIndex(), 0);
      }
    } else if (action.equals(getNextAction())) {
      if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
        load(playlist.getCurrentIndex(), 0);
      }
    }
    // The service is not recreated after being killed, since it would have no playlist.
    return START_NOT_STICKY;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getPrevAction() {
    return ACTION + "PREV";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /** Whether a track starts as soon as it is prepared. */
  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
  }

  /**
   * Whether a downloaded copy of a remote track is played instead of the stream, and the current
   * item's cache record follows the player.
   */
  public void setCacheEnabled(boolean cacheEnabled) {
    this.cacheEnabled = cacheEnabled;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    // With no playlist set, SEQUENTIAL is reported.
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public PlaybackState getState() {
    return state;
  }

  public int getPlayerType() {
    return playerType;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public boolean hasCurrentTrack() {
    return currentItem != null && state != PlaybackState.Stopped;
  }

  public boolean isStreaming() {
    return hasCurrentTrack() && currentItem.isRemote() && !fromCache;
  }

  public boolean isPlayingFromCache() {
    return hasCurrentTrack() && fromCache;
  }

  /** The title of the track the player holds, or the no-track text. */
  public String getNowPlayingText() {
    return hasCurrentTrack() && currentItem.title != null ? currentItem.title
        : getString(R.string.no_track);
  }

  /** In milliseconds; -1 while nothing is prepared. */
  public int getPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** In milliseconds; 0 while nothing is prepared. */
  public int getDuration() {
    return prepared ? player.getDuration() : 0;
  }

  public void seekTo(int millis) {
    if (prepared) {
      player.seekTo(millis);
    } else {
      // Kept until the next onPrepared; a later load() overwrites it with its own seek value.
      pendingSeek = millis;
    }
  }

  /** Resumes the track the player holds, or loads the one asked for. */
  private void play(int index, int seekTo) {
    playWhenReady = true;
    if (playlist == null) {
      sendError(getString(R.string.error_no_playlist));
      return;
    }
    if (index < 0) {
      // With index -1 and track 3 held, track 3 is resumed; after stop() the held index is -1, so
      // the playlist's current index is used, or 0 when that is -1 too.
      index = currentTrackIndex >= 0 ? currentTrackIndex : Math.max(playlist.getCurrentIndex(), 0);
    }
    AudioItem item = playlist.getItem(index);
    // The same URI already prepared is resumed in place instead of being reloaded, and it only
    // gets a seek when one was asked for.
    if (item != null && prepared && AudioItem.areSame(item, currentItem)) {
      if (seekTo >= 0) {
        player.seekTo(seekTo);
      }
      if (state != PlaybackState.Playing) {
        player.start();
        setState(PlaybackState.Playing);
      }
      return;
    }
    // A negative seek becomes 0, which onPrepared treats as no seek.
    load(index, Math.max(seekTo, 0));
  }

  /** Prepares the playlist's track at the index, from the cache when it holds the file. */
  private void load(int index, int seekTo) {
    // The old player is freed before anything else, so a failure further down leaves no player at
    // all.
    release();
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      sendError(getString(R.string.error_no_track));
      return;
    }
    if (currentItem != null && state != PlaybackState.Stopped) {
      // The leaving track's record is written while currentItem still points to it, before it is
      // replaced below.
      writeCacheStatus(PlaybackState.Stopped); // the track it leaves
    }
    // The playlist's index and currentTrackIndex are set together so that later previous and next
    // moves start from this track.
    playlist.setCurrentIndex(index);
    currentTrackIndex = index;
    currentItem = item;
    pendingSeek = seekTo;
    sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
    sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
    // A fresh player is made for each track rather than reset, and this service is its listener
    // for prepared, completion and error.
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      setSource(item);
      setState(PlaybackState.Preparing);
      player.prepareAsync();
    } catch (Exception e) {
      release();
      setState(PlaybackState.Stopped);
      sendError(getString(R.string.error_unable_to_play, item.title, e.getMessage()));
    }
  }

  private void setSource(AudioItem item) throws Exception {
    fromCache = false;
    switch (item.type) {
      case ASSET:
        try (AssetFileDescriptor fd = getAssets().openFd(item.uri)) {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        break;
      case RESOURCE:
        player.setDataSource(this, Uri.parse(item.uri));
        break;
      default:
        // Only tracks other than assets and resources can come from the cache, and only when
        // caching is on, the cache is bound and it marks the URI as downloaded.
        String path = cacheEnabled && cache != null && cache.isCached(item.uri)
            ? cache.getFilePath(item.uri) : null;
        // A recorded path whose file is gone falls back to streaming from the URI.
        fromCache = path != null && new File(path).exists();
        player.setDataSource(fromCache ? path : item.uri);
    }
  }

  private void pause() {
    // Cleared even when nothing is playing, so a track still preparing will open paused.
    playWhenReady = false;
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    playWhenReady = false;
    // Forgets the held track, so a later play without an index falls back to the playlist's
    // current index.
    currentTrackIndex = -1;
    release();
    setState(PlaybackState.Stopped);
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // Only a positive value is applied, so a pending seek of 0 is treated as none.
    if (pendingSeek > 0) {
      mp.seekTo(pendingSeek);
      pendingSeek = 0;
    }
    if (playWhenReady) {
      mp.start();
      setState(PlaybackState.Playing);
    } else {
      setState(PlaybackState.Paused);
    }
  }

  /** At the end of a track, moves on by the playlist's repeat and shuffle modes. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // AUTOMATIC lets the playlist apply its repeat and shuffle modes; when it gives no next track,
    // playback stops.
    if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
      load(playlist.getCurrentIndex(), 0);
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    String title = currentItem != null ? currentItem.title : "";
    // The title is read first because stop() does not clear currentItem but the error message
    // needs it.
    stop();
    sendError(getString(R.string.error_unable_to_play, title, "(" + what + ", " + extra + ")"));
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
    // and move on to the next track.
    return true;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // The playlist keeps its own copy of the state for the screens that hold it.
      playlist.state = newState;
    }
    writeCacheStatus(newState);
    sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
        .putExtra(EXTRA + "PLAYER_TYPE", playerType)
        .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    // Removed before a possible restart, so a second Playing state does not start a second ticker
    // loop.
    handler.removeCallbacks(positionTicker);
    if (newState == PlaybackState.Playing) {
      // Run at once so the first position goes out without waiting a second.
      positionTicker.run();
    }
  }

  /**
   * While the screens ask for it, the current item's cache record follows the player, by the rule
   * of the list screens' cache sync; preparing leaves it as it is.
   */
  private void writeCacheStatus(PlaybackState newState) {
    // Preparing is skipped so that a record keeps its old status until the track really plays or
    // stops.
    if (!cacheEnabled || cache == null || currentItem == null
        || newState == PlaybackState.Preparing) {
      return;
    }
    CacheItem.CacheStatus status;
    if (newState == PlaybackState.Playing) {
      // Playing a downloaded copy gives PLAYING; playing from the network gives STREAMING.
      status = isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
    } else if (newState == PlaybackState.Paused) {
      status = CacheItem.CacheStatus.PAUSED;
    } else {
      // A stopped track goes back to DOWNLOADED when the cache holds its file, otherwise to
      // STOPPED.
      status = cache.isCached(currentItem.uri) ? CacheItem.CacheStatus.DOWNLOADED
          : CacheItem.CacheStatus.STOPPED;
    }
    cache.setStatus(currentItem.uri, status);
  }

  private void sendError(String message) {
    sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
  }

  private static Intent broadcast(String name) {
    return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
  }
}
