package com.lanrera.juz.free;

import android.app.IntentService;
import android.content.Intent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONException;

/**
 * Reads a cache file from the app's files folder and broadcasts its records as LOADED; a file that
 * does not exist yet gives empty records, one that cannot be read ERROR.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
    Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.lanrera.juz.free.extra.FILENAME", fileName);
    try {
      File file = new File(getFilesDir(), fileName);
      AudioCacheMap map = !file.exists() ? new AudioCacheMap() : AudioCacheMap.fromJson(
          new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      reply.setAction("com.lanrera.juz.free.AudioCacheLoader.broadcast.LOADED")
          .putExtra("com.lanrera.juz.free.extra.AUDIO_CACHE", map);
    } catch (IOException | JSONException | IllegalArgumentException e) {
      e.printStackTrace();
      reply.setAction("com.lanrera.juz.free.AudioCacheLoader.broadcast.ERROR");
    }
    sendBroadcast(reply);
  }
}
