package com.lanrera.juz.free;

/** Callback receiving the track info for a single AudioItem.
 * Each call gets its own instance, so that it keeps its own reference to the AudioItem
 * it is getting track info for.
 * */
final class Podcast32248_FileInfoListener implements ShoutcastInfoCallback {

  final AudioItem item;

  final Podcast32248 podcast;

  Podcast32248_FileInfoListener(Podcast32248 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  /** {@inheritDoc} */
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {

    // Dialog 3 is dismissed first, and dialog 2 is shown only after every trackInfo field below
    // has been set.
    podcast.removeDialog(3);
    podcast.cleanupTrackInfo();

    podcast.trackInfoTitle = item.title;
    if (trackInfo != null) {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.rebuildTrackInfoDialog();
    podcast.showingTrackInfo = true;
    podcast.scrollTrackInfoToTop();
    podcast.showDialog(2);
  }
}
