/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched,
 * with the podcast as context.
 */
package com.lanrera.juz.free;

import android.widget.Toast;

final class Podcast32248_TrackInfoError implements Runnable {
  final Podcast32248 podcast;

  Podcast32248_TrackInfoError(Podcast32248 podcast) {
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
