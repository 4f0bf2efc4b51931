package com.lanrera.juz.free;

/** Gets what a track-info fetch found; each listener takes the results it needs. */
public interface ShoutcastInfoCallback {

  /** A stream's info, or ShoutcastInfo.empty() when none was found. */
  default void infoReceived(AudioItem item, ShoutcastInfo info) {
  }

  /** A file's tags; null when it has none. */
  default void onTrackInfoLoaded(TrackInfo trackInfo) {
  }

  /** The source that failed: -1 when it could not be read, -3 when it gave no stream info. */
  default void onSourceError(String source, int code) {
  }
}
