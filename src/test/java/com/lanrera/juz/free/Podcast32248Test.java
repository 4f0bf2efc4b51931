package com.lanrera.juz.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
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
public class Podcast32248Test {

  private Services services;
  private Podcast32248 list;
  private AudioService player;
  private AudioCacheService cache;
  private HttpServer slowServer;

  @Before
  public void launch() throws Exception {
    services = Podcast32244Test.device();
    Podcast32248_PlaylistManager.setCurrentPlaylist(null);
    list = Robolectric.buildActivity(Podcast32248.class).setup().get();
    services.settle();
    player = services.get(AudioService.class);
    cache = services.get(AudioCacheService.class);
  }

  @After
  public void stopSlowServer() {
    if (slowServer != null) {
      slowServer.stop(0);
    }
  }

  private View row(int index) {
    RecyclerView rows = list.findViewById(R.id.recycler);
    return rows.getLayoutManager().findViewByPosition(index);
  }

  private void rowMenu(int index, int title) throws Exception {
    list.onContextItemSelected(Podcast32244Test.contextItem(list, row(index), title));
    services.settle();
  }

  private Podcast32248_Episode openEpisode(Intent intent) throws Exception {
    Podcast32248_Episode episode =
        Robolectric.buildActivity(Podcast32248_Episode.class, intent).setup().get();
    services.settle();
    return episode;
  }

  @Test
  public void listShowsTheEpisodesAndPlaysTheFirst() {
    RecyclerView rows = list.findViewById(R.id.recycler);
    assertEquals(3, rows.getAdapter().getItemCount());
    assertEquals("Episode 3", ((TextView) row(0).findViewById(R.id.row_title)).getText());
    assertEquals("Nov 30, 2026", ((TextView) row(1).findViewById(R.id.row_date)).getText());
    assertTrue(player.isPlaying());
    assertEquals(0, player.currentTrackIndex);
    assertEquals("Music Box", list.getSupportActionBar().getTitle());
  }

  @Test
  public void refreshExpandsTheFeedAgainAndSavesIt() throws Exception {
    new File(list.getFilesDir(), "Podcast32248_playlist.json").delete();
    assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
    services.settle();
    assertTrue(new File(list.getFilesDir(), "Podcast32248_playlist.json").exists());
    assertEquals(PlaylistStatus.SAVED, Podcast32248_PlaylistManager.readStatus(list));
    assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void tappingARowOpensItsEpisode() throws Exception {
    row(1).performClick();
    Intent opened = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast32248_Episode.class.getName(), opened.getComponent().getClassName());
    assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    Podcast32248_Episode episode = openEpisode(opened);
    assertEquals("Episode 2", Podcast32244Test.text(episode, R.id.title_text));
    assertEquals("Music Box, episode 2.", Podcast32244Test.text(episode, R.id.description_text));
  }

  @Test
  public void rowMenuPlaysPausesRewindsAndStops() throws Exception {
    rowMenu(1, R.string.audio_context_menu_stream);
    assertTrue(player.isPlaying());
    assertEquals(1, player.currentTrackIndex);
    rowMenu(1, R.string.audio_context_menu_pause);
    assertTrue(player.isPaused());
    rowMenu(1, R.string.audio_context_menu_rewind);
    assertEquals(0, player.getPosition());
    rowMenu(1, R.string.audio_context_menu_stop);
    assertTrue(player.isStopped());
  }

  @Test
  public void transportButtonsPlayPauseStopAndMove() throws Exception {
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
    Playlist playlist = player.getPlaylist();
    assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    list.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    list.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);

