/*
 * Runs every shared list and episode screen test for this podcast, giving its two screen classes,
 * its playlist manager's setter and its action bar title. It adds one case of its own, where a
 * device file plays while the cache service cannot be bound.
 */
package com.lanrera.juz.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import org.junit.Test;

/** The Podcast32244 list and episode screens. */
public class Podcast32244Test extends PodcastScreenTest {

  public Podcast32244Test() {
    super(Podcast32244.class, Podcast32244_Episode.class,
        Podcast32244_PlaylistManager::setCurrentPlaylist, "Daily Talks");
  }

  @Test
  public void episodeScreenPlaysALocalFileBeforeTheCacheConnects() throws Exception {
    // Publishing a one-track LOCAL_FILE playlist before the episode screen opens makes that file
    // the one the screen plays.
    Podcast32244_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
        "Podcast32244/local", "Local").expand(new String[] {"/sdcard/Music/local.wav"},
        new String[] {"Local"}, new String[] {"On the device"}, new String[] {"LOCAL_FILE"})
        .build());
    // From here on, binding to the cache service fails, so playback must go ahead without it.
    shadowOf(list.getApplication()).declareComponentUnbindable(
        new ComponentName(list, AudioCacheService.class));
    AndromoActivity episode = openEpisode(0);
    episode.findViewById(R.id.play).performClick();
    // settle delivers the start intent that the click sends to the player.
    services.settle();
    assertTrue(player.isPlaying());
    assertEquals("/sdcard/Music/local.wav", player.getCurrentItem().uri);
  }
}
