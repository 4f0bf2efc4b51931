package com.lanrera.juz.free;

/** The Podcast32245 list and episode screens. */
public class Podcast32245Test extends PodcastScreenTest {

  public Podcast32245Test() {
    super(Podcast32245.class, Podcast32245_Episode.class,
        Podcast32245_PlaylistManager::setCurrentPlaylist, "Evening Stories");
  }
}
