package com.lanrera.juz.free;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Store links of this build, which is for Google Play: neither Amazon nor an alternate store. */
public class MarketLinks {

  public static boolean isAmazon() {
    return false;
  }

  public static boolean isAlternateStore() {
    return false;
  }

  /** The app id of a "details?id=..." sub-link, or "" when it names none. */
  public static String resolveAmazonAppId(String subLinkPath) {
    int start = subLinkPath.indexOf("id=");
    if (start < 0) {
      return "";
    }
    int end = subLinkPath.indexOf('&', start);
    return subLinkPath.substring(start + 3, end < 0 ? subLinkPath.length() : end);
  }

  /** No alternate store is configured, so there is no link. */
  public static String resolveAlternateLink(Context context, String subLinkPath) {
    return null;
  }

  /** Opens primaryUri, or fallbackUri when nothing can open the first. */
  public static void openLink(Context context, String primaryUri, String fallbackUri) {
    try {
      view(context, primaryUri);
    } catch (ActivityNotFoundException e) {
      view(context, fallbackUri);
    }
  }

  private static void view(Context context, String uri) {
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
