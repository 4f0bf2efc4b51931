package com.lanrera.juz.free;

/** How a remote episode is played: streamed, or downloaded into the cache and played from there. */
public enum PlayerType {
  STREAM,
  DOWNLOAD
}
