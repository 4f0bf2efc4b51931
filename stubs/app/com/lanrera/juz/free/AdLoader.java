package com.lanrera.juz.free;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad, and what it is asked
 * to open behind an interstitial it opens at once.
 */
public class AdLoader {

  /** The ad service would release the activity's ads here; with no ads there is nothing to do. */
  public static void onActivityStop(Activity activity) {
  }
}
