/*
 * Reads an audio item, folder and ringtone type from the intent, finds the item's file and makes
 * it the default sound of that type, then answers with one broadcast. The answer stays ERROR
 * unless the file exists and the system call succeeds.
 */
package com.lanrera.juz.free;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import java.io.File;

/**
 * Makes a downloaded track the ringtone, notification or alarm sound (RINGTONE_TYPE), then says
 * RINGTONE_SET, or ERROR when the track has no file here.
 */
public class SetRingtoneService extends IntentService {

  private static final String PREFIX = "com.lanrera.juz.free.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // A non-empty folder is joined with the item's uri. Otherwise the uri is used as a path by
    // itself.
    File file = item == null ? null
        : folder != null && !folder.isEmpty() ? new File(folder, item.uri) : new File(item.uri);
    // The reply begins as ERROR, so a missing item, a missing file or a failed call all send it
    // unchanged.
    Intent reply = new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT);
    if (file != null && file.exists()) {
      try {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
        reply.setAction(PREFIX + "RINGTONE_SET");
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
    sendBroadcast(reply);
  }
}
