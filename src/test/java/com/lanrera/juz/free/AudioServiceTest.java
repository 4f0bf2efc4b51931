/*
 * Drives AudioService under Robolectric over a three-track playlist, and tells ShadowMediaPlayer
 * about each track's source. Commands go in as intents through startService, carrying track index,
 * seek and player type extras. The test then watches the service's fields and the broadcasts named
 * com.lanrera.juz.free.broadcast.<name>. Time advances only when elapse idles the main looper, so
 * track ends, position updates and repeat handling happen inside those calls. bind builds a fresh
 * Services before each test, binds the player, registers the tracks, hands over the playlist and
 * sets playerType to 2.
 */
package com.lanrera.juz.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  static final String EXTRA = "com.lanrera.juz.free.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  private Services services;
  private AudioService player;
  private Playlist playlist;

  /** Registers what the host's media player knows of a source: 2 s long, ready at once. */
  static void playable(String source) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
        new ShadowMediaPlayer.MediaInfo(2000, 0));
  }

  @Before
  public void bind() throws Exception {
    PodcastHost.start(new File("stubs/host/files"));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    services = new Services();
    player = (AudioService) ((ServiceBinder<?>) services.get(AudioService.class).onBind(null))
        .serviceReference.get();
    playlist = PlaylistTest.tracks(3);
    for (int i = 0; i < 3; i++) {
      playable(playlist.getItem(i).uri);
    }
    player.setPlaylist(playlist);
    // Matches the PLAYER_TYPE extra that send puts in every intent, and the type the first test
    // expects back in STATE_CHANGED.
    player.playerType = 2;
  }

  /**
   * Tests pass -1 for the index or the seek when the action needs neither.
   */
  private void send(String action, int index, int seekTo) throws Exception {
    app.startService(new Intent(action, null, app, AudioService.class)
        .putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "SEEK_TO", seekTo)
        .putExtra(EXTRA + "PLAYER_TYPE", 2));
    services.await(() -> true);
  }

  private void play(int index) throws Exception {
    send(player.getPlayAction(), index, -1);
    // Waits until playback runs and the service's track index agrees with the playlist's current
    // index.
    services.await(() -> player.isPlaying() && player.currentTrackIndex == playlist.getCurrentIndex());
  }

  private List<Intent> sent(String name) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
      if (intent.getAction().equals("com.lanrera.juz.free.broadcast." + name)) {
        found.add(intent);
      }
    }
    return found;
  }

  /**
   * Moves the main looper's clock forward, running everything scheduled within that span.
   */
  private static void elapse(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void playsPausesResumesAndStops() throws Exception {
    play(0);
    List<Intent> states = sent("STATE_CHANGED");
    // The first two state broadcasts are Preparing, then Playing.
    assertEquals("Preparing", states.get(0).getStringExtra(EXTRA + "STATE"));
    assertEquals("Playing", states.get(1).getStringExtra(EXTRA + "STATE"));
    assertEquals(2, states.get(1).getIntExtra(EXTRA + "PLAYER_TYPE", 0));
    AudioItem item = states.get(1).getParcelableExtra(EXTRA + "CURRENT_ITEM");
    assertEquals(playlist.getItem(0).uri, item.uri);
    assertEquals(AudioService.PlaybackState.Playing, playlist.state);
    // After 500 ms of playback at least one position broadcast has gone out, naming the playing
    // file.
    elapse(500);
    Intent position = sent("POSITION_CHANGED").get(sent("POSITION_CHANGED").size() - 1);
    assertEquals(playlist.getItem(0).uri, position.getStringExtra(EXTRA + "FILE"));

    send(player.getPauseAction(), -1, -1);
    assertTrue(player.isPaused());
    int paused = player.getPosition();
    int positionsWhilePaused = sent("POSITION_CHANGED").size();
    // Over 3000 ms while paused, no further position broadcast may appear.
    elapse(3000);
    assertEquals(positionsWhilePaused, sent("POSITION_CHANGED").size());

    play(0);
    // Resuming the same track continues from the paused position rather than from the start.
    assertEquals(paused, player.getPosition());
    send(player.getStopAction(), -1, -1);
    assertTrue(player.isStopped());
    assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
  }

  @Test
  public void seeksAndMovesToPreviousAndNext() throws Exception {
    // The seek comes with the play request, so playback starts at 800 ms or later.
    send(player.getPlayAction(), 1, 800);
    services.await(() -> player.isPlaying());
    assertTrue(player.getPosition() >= 800);
    player.seekTo(1500);
    elapse(10);
    assertTrue(player.getPosition() >= 1500);

    send(player.getNextAction(), -1, -1);
    services.await(() -> player.isPlaying() && player.currentTrackIndex == 2);
    send(player.getPrevAction(), -1, -1);
    services.await(() -> player.isPlaying() && player.currentTrackIndex == 1);
    List<Intent> tracks = sent("TRACK_CHANGED");
    assertEquals(1, tracks.get(tracks.size() - 1).getIntExtra(EXTRA + "TRACK_INDEX", -1));
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void playsOnAtTheEndByTheRepeatMode() throws Exception {
    play(1);
    // 2100 ms passes the 2000 ms track end, so track 1 gives way to 2. After the last track, with
    // the playlist's starting repeat mode, playback stops.
    elapse(2100);
    services.await(() -> player.isPlaying() && player.currentTrackIndex == 2);
    elapse(2100);
    services.await(() -> player.isStopped());

    // ONE_TRACK replays track 2 when it ends; switching to ALL_TRACKS then wraps from the last
    // track to track 0.
    player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    play(2);
    elapse(2100);
    services.await(() -> player.isPlaying() && player.currentTrackIndex == 2);

    player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    elapse(2100);
    services.await(() -> player.isPlaying() && player.currentTrackIndex == 0);
  }

  @Test
  public void shufflePlaysEveryTrackOnce() throws Exception {
    // Set.add returns false for an index already played, so any repeat fails at once; the loop
    // ends when the player stops.
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    play(1);
    Set<Integer> played = new HashSet<>();
    while (!player.isStopped()) {
      assertTrue(played.add(player.currentTrackIndex));
      elapse(2100);
      services.await(() -> player.isStopped() || !played.contains(player.currentTrackIndex)
          && player.isPlaying());
    }
    assertEquals(Set.of(0, 1, 2), played);
  }

  @Test
  public void playsTheCachedFileInsteadOfTheStream() throws Exception {
    AudioCacheService cache = services.get(AudioCacheService.class);
    String uri = playlist.getItem(0).uri;
    cache.startDownload(uri, false, false);
    services.await(() -> cache.isCached(uri));
    // The cached file gets media info too, or it could not be played.
    playable(cache.getFilePath(uri));

    play(0);
    // Cache use is still off, so the first play streams even though a cached copy exists.
    assertTrue(player.isStreaming());
    send(player.getStopAction(), -1, -1);
    player.setCacheEnabled(true);
    play(0);
    assertTrue(player.isPlayingFromCache());
    assertFalse(player.isStreaming());
  }

  @Test
  public void anUnplayableSourceIsReportedAsAnError() throws Exception {
    // Setting this source on the media player now throws; the error message must reach the ERROR
    // broadcast, and the player must end up stopped.
    ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(2).uri),
        new IOException("no such stream"));
    send(player.getPlayAction(), 2, -1);
    Intent error = sent("ERROR").get(0);
    assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("no such stream"));
    assertTrue(player.isStopped());
  }
}
