package com.lanrera.juz.free;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the podcasts' web host, which can't be had here: a small HTTP file server on
 * localhost:8224 serving the feeds and episode files in stubs/host/files. The track arrays name
 * the feeds on it. Run alone with: java stubs/host/com/lanrera/juz/free/PodcastHost.java
 */
public class PodcastHost {

  public static final int PORT = 8224;
  private static HttpServer server;

  public static void main(String[] args) throws IOException {
    start(new File(args.length > 0 ? args[0] : "stubs/host/files"));
    System.out.println("Serving on http://localhost:" + PORT + "/");
  }

  /** Starts the server once; one that already serves the port is taken as this one. */
  public static synchronized void start(File root) throws IOException {
    if (server != null) {
      return;
    }
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
    } catch (BindException e) {
      return;
    }
    server.createContext("/", exchange -> {
      File file = new File(root, exchange.getRequestURI().getPath());
      if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      String name = file.getName();
      exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml")
          ? "application/rss+xml" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
      exchange.sendResponseHeaders(200, file.length());
      try (OutputStream out = exchange.getResponseBody()) {
        Files.copy(file.toPath(), out);
      }
    });
    server.start();
  }
}
