/*
 * Reads a bundled file's metadata on a background thread: doInBackground builds the tags and the
 * title, and onPostExecute hands both to the callback on the main thread. A file whose metadata
 * cannot be read gives an empty ShoutcastInfo.
 */
package com.lanrera.juz.free;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads the title and tags that a bundled file's metadata gives. */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, ShoutcastInfo>
    implements InfoFetchTask {

  private final ShoutcastInfoCallback callback;
  private TrackInfo tags;

  public AssetInfoTask(ShoutcastInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The offset and length are needed because the asset lies inside the app package, not in a
      // file of its own.
      retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
          files[0].getLength());
      // Written on the background thread and read in onPostExecute; it stays null when
      // setDataSource throws.
      tags = new TrackInfo(retriever);
      return ShoutcastInfo.titled(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
    } catch (RuntimeException e) {
      return ShoutcastInfo.empty();
    } finally {
      try {
        retriever.release();
        // The task closes the descriptor it is given, so the caller must not reuse it.
        files[0].close();
      } catch (Exception e) {
        // nothing more to free
      }
    }
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    // Tags go out before the title, and they may be null when reading failed.
    callback.onTrackInfoLoaded(tags);
    callback.infoReceived(null, info);
  }
}
