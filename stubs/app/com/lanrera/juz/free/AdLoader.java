package com.lanrera.juz.free;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad, and what it is asked
 * to open behind an interstitial it opens at once.
 */
public class AdLoader {

  /** The ad service would release the activity's ads here; with no ads there is nothing to do. */
  public static void onActivityStop(Activity activity) {
  }

  /** Would fill the layout with a banner; it stays empty. */
  public static void loadBanner(Activity activity, LinearLayout layout) {
  }

  /** Would let the next interstitial show again after the screen comes back. */
  public static void onActivityRestart(Activity activity) {
  }

  /** Would show an interstitial first; the action runs at once. */
  public static void showInterstitial(Activity activity, IntentLaunchAction action) {
    action.run();
  }
}
