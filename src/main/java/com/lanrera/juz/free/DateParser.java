package com.lanrera.juz.free;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates that feeds and the track arrays give: RFC 822, ISO 8601, or a plain year. */
public class DateParser {

  private static final String[] FORMATS = {
      "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss Z",
      "EEE, dd MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd", "yyyy"};

  /** Returns null when the text is empty or in none of the known forms. */
  public static Date parse(String text) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    for (String format : FORMATS) {
      try {
        // Lenient, so a date whose weekday does not match its day, as feeds often give, is read.
        return new SimpleDateFormat(format, Locale.US).parse(text.trim());
      } catch (ParseException e) {
        // try the next form
      }
    }
    return null;
  }
}
