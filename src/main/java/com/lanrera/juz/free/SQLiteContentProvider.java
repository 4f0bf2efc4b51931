package com.lanrera.juz.free;

import android.content.ContentProvider;

/**
 * An abstract ContentProvider based upon SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

  /**
   * Per-thread flag, so each calling thread tracks its own transaction state.
   */
  private final ThreadLocal<Boolean> isInTransaction = new ThreadLocal<Boolean>();

}
