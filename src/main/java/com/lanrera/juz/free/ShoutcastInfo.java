package com.lanrera.juz.free;

/**
 * What a stream server says of a stream (its "7.html" status line: listeners, status, peak,
 * maximum, unique listeners, bitrate, song), or a file's title.
 */
public class ShoutcastInfo {

  private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

  public int currentListeners;
  public int status;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  private String songTitle = "";

  public static ShoutcastInfo empty() {
    return EMPTY;
  }

  /** Reads "current,status,peak,max,unique,bitrate,song"; empty() when it is not that. */
  static ShoutcastInfo parse(String statusLine) {
    String[] fields = statusLine.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return EMPTY;
    }
    try {
      ShoutcastInfo info = new ShoutcastInfo();
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.status = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
      info.songTitle = fields[6].trim();
      return info;
    } catch (NumberFormatException e) {
      return EMPTY;
    }
  }

  static ShoutcastInfo titled(String title) {
    if (title == null || title.isEmpty()) {
      return EMPTY;
    }
    ShoutcastInfo info = new ShoutcastInfo();
    info.songTitle = title;
    return info;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
