package com.lanrera.juz.free;

/** The Podcast32244 list and episode screens. */
public class Podcast32244Test extends PodcastScreenTest {

  public Podcast32244Test() {
    super(Podcast32244.class, Podcast32244_Episode.class,
        Podcast32244_PlaylistManager::setCurrentPlaylist, "Daily Talks");
  }
}
