package com.lanrera.juz.free;

/** A running fetch of a track's info, which the screen may cancel. */
public interface InfoFetchTask {
  boolean cancel(boolean mayInterruptIfRunning);
}
