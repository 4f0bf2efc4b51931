package com.lanrera.juz.free;

import android.content.Context;

/** The cache record of one episode: its file, status, and saved play position. */
public class CacheItem {

  public enum CacheStatus {
    NONE(R.string.cache_status_none),
    READY(R.string.cache_status_ready),
    QUEUED(R.string.cache_status_queued),
    DOWNLOADING(R.string.cache_status_downloading),
    DOWNLOADED(R.string.cache_status_downloaded),
    CANCELLED(R.string.cache_status_cancelled),
    ERROR(R.string.cache_status_error),
    PLAYING(R.string.cache_status_playing),
    STREAMING(R.string.cache_status_streaming),
    PAUSED(R.string.cache_status_paused),
    STOPPED(R.string.cache_status_stopped);

    private final int label;

    CacheStatus(int label) {
      this.label = label;
    }

    public String getLabel(Context context) {
      return context.getString(label);
    }
  }

  public CacheStatus status = CacheStatus.NONE;
  public boolean downloaded;
  /** Play position in milliseconds, -1 when none is saved. */
  public int progress = -1;
  public String filePath = "";

  public static CacheItem empty() {
    return new CacheItem();
  }
}
