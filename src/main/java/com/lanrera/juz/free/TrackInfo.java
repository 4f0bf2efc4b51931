package com.lanrera.juz.free;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file. */
public class TrackInfo {
  public String artist;
  public String album;
  public String year;

  /** The tags of the file the retriever has open. */
  TrackInfo(MediaMetadataRetriever retriever) {
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }
}
