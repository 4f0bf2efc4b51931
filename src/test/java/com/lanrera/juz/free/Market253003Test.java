/*
 * Checks which link Market253003.runIntent opens: openedBy registers one store activity per given
 * link, runs runIntent, and returns the data of the activity it started.
 */
package com.lanrera.juz.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market253003Test {

  private final Application app = RuntimeEnvironment.getApplication();

  private String openedBy(String... handledSchemes) {
    // With activity checking on, starting an intent that no registered activity resolves fails, so
    // only the links passed in can be opened.
    shadowOf(app).checkActivities(true);
    for (String uri : handledSchemes) {
      ResolveInfo info = new ResolveInfo();
      info.activityInfo = new android.content.pm.ActivityInfo();
      info.activityInfo.packageName = "store";
      info.activityInfo.name = "store.View";
      shadowOf(app.getPackageManager())
          .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }
    new Market253003().runIntent(app);
    return shadowOf(app).getNextStartedActivity().getDataString();
  }

  @Test
  public void opensStoreLink() {
    String market = "market://details?id=com.lanrera.juz.free";
    assertEquals(market, openedBy(market));
  }

  @Test
  public void fallsBackToWebLinkWhenNoStoreApp() {
    // Only the web link resolves here, so this expects runIntent to open it when the store link
    // cannot be opened.
    String web = "http://play.google.com/store/apps/details?id=com.lanrera.juz.free";
    assertEquals(web, openedBy(web));
  }
}
