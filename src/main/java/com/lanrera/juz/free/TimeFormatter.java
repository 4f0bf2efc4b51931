package com.lanrera.juz.free;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/** Times and byte counts as the screens show them. */
public class TimeFormatter {

  /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
  public static String formatTime(int millis) {
    return formatDuration(Math.max(millis, 0) / 1000);
  }

  /** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
  public static String formatDuration(int seconds) {
    int hours = seconds / 3600;
    int minutes = seconds / 60 % 60;
    return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
        : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
  }

  /** The format filled with the two sizes, e.g. "1.2 MB of 3.4 MB". */
  public static String formatProgress(Context context, long done, long total, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, done),
        Formatter.formatShortFileSize(context, total));
  }

  public static String formatProgress(Context context, long done, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, done));
  }

  /** Bytes in whole kilobytes, so that a progress bar's ints hold them. */
  public static int formatSize(long bytes) {
    return (int) (bytes / 1024);
  }
}
