package com.lanrera.juz.free;

/** The Podcast32247 list and episode screens. */
public class Podcast32247Test extends PodcastScreenTest {

  public Podcast32247Test() {
    super(Podcast32247.class, Podcast32247_Episode.class,
        Podcast32247_PlaylistManager::setCurrentPlaylist, "History Hour");
  }
}
