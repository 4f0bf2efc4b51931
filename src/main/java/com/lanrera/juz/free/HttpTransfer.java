package com.lanrera.juz.free;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** The HTTP calls of the app: feeds and episode downloads. */
public class HttpTransfer {

  /**
   * Opens a GET connection and checks its response code. Returns null when the URL is not HTTP.
   *
   * @throws IOException on a network error or a response other than 2xx
   */
  public static HttpURLConnection openConnection(String url, String acceptHeader,
      Map<String, String> headers, int connectTimeoutMillis, int readTimeoutMillis)
      throws IOException {
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      return null;
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(connectTimeoutMillis);
    connection.setReadTimeout(readTimeoutMillis);
    if (acceptHeader != null) {
      connection.setRequestProperty("Accept", acceptHeader);
    }
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
    }
    int code = connection.getResponseCode();
    if (code < 200 || code > 299) {
      connection.disconnect();
      throw new IOException("HTTP " + code + " for " + url);
    }
    return connection;
  }

  /** Told of a transfer's size and progress. */
  public interface TransferListener {
    /** Bytes done so far; returning true stops the transfer. */
    boolean publishProgress(long currentProgress);

    void addTotalBytes(long baseSize);
  }

  /** Whether the response's content type (without parameters) is one of the given types. */
  public static boolean hasUnacceptableContentType(HttpURLConnection connection,
      Collection<String> unacceptableMimeTypes) {
    String type = connection.getContentType();
    if (type == null) {
      return false;
    }
    type = type.split(";")[0].trim();
    for (String unacceptable : unacceptableMimeTypes) {
      if (unacceptable.equalsIgnoreCase(type)) {
        return true;
      }
    }
    return false;
  }

  /** Writes the response body to the file; a stopped transfer deletes what it wrote. */
  public static void downloadToFile(HttpURLConnection connection, File file,
      TransferListener listener) throws IOException {
    long length = connection.getContentLengthLong();
    if (length > 0) {
      listener.addTotalBytes(length);
    }
    boolean stopped = false;
    try (InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[8192];
      long done = 0;
      for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
        done += n;
        stopped = listener.publishProgress(done);
      }
    } finally {
      connection.disconnect();
    }
    if (stopped) {
      file.delete();
    }
  }
}
