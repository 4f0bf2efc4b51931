package com.lanrera.juz.free;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick every half second on the main thread, between start() and stop(). */
public class Blinker {

  private static final int INTERVAL_MILLIS = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable loop;

  public Blinker(final Runnable tick) {
    loop = new Runnable() {
      @Override
      public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    };
  }

  public void start() {
    stop();
    handler.postDelayed(loop, INTERVAL_MILLIS);
  }

  public void stop() {
    handler.removeCallbacks(loop);
  }
}
