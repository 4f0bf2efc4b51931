/*
 * Drives a podcast's list and episode screens under Robolectric as a user would: rows, context
 * menu entries, transport buttons and menu items. After each action it checks the player service,
 * the cache service and the texts on screen. Services delivers started intents to one instance of
 * each service, and settle or await runs after each action so that the work it started finishes
 * before the asserts. Each subclass supplies its screen classes, the setter that publishes a
 * playlist to its manager, and its title; podcast comes from the list class name and builds file
 * names, preference names and playlist ids.
 */
package com.lanrera.juz.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
/**
 * What a podcast's list and episode screens do, run as a user runs them; each podcast's
 * screens are their own copy, so each gets these tests through its subclass.
 */
public abstract class PodcastScreenTest {

  private final Class<? extends AndromoActivity> listScreen;
  private final Class<? extends AndromoActivity> episodeScreen;
  private final Consumer<Playlist> publish;
  private final String title;
  /**
   * The list screen's simple class name, used to name the saved playlist file, the manager's
   * preference file and the ids of test playlists.
   */
  private final String podcast;

  PodcastScreenTest(Class<? extends AndromoActivity> listScreen,
      Class<? extends AndromoActivity> episodeScreen, Consumer<Playlist> publish, String title) {
    this.listScreen = listScreen;
    this.episodeScreen = episodeScreen;
    this.publish = publish;
    this.title = title;
    this.podcast = listScreen.getSimpleName();
  }


  /**
   * Replaced by launch before each test, so no test sees an earlier test's service instances.
   */
  Services services;
  AndromoActivity list;
  AudioService player;
  private AudioCacheService cache;
  private HttpServer slowServer;

  /** A device with storage, the podcast host, and a player that plays any source for 2 s. */
  static Services device() throws Exception {
    // The feed host must be up before the list screen loads its playlist, and start is harmless
    // when it already runs.
    PodcastHost.start(new File("stubs/host/files"));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every source reports a 2000 ms duration, which is why the later seek to 1200 stays inside
    // the track.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    // Services is built after the environment is set up, so binding either service reaches its
    // single instance.
    return new Services();
  }

  @Before
  public void launch() throws Exception {
    services = device();
    // The setter is static, so publishing null clears any playlist an earlier test left in the
    // manager and the list screen loads the feed afresh.
    publish.accept(null);
    list = Robolectric.buildActivity(listScreen).setup().get();
    // Settling lets the list connect to the player and start the first track before the player and
    // cache instances are taken.
    services.settle();
    player = services.get(AudioService.class);
    cache = services.get(AudioCacheService.class);
  }

  @After
  public void stopSlowServer() {
    if (slowServer != null) {
      // Only the download-progress test creates this server; stop(0) closes it without waiting on
      // open exchanges.
      slowServer.stop(0);
    }
  }

