/*
 * Fetches the status page of a live stream's server on a background thread and hands the parsed
 * info to a callback on the main thread. A failure is recorded in failedSource and failure during
 * the background step. It is reported in onPostExecute before the info is delivered.
 */
package com.lanrera.juz.free;

import android.net.Uri;
import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** Asks a live stream's server for its status page ("/7.html") and reads it. */
public class DownloadHandler extends AsyncTask<String, Void, ShoutcastInfo>
    implements InfoFetchTask {

  private final ShoutcastInfoCallback callback;
  private String failedSource;
  private int failure;

  public DownloadHandler(ShoutcastInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... streams) {
    Uri stream = Uri.parse(streams[0]);
    // The stream's path and query are dropped: only its scheme and authority are kept, with
    // /7.html put after them.
    String page = stream.getScheme() + "://" + stream.getAuthority() + "/7.html";
    try {
      HttpURLConnection connection = HttpTransfer.openConnection(page, "text/html", null,
          30000, 60000);
      // A stream that is not HTTP gives null here and ends with empty info without setting
      // failedSource, so no error is reported for it.
      if (connection == null) {
        return ShoutcastInfo.empty();
      }
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
          body.write(buffer, 0, n);
        }
        ShoutcastInfo info = ShoutcastInfo.parse(body.toString("UTF-8"));
        if (info == ShoutcastInfo.empty()) {
          failedSource = streams[0];
          failure = -3;
        }
        return info;
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      // Reached on a connection error, a non-2xx response or a failed read.
      failedSource = streams[0];
      failure = -1;
      return ShoutcastInfo.empty();
    }
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    // Any error is reported before the info, and infoReceived is called in every case with a null
    // first argument.
    if (failedSource != null) {
      callback.onSourceError(failedSource, failure);
    }
    callback.infoReceived(null, info);
  }
}
