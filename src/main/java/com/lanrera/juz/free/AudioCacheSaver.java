/*
 * Saves the records an intent carries as the JSON text of one cache file, overwriting it, and
 * answers with a broadcast carrying the same file name.
 */
package com.lanrera.juz.free;

import android.app.IntentService;
import android.content.Intent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONException;

/** Writes the records it is given to a cache file in the app's files folder, then says SAVED. */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
    // The map arrives through its Parcel form, that is, as the JSON text that toJson() produced.
    AudioCacheMap map = intent.getParcelableExtra("com.lanrera.juz.free.extra.AUDIO_CACHE");
    // The reply starts out as SAVED and is switched to ERROR only when the write fails, so each
    // intent gives exactly one broadcast.
    Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.lanrera.juz.free.extra.FILENAME", fileName)
        .setAction("com.lanrera.juz.free.AudioCacheSaver.broadcast.SAVED");
    try {
      // The whole file is replaced rather than appended to, so the map must hold every record the
      // file should keep.
      Files.write(new File(getFilesDir(), fileName).toPath(),
          map.toJson().getBytes(StandardCharsets.UTF_8));
    } catch (IOException | JSONException e) {
      e.printStackTrace();
      reply.setAction("com.lanrera.juz.free.AudioCacheSaver.broadcast.ERROR");
    }
    sendBroadcast(reply);
  }
}
