/*
 * Preference screen built from the podcast_preferences XML that keeps each list preference's
 * summary showing its selected entry. It listens to the default shared preferences only between
 * onResume and onPause, registering and unregistering itself, and sets the play-mode summary
 * directly on resume so it is right before any change arrives.
 */
package com.lanrera.juz.free;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Fragment controller, manages and subscribes to preference changes
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  /**
   * Inflates the preferences XML into this fragment's screen.
   */
  @Override public final void onCreatePreferences(Bundle savedInstanceState, String rootKey){
    addPreferencesFromResource(R.xml.podcast_preferences);

    // The XML must hold a ListPreference with this key, because onResume calls into it directly.
    playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }
  @Override
  public void onPause(){
    super.onPause();
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null) {
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
  @Override
  public void onResume(){
    super.onResume();
    //show current play mode
    playModePreference.setSummary(playModePreference.getEntry().toString());
    //register change listener
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null) {
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    // A key with no preference on this screen gives null, which fails the instanceof test, so such
    // changes are ignored.
    Preference pref = findPreference(key);
    // Set the summary to reflect the new value.
    if (pref instanceof ListPreference) {
      pref.setSummary(((ListPreference) pref).getEntry());
    }
  }
}
