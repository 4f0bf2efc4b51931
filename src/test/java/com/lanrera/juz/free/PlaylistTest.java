/*
 * Checks the Playlist model under Robolectric. It covers building a playlist from parallel arrays
 * of files, titles, descriptions and type names, where a feed entry expands into its episodes. It
 * also covers stepping with next and previous under each repeat and shuffle mode, and reading
 * dates with DateParser. Only the first test fetches a feed, so it starts the local podcast host
 * first; the others build remote-file playlists with tracks and never touch the network.
 */
package com.lanrera.juz.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * Builds a playlist of count remote tracks whose file, title and description are all the same
   * URI, numbered from 1, so index i holds the file ending _(i+1); count 3 gives indexes 0 to 2.
   */
  static Playlist tracks(int count) {
    String[] files = new String[count];
    String[] types = new String[count];
    for (int i = 0; i < count; i++) {
      files[i] = "http://localhost:8224/audio/32244_" + (i + 1) + ".wav";
      types[i] = "REMOTE_FILE";
    }
    // expand takes parallel arrays in the order files, titles, descriptions, type names, one entry
    // per index, as the next test shows.
    return new Playlist.PlaylistBuilder("id", "title").expand(files, files, files, types).build();
  }

  @Test
  public void feedItemsBecomeTracksBesidePlainEntries() throws Exception {
    // The feed is fetched over HTTP while expand runs, so the host must be serving first; start
    // returns at once when it already is.
    PodcastHost.start(new File("stubs/host/files"));
    Playlist playlist = new Playlist.PlaylistBuilder("id", "Daily Talks").expand(
        new String[] {"http://localhost:8224/Podcast32244.xml", "asset.mp3"},
        new String[] {"Feed", "Bundled"}, new String[] {"", "A bundled file"},
        new String[] {"FEED", "ASSET"}).build();

    // Two entries give four items: the feed's three episodes come first, then the bundled asset at
    // index 3.
    assertEquals(4, playlist.size());
    AudioItem first = playlist.getItem(0);
    // Item 0 carries the feed's first episode over whole: its URI, title, description, publication
    // date, artist and album.
    assertEquals("http://localhost:8224/audio/32244_3.wav", first.uri);
    assertEquals("Episode 3", first.title);
    assertEquals("Daily Talks, episode 3.", first.description);
    assertEquals("Mon, 07 Dec 2026 08:00:00 +0000", first.pubDate);
    assertEquals(2, first.duration);
    assertEquals("Daily Talks team", first.artist);
    assertEquals("Daily Talks", first.album);
    assertEquals(AudioItem.TrackType.REMOTE_FILE, first.type);
    assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(3).type);
    assertEquals("asset.mp3", playlist.getItem(3).uri);
    // The podcast's own type and file resource arrays are reported as expandable too.
    assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
        R.array.Podcast32244_track_types, R.array.Podcast32244_track_files));
  }

  @Test
  public void nextAndPreviousFollowTheRepeatMode() {
    Playlist playlist = tracks(3);
    // A new playlist has no current item until an index is set.
    assertNull(playlist.getCurrentItem());
    playlist.setCurrentIndex(2);
    // With repeat off, an automatic advance from the last track fails and leaves the index where
    // it was.
    assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(2, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK replays the same index on an automatic advance, but a manual next still fails at
    // the end.
    assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(2, playlist.getCurrentIndex());
    assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // ALL_TRACKS wraps both ways: next from 2 goes to 0, then previous from 0 goes back to 2 and
    // then to 1.
    assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.previous());
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(playlist.previous());
    assertEquals(1, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.OFF;
    playlist.setCurrentIndex(0);
    // With repeat off, previous from the first track fails, and an index outside 0 to 2, such as
    // 7, leaves no current track, read back as -1.
    assertFalse(playlist.previous());
    playlist.setCurrentIndex(7);
    assertEquals(-1, playlist.getCurrentIndex());
  }

  @Test
  public void shuffleVisitsEveryTrackOnceBeforeRepeating() {
    // With 8 tracks starting at 3, each automatic advance in shuffle mode must reach an unvisited
    // index until next returns false, by which point all 8 are covered.
    Playlist playlist = tracks(8);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.setCurrentIndex(3);
    Set<Integer> visited = new HashSet<>();
    visited.add(3);
    while (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
      assertTrue(visited.add(playlist.getCurrentIndex()));
    }
    assertEquals(8, visited.size());

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // Once ALL_TRACKS is on, shuffle goes on past the end; over 24 manual steps, three passes of
    // 8, the index never stays the same twice in a row.
    for (int i = 0; i < 24; i++) {
      int last = playlist.getCurrentIndex();
      assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
      assertTrue(last != playlist.getCurrentIndex());
    }
  }

  @Test
  public void datesOfFeedsAndYearsAreRead() {
    // Feed dates use the RFC 822 form with a zone offset and are compared as milliseconds since
    // the epoch.
    assertEquals(1796630400000L, DateParser.parse("Mon, 07 Dec 2026 08:00:00 +0000").getTime());
    assertEquals(1744270200000L, DateParser.parse("Tue, 10 Apr 2025 07:30:00 +0000").getTime());
    // A bare year parses as well, and getYear counts from 1900; text that is not a date, and the
    // empty string, both give null.
    assertEquals(2026 - 1900, DateParser.parse("2026").getYear());
    assertNull(DateParser.parse("soon"));
    assertNull(DateParser.parse(""));
  }
}
