/*
 * Settings screen that hosts PodcastPreferencesFragment in its layout's content area under a
 * toolbar with an up button, and lets other code read the stored default play mode through a
 * static method.
 */
package com.lanrera.juz.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  /**
   * Reads DEFAULT_PLAY_MODE from the default shared preferences, falling back to STREAM when
   * unset; the stored string must be a PlayerType constant name, or valueOf throws
   * IllegalArgumentException.
   */
  public static PlayerType getPlayMode(final Context context) {
    PlayerType playMode = PlayerType.STREAM;
    final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (sPrefs != null) {
      playMode = PlayerType.valueOf(
          sPrefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
    }
    return playMode;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //Set main layout and back button in toolbar
    setContentView(R.layout.podcast_preferences_layout);
    // replace swaps out any fragment restored into the container after recreation instead of
    // stacking a second one on it.
    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
        new PodcastPreferencesFragment()).commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    //Handle back
    int id = item.getItemId();
    // The up arrow closes the screen; the event is still passed to super afterwards.
    if (id == android.R.id.home) {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override protected void onResume(){
    super.onResume();

  }

  @Override
  protected void onStart(){
    super.onStart();
  }

  @Override
  protected void onStop(){
    super.onStop();
    AdLoader.onActivityStop(this);
  }
}
