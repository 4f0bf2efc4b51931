package com.lanrera.juz.free;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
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
}
