package com.lanrera.juz.free;

/** The Podcast32248 list and episode screens. */
public class Podcast32248Test extends PodcastScreenTest {

  public Podcast32248Test() {
    super(Podcast32248.class, Podcast32248_Episode.class,
        Podcast32248_PlaylistManager::setCurrentPlaylist, "Music Box");
  }
}
