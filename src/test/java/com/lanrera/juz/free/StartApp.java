/*
 * Shares one Services object across every activity it starts, so later activities find the player
 * and cache that earlier ones created. It sets up the host, storage and player before any activity
 * exists, and settles after each launch before reading the screen.
 */
package com.lanrera.juz.free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric, with the podcast host's stand-in serving: each launcher activity of the manifest, or the one named by
 * -Dactivity=Name, on a device with storage whose media player plays every source for two
 * seconds. Prints the texts on its screen and writes target/Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    PodcastHost.start(new java.io.File("stubs/host/files"));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    Services services = new Services();
    List<String> names = new ArrayList<>();
    String named = System.getProperty("activity");
    if (named != null && !named.isEmpty()) {
      // A name without a dot is taken as a class in the app's own package.
      names.add(named.contains(".") ? named : "com.lanrera.juz.free." + named);
    } else {
      // Launcher activities are found by resolving a MAIN intent with the LAUNCHER category,
      // limited to the app's own package.
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
          .queryIntentActivities(launcher, 0)) {
        names.add(info.activityInfo.name);
      }
    }
    for (String name : names) {
      Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class))
          .setup().get();
      // Settling before drawing lets services bind and the feed load, so the picture shows a
      // filled list.
      services.settle();
      View root = activity.getWindow().getDecorView();
      System.out.println("== " + name);
      printTexts(root);
      // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes the drawn
      // pixels real.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // The file name is the part after the last dot, so a.b.Main gives target/Main.png; the
      // target directory must already exist or the stream fails to open.
      String file = "target/" + name.substring(name.lastIndexOf('.') + 1) + ".png";
      try (FileOutputStream out = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("picture: " + file);
    }
  }

  private static void printTexts(View view) {
    // A hidden view's whole subtree is skipped, empty texts are not printed, and children are
    // walked depth-first in order.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
