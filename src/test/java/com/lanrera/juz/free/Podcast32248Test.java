package com.lanrera.juz.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;

/** The Podcast32248 list and episode screens. */
public class Podcast32248Test extends PodcastScreenTest {

  public Podcast32248Test() {
    super(Podcast32248.class, Podcast32248_Episode.class,
        Podcast32248_PlaylistManager::setCurrentPlaylist, "Music Box");
  }

  @Test
  public void episodeTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
    AndromoActivity episode = openEpisode(0);
    episode.findViewById(R.id.play).performClick();
    services.settle();
    View time = episode.findViewById(R.id.time_current);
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
}
