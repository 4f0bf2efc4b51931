package com.lanrera.juz.free;

/** Gets the info a fetch found; ShoutcastInfo.empty() when it found none. */
public interface ShoutcastInfoCallback {
  void infoReceived(AudioItem item, ShoutcastInfo info);
}
