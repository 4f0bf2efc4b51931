/*
 * Runnable that removes dialog 3, resets the podcast's track-info fields to the item's title and
 * description with artist, album, year and shoutcast blank, then rebuilds the dialog, marks it
 * showing and opens dialog 2.
 */
package com.lanrera.juz.free;

final class Podcast32248_BasicTrackInfo implements Runnable {

  final AudioItem item;

  final Podcast32248 podcast;

  Podcast32248_BasicTrackInfo(Podcast32248 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    podcast.cleanupTrackInfo();
    podcast.scrollTrackInfoToTop();

    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;

    podcast.rebuildTrackInfoDialog();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
