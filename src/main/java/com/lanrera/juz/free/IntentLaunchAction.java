package com.lanrera.juz.free;

import android.app.Activity;
import android.content.Intent;

/** Opens a screen once whatever stands before it (an interstitial) is done. */
public class IntentLaunchAction implements Runnable {

  private final Activity activity;
  private final Intent intent;

  public IntentLaunchAction(Activity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run() {
    activity.startActivity(intent);
  }
}
