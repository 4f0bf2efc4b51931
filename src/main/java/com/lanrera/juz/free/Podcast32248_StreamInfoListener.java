package com.lanrera.juz.free;

/** Listener for the track info download of a single AudioItem.
 * Each download gets its own instance, so that it keeps its own reference to the AudioItem.
 */
final class Podcast32248_StreamInfoListener implements ShoutcastInfoCallback {

  /** The AudioItem to play */
  final AudioItem item;

  /** Enclosing Podcast32248 instance */
  final Podcast32248 podcast;

  /**
   * Each instance is bound to one item, so info arriving for an older download still reaches the
   * podcast with the item it was started for.
   */
  Podcast32248_StreamInfoListener(Podcast32248 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item    = item;
  }

  /** {@inheritDoc} */
  @Override
  public final void infoReceived(AudioItem audioItem, ShoutcastInfo info) {
    // Forwards this item together with the received info to the enclosing podcast; nothing is
    // stored here.
    podcast.showTrackInfo(item, info);
  }

  /** {@inheritDoc} */
  @Override
  public final void onSourceError(String source, final int statusCode) {
    //keep the source only for these two status codes
    if (statusCode == -3 || statusCode == -1 ) {
      // Any other status code leaves the previously stored lastBadUrl untouched rather than clearing
      // it.
      this.podcast.lastBadUrl = source;
    }
  }
}
