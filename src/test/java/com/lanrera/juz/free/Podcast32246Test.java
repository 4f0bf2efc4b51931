package com.lanrera.juz.free;

/** The Podcast32246 list and episode screens. */
public class Podcast32246Test extends PodcastScreenTest {

  public Podcast32246Test() {
    super(Podcast32246.class, Podcast32246_Episode.class,
        Podcast32246_PlaylistManager::setCurrentPlaylist, "Science Notes");
  }
}
