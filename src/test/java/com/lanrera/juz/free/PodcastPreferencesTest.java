/*
 * Opens the podcast preferences screen and changes the play mode through its list preference. It
 * then checks that the stored mode, the summary shown and the up button all respond.
 */
package com.lanrera.juz.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

  @Test
  public void choosingPlayModeChangesModeAndSummaryAndUpCloses() {
    PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
    PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
        screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    // This key is the one PodcastScreenTest writes to default preferences to pick downloads, and
    // getPlayMode reads it.
    ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    // With nothing stored, the mode reads as STREAM and the summary shows its label.
    assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(screen));
    assertEquals("Stream", playMode.getSummary().toString());

    // Values are PlayerType names; setting one changes both the mode read back and the summary.
    playMode.setValue(PlayerType.DOWNLOAD.name());

    assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
    assertEquals("Download and play", playMode.getSummary().toString());
    // The home item is the up arrow, and choosing it finishes the screen.
    shadowOf(screen).clickMenuItem(android.R.id.home);
    assertTrue(screen.isFinishing());
  }
}