  /**
   * Builds the row's context menu and returns the first entry whose title equals the given string
   * resource as text, or fails the test when no entry matches.
   */
  static MenuItem contextItem(Activity screen, View row, int title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
        return menu.getItem(i);
      }
    }
    throw new AssertionError("no " + screen.getString(title) + " in the menu");
  }

  private View row(int index) {
    RecyclerView rows = list.findViewById(R.id.recycler);
    // Only rows laid out on screen have a view; a position that is not laid out gives null.
    return rows.getLayoutManager().findViewByPosition(index);
  }

  private void rowMenu(int index, int title) throws Exception {
    // Selecting through the activity runs the same handler a long press would, and settle then
    // delivers the player and cache intents it sent.
    list.onContextItemSelected(contextItem(list, row(index), title));
    services.settle();
  }

  static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  AndromoActivity openEpisode(int index) throws Exception {
    // TRACK_INDEX is the extra the list puts on its own intent when a row is tapped.
    return openEpisode(new Intent(list, episodeScreen).putExtra("TRACK_INDEX", index));
  }

  private AndromoActivity openEpisode(Intent intent) throws Exception {
    AndromoActivity episode = Robolectric.buildActivity(episodeScreen, intent).setup().get();
    services.settle();
    return episode;
  }

  @Test
  public void listShowsTheEpisodesAndPlaysTheFirst() {
    RecyclerView rows = list.findViewById(R.id.recycler);
    // The feed gives three episodes with the newest, Episode 3, in row 0, and the player starts
    // index 0 by itself.
    assertEquals(3, rows.getAdapter().getItemCount());
    assertEquals("Episode 3", ((TextView) row(0).findViewById(R.id.row_title)).getText());
    assertEquals("Nov 30, 2026", ((TextView) row(1).findViewById(R.id.row_date)).getText());
    assertTrue(player.isPlaying());
    assertEquals(0, player.currentTrackIndex);
    assertEquals(title, list.getSupportActionBar().getTitle());
  }

  @Test
  public void refreshExpandsTheFeedAgainAndSavesIt() throws Exception {
    // Deleting the saved file first shows that refresh writes it again, and the manager's
    // preference file records STATUS as SAVED.
    new File(list.getFilesDir(), podcast + "_playlist.json").delete();
    assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
    services.settle();
    assertTrue(new File(list.getFilesDir(), podcast + "_playlist.json").exists());
    assertEquals("SAVED", list.getSharedPreferences("com.lanrera.juz.free." + podcast
        + ".PlaylistManager", 0).getString("STATUS", null));
    assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void aFreshListScreenLeavesThePlayingTrackAlone() throws Exception {
    // Track 2 is made current, then binding the player is made to fail, so the fresh screen loads
    // its playlist with no player connected.
    rowMenu(2, R.string.audio_context_menu_stream);
    ComponentName playerName = new ComponentName(list, AudioService.class);
    shadowOf(list.getApplication()).declareComponentUnbindable(playerName);
    AndromoActivity fresh = Robolectric.buildActivity(listScreen).setup().get();
    services.settle(); // its playlist is loaded before the player connects
    // audioConnection is private to each podcast's list class, so reflection fires it by hand with
    // a binder taken straight from the running player's onBind.
    Field connection = listScreen.getDeclaredField("audioConnection");
    connection.setAccessible(true);
    ((ServiceConnection) connection.get(fresh)).onServiceConnected(playerName,
        player.onBind(new Intent()));
    services.settle();
    assertTrue(player.isPlaying());
    // Connecting must not restart the list at track 0, so index 2 keeps playing.
    assertEquals(2, player.currentTrackIndex);
  }

  @Test
  public void tappingARowOpensItsEpisodeAndUpReturns() throws Exception {
    // Tapping only starts an intent; openEpisode then builds the episode screen from that same
    // intent.
    row(1).performClick();
    Intent opened = shadowOf(list).getNextStartedActivity();
    assertEquals(episodeScreen.getName(), opened.getComponent().getClassName());
    assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    AndromoActivity episode = openEpisode(opened);
    assertEquals("Episode 2", text(episode, R.id.title_text));
    assertEquals(title + ", episode 2.", text(episode, R.id.description_text));
    // The list is a top screen and shows no up arrow, while the episode's home item finishes that
    // screen.
    assertEquals(0, list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
    assertTrue(episode.isFinishing());
  }

  private String rowStatus(int index) {
    return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
  }

  @Test
  public void rowMenuPlaysPausesRewindsAndStops() throws Exception {
    // Streaming row 1 moves the player to index 1; each row's status follows the player, and rows
    // that are not playing read Stopped.
    rowMenu(1, R.string.audio_context_menu_stream);
    assertTrue(player.isPlaying());
    assertEquals(1, player.currentTrackIndex);
    assertEquals("Streaming", rowStatus(1));
    assertEquals("Stopped", rowStatus(0));
    rowMenu(1, R.string.audio_context_menu_pause);
    assertTrue(player.isPaused());
    assertEquals("Paused", rowStatus(1));
    rowMenu(1, R.string.audio_context_menu_rewind);
    // Rewind seeks the paused track to position 0.
    assertEquals(0, player.getPosition());
    rowMenu(1, R.string.audio_context_menu_stop);
    assertTrue(player.isStopped());
    assertEquals("Stopped", rowStatus(1));
  }

  @Test
  public void transportButtonsPlayPauseStopAndMove() throws Exception {
    // next and prev step the player from index 0 to 1 and back; stop is a menu item rather than a
    // button.
    list.findViewById(R.id.next).performClick();
    services.settle();
    assertEquals(1, player.currentTrackIndex);
    list.findViewById(R.id.prev).performClick();
    services.settle();
    assertEquals(0, player.currentTrackIndex);
    list.findViewById(R.id.pause).performClick();
    services.settle();
    assertTrue(player.isPaused());
    list.findViewById(R.id.play).performClick();
    services.settle();
    assertTrue(player.isPlaying());
    assertTrue(shadowOf(list).clickMenuItem(R.id.stop));
    services.settle();
    assertTrue(player.isStopped());
  }

  @Test
  public void repeatAndShuffleFromTheMenuAndTheIndicators() throws Exception {
    // The menu items and indicators change the same playlist object the player holds; from
    // ALL_TRACKS, repeat indicator taps give OFF and then ONE_TRACK.
    Playlist playlist = player.getPlaylist();
    assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    list.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    list.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);

    // The shuffle indicator turns on SHUFFLE, and the menu's off item gives back SEQUENTIAL.
    list.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_off));
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
  }

  @Test
  public void rowMenuDownloadsDeletesAndPlaysFromTheCache() throws Exception {
    // Downloads run in the background, so await polls until the cache reports the file before the
    // row status is read.
    String uri = player.getPlaylist().getItem(2).uri;
    rowMenu(2, R.string.audio_context_menu_download);
    services.await(() -> cache.isCached(uri));
    services.settle();
    assertEquals("Downloaded", rowStatus(2));

    rowMenu(2, R.string.audio_context_menu_delete);
    services.await(() -> !cache.isCached(uri));
    // Delete also removes the file stored at the cache's path for that URI.
    assertFalse(new File(cache.getFilePath(uri)).exists());

    rowMenu(2, R.string.audio_context_menu_download_and_play);
    // Download and play waits for the download, then plays from the cache; after stop the row
    // reads Downloaded again because the file stays cached.
    services.await(() -> player.isPlayingFromCache() && player.currentTrackIndex == 2);
    services.settle();
    assertEquals("Playing", rowStatus(2));
    rowMenu(2, R.string.audio_context_menu_stop);
    assertEquals("Downloaded", rowStatus(2));
  }

  @Test
  public void shareFromTheRowAndTheMenu() throws Exception {
    // Row share sends ACTION_SEND text naming that row's episode; the menu's share names the
    // playing episode, made row 1 here so both match.
    rowMenu(1, R.string.audio_context_menu_share);
    Intent shared = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 2"));

    rowMenu(1, R.string.audio_context_menu_stream);
    assertTrue(shadowOf(list).clickMenuItem(R.id.share));
    shared = shadowOf(list).getNextStartedActivity();
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 2"));
  }

  @Test
  public void goToCurrentTrackOpensThePlayingEpisode() throws Exception {
    rowMenu(2, R.string.audio_context_menu_stream);
    // The opened intent carries the playing index, 2, as TRACK_INDEX.
    assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
    Intent opened = shadowOf(list).getNextStartedActivity();
    assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));
  }

  @Test
  public void preferencesOpenAndTheEpisodeHonoursThePlayMode() throws Exception {
    assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
    assertEquals(PodcastPreferences.class.getName(),
        shadowOf(list).getNextStartedActivity().getComponent().getClassName());

    // Writing DOWNLOAD into default preferences makes the episode's play button download first and
    // then play from the cache.
    android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(list).edit()
        .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    AndromoActivity episode = openEpisode(1);
    String uri = player.getPlaylist().getItem(1).uri;
    episode.findViewById(R.id.play).performClick();
    services.await(() -> player.isPlayingFromCache() && player.currentTrackIndex == 1);
    assertTrue(cache.isCached(uri));
  }

  @Test
  public void episodeScreenPlaysPausesSeeksAndResumesFromTheSavedPosition() throws Exception {
    // Index 2 of three tracks is shown as 3 of 3, counting from one.
    AndromoActivity episode = openEpisode(2);
    assertEquals("3 of 3", text(episode, R.id.track_text));
    episode.findViewById(R.id.play).performClick();
    services.settle();
    assertTrue(player.isPlaying());
    assertEquals(2, player.currentTrackIndex);

    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    // fromUser true makes the screen seek, and 1200 ms fits inside the 2000 ms every source
    // reports.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
    services.settle();
    assertTrue(player.getPosition() >= 1200);
    episode.findViewById(R.id.pause).performClick();
    services.settle();
    assertTrue(player.isPaused());
    // Pausing stores progress in the cache keyed by the track URI, at least the seek point.
    int saved = cache.getProgress(player.getCurrentItem().uri);
    assertTrue(saved >= 1200);
    assertEquals("Paused", text(episode, R.id.status_text));
    episode.findViewById(R.id.play).performClick();
    services.settle();
    assertEquals("Streaming", text(episode, R.id.status_text));
    episode.findViewById(R.id.pause).performClick();
    services.settle();
    // saved is read again after the second pause, so the resume check uses the latest stored
    // position.
    saved = cache.getProgress(player.getCurrentItem().uri);

    assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
    services.settle();
    assertTrue(player.isStopped());
    assertEquals("", text(episode, R.id.status_text)); // the screens show no word for Stopped
    // A new episode screen for the same track resumes at the saved position instead of 0.
    episode = openEpisode(2);
    episode.findViewById(R.id.play).performClick();
    services.settle();
    assertTrue(player.isPlaying());
    assertTrue(player.getPosition() >= saved);
  }

  @Test
  public void episodeScreenWithoutATrackFollowsOnlyItsOwnPlaylist() throws Exception {
    // Without TRACK_INDEX, the screen follows the player's current track, so streaming row 1 from
    // the list turns its title to Episode 2.
    AndromoActivity episode = openEpisode(new Intent(list, episodeScreen));
    episode.invalidateOptionsMenu();
    services.settle();
    rowMenu(1, R.string.audio_context_menu_stream);
    assertEquals("Episode 2", text(episode, R.id.title_text));

    // The player takes another playlist and plays it through a start intent, yet the screen keeps
    // showing Episode 2 because it follows only its own playlist.
    player.setPlaylist(new Playlist.PlaylistBuilder(podcast + "/other", "Other").expand(
        new String[] {"http://localhost:8224/audio/32244_1.wav"}, new String[] {"Other"},
        new String[] {"Another feed's"}, new String[] {"REMOTE_FILE"}).build());
    // PLAY with this TRACK_INDEX extra is the action the player handles, and settle delivers it.
    list.startService(new Intent("com.lanrera.juz.free.audio.action.PLAY", null, list,
        AudioService.class).putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", 0));
    services.settle();
    assertEquals("Other", player.getCurrentItem().title);
    assertEquals("Episode 2", text(episode, R.id.title_text));
  }

  @Test
  public void episodeTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
    AndromoActivity episode = openEpisode(0);
    episode.findViewById(R.id.play).performClick();
    services.settle();
    View time = episode.findViewById(R.id.time_current);
    // While playing, every half-second check finds the time visible; while paused, at least one of
    // four half-second steps must find it hidden, whatever the blink phase.
    for (int i = 0; i < 4; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals(View.VISIBLE, time.getVisibility());
    }
    episode.findViewById(R.id.pause).performClick();
    services.settle();
    assertTrue(player.isPaused());
    boolean hidden = false;
    for (int i = 0; i < 4; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      hidden |= time.getVisibility() != View.VISIBLE;
    }
    assertTrue(hidden);
  }

  @Test
  public void episodeScreenShowsDownloadProgressAndCancels() throws Exception {
    // Port 0 lets the system pick a free loopback port, and the URL is built from the port it
    // chose.
    slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The latch returned here is counted down only after the cancel below has been sent.
    CountDownLatch release = AudioCacheServiceTest.startSlowServer(slowServer);
    String slow = "http://localhost:" + slowServer.getAddress().getPort() + "/long.wav";
    Playlist playlist = new Playlist.PlaylistBuilder(podcast + "/slow", "Slow").expand(
        new String[] {slow}, new String[] {"Long"}, new String[] {"A long one"},
        new String[] {"REMOTE_FILE"}).build();
    publish.accept(playlist);
    AndromoActivity episode = openEpisode(0);

    assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
    ProgressBar bar = episode.findViewById(R.id.download_progress);
    services.await(() -> bar.getVisibility() == View.VISIBLE);
    assertEquals(16, bar.getProgress());
    assertEquals(64, bar.getMax());

    assertTrue(shadowOf(episode).clickMenuItem(R.id.cancel_download));
    // A single await pass delivers the cancel intent before the server is released.
    services.await(() -> true);
    release.countDown();
    // Once released, the download ends as CANCELLED: the bar is hidden and nothing is cached.
    services.await(() -> cache.getStatus(slow) == CacheItem.CacheStatus.CANCELLED);
    services.settle();
    assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
    assertFalse(cache.isCached(slow));
  }

  @Test
  public void episodeScreenSharesDownloadsAndDeletes() throws Exception {
    AndromoActivity episode = openEpisode(1);
    assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
    Intent shared = shadowOf(episode).getNextStartedActivity();
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 2"));

    String uri = player.getPlaylist().getItem(1).uri;
    assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
    services.await(() -> cache.isCached(uri));
    services.settle();
    // The menu is rebuilt after the download so that delete becomes visible once the file is
    // cached.
    episode.invalidateOptionsMenu();
    assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
    assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
    services.await(() -> !cache.isCached(uri));
  }
}