    list.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_off));
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
  }

  @Test
  public void rowMenuDownloadsDeletesAndPlaysFromTheCache() throws Exception {
    String uri = player.getPlaylist().getItem(2).uri;
    rowMenu(2, R.string.audio_context_menu_download);
    services.await(() -> cache.isCached(uri));
    services.settle();
    assertEquals("Downloaded", ((TextView) row(2).findViewById(R.id.row_status)).getText());

    rowMenu(2, R.string.audio_context_menu_delete);
    services.await(() -> !cache.isCached(uri));
    assertFalse(new File(cache.getFilePath(uri)).exists());

    rowMenu(2, R.string.audio_context_menu_download_and_play);
    services.await(() -> player.isPlayingFromCache() && player.currentTrackIndex == 2);
  }

  @Test
  public void shareFromTheRowAndTheMenu() throws Exception {
    rowMenu(1, R.string.audio_context_menu_share);
    Intent shared = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 2"));

    assertTrue(shadowOf(list).clickMenuItem(R.id.share));
    shared = shadowOf(list).getNextStartedActivity();
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 3"));
  }

  @Test
  public void goToCurrentTrackOpensThePlayingEpisode() throws Exception {
    rowMenu(2, R.string.audio_context_menu_stream);
    assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
    Intent opened = shadowOf(list).getNextStartedActivity();
    assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));
  }

  @Test
  public void preferencesOpenAndTheEpisodeHonoursThePlayMode() throws Exception {
    assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
    assertEquals(PodcastPreferences.class.getName(),
        shadowOf(list).getNextStartedActivity().getComponent().getClassName());

    android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(list).edit()
        .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    Podcast32248_Episode episode = openEpisode(new Intent(list, Podcast32248_Episode.class)
        .putExtra("TRACK_INDEX", 1));
    String uri = player.getPlaylist().getItem(1).uri;
    episode.findViewById(R.id.play).performClick();
    services.await(() -> player.isPlayingFromCache() && player.currentTrackIndex == 1);
    assertTrue(cache.isCached(uri));
  }

  @Test
  public void episodeScreenPlaysPausesSeeksAndResumesFromTheSavedPosition() throws Exception {
    Podcast32248_Episode episode = openEpisode(new Intent(list, Podcast32248_Episode.class)
        .putExtra("TRACK_INDEX", 2));
    assertEquals("3 of 3", Podcast32244Test.text(episode, R.id.track_text));
    episode.findViewById(R.id.play).performClick();
    services.settle();
    assertTrue(player.isPlaying());
    assertEquals(2, player.currentTrackIndex);

    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
    services.settle();
    assertTrue(player.getPosition() >= 1200);
    episode.findViewById(R.id.pause).performClick();
    services.settle();
    assertTrue(player.isPaused());
    int saved = cache.getProgress(player.getCurrentItem().uri);
    assertTrue(saved >= 1200);

    assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
    services.settle();
    assertTrue(player.isStopped());
    episode = openEpisode(new Intent(list, Podcast32248_Episode.class).putExtra("TRACK_INDEX", 2));
    episode.findViewById(R.id.play).performClick();
    services.settle();
    assertTrue(player.isPlaying());
    assertTrue(player.getPosition() >= saved);
  }

  @Test
  public void episodeScreenShowsDownloadProgressAndCancels() throws Exception {
    slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    CountDownLatch release = AudioCacheServiceTest.startSlowServer(slowServer);
    String slow = "http://localhost:" + slowServer.getAddress().getPort() + "/long.wav";
    Playlist playlist = new Playlist.PlaylistBuilder("Podcast32248/slow", "Slow").expand(
        new String[] {slow}, new String[] {"Long"}, new String[] {"A long one"},
        new String[] {"REMOTE_FILE"}).build();
    Podcast32248_PlaylistManager.setCurrentPlaylist(playlist);
    Podcast32248_Episode episode = openEpisode(new Intent(list, Podcast32248_Episode.class)
        .putExtra("TRACK_INDEX", 0));

    assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
    ProgressBar bar = episode.findViewById(R.id.download_progress);
    services.await(() -> bar.getVisibility() == View.VISIBLE);
    assertEquals(16, bar.getProgress());
    assertEquals(64, bar.getMax());

    assertTrue(shadowOf(episode).clickMenuItem(R.id.cancel_download));
    services.await(() -> true);
    release.countDown();
    services.await(() -> cache.getStatus(slow) == CacheItem.CacheStatus.CANCELLED);
    services.settle();
    assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
    assertFalse(cache.isCached(slow));
  }

  @Test
  public void episodeScreenSharesDownloadsAndDeletes() throws Exception {
    Podcast32248_Episode episode = openEpisode(new Intent(list, Podcast32248_Episode.class)
        .putExtra("TRACK_INDEX", 1));
    assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
    Intent shared = shadowOf(episode).getNextStartedActivity();
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 2"));

    String uri = player.getPlaylist().getItem(1).uri;
    assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
    services.await(() -> cache.isCached(uri));
    services.settle();
    episode.invalidateOptionsMenu();
    assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
    assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
    services.await(() -> !cache.isCached(uri));
  }

  @Test
  public void episodeTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
    Podcast32248_Episode episode = openEpisode(new Intent(list, Podcast32248_Episode.class)
        .putExtra("TRACK_INDEX", 0));
    episode.findViewById(R.id.play).performClick();
    services.settle();
    View time = episode.findViewById(R.id.time_current);
    for (int i = 0; i < 4; i++) {
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
      assertEquals(View.VISIBLE, time.getVisibility());
    }
    episode.findViewById(R.id.pause).performClick();
    services.settle();
    assertTrue(player.isPaused());
    boolean hidden = false;
    for (int i = 0; i < 4; i++) {
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
      hidden |= time.getVisibility() != View.VISIBLE;
    }
    assertTrue(hidden);
  }
}
