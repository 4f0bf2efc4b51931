/*
 * Reads the title and tags of a track in the background, from a local path or from an address, and
 * passes both to the callback on the main thread; a source that cannot be read gives an empty
 * ShoutcastInfo.
 */
package com.lanrera.juz.free;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.util.HashMap;

/** Reads the title and tags that a track's metadata gives, from its file or its address. */
public class CacheInfoTask extends AsyncTask<String, Void, ShoutcastInfo>
    implements InfoFetchTask {

  private final ShoutcastInfoCallback callback;
  private TrackInfo tags;

  public CacheInfoTask(ShoutcastInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... sources) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The prefix test sends both http and https addresses through the network call, which takes
      // a map of request headers, empty here.
      if (sources[0].startsWith("http")) {
        retriever.setDataSource(sources[0], new HashMap<String, String>());
      } else {
        retriever.setDataSource(sources[0]);
      }
      // Set on the background thread and read in onPostExecute; it stays null when the source
      // cannot be opened.
      tags = new TrackInfo(retriever);
      return ShoutcastInfo.titled(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
    } catch (RuntimeException e) {
      // A failure to read the source gives an empty result rather than an error.
      return ShoutcastInfo.empty();
    } finally {
      try {
        retriever.release();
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
