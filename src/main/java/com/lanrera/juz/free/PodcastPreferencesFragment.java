package com.lanrera.juz.free;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Fragment controller, manages and subscribes to preference changes
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  /**
   * Must run after super.onCreate. Only a screen different from the current one replaces it, and
   * message 1 is posted at most once while one is still pending.
   */
  @Override public final void a(){
    if (this.a_4 == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    final PreferenceScreen screen = this.a_4.a(d_3, b());
    final PreferenceManager manager = this.a_4;
    boolean result = false;
    if (screen != manager.c) {
      if (manager.c != null) {
        manager.c.l();
      }
      manager.c = screen;
      result = true;
    }
    if (result && screen != null) {
        b = true;
      if (c && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // Looked up after the screen is set, since the key must exist in it. It must be a
    // ListPreference, or the cast throws; onResume uses it without a null check.
    playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
  }
  @Override
  public void onPause(){
    // Pairs with the registration in onResume, so changes are only listened for while visible.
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
    playModePreference.a((CharSequence)playModePreference.f().toString());
    //register change listener
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null) {
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    // Keys not in this screen give null, which fails instanceof and is ignored.
    Preference pref = a(key);
    // Set the summary to reflect the new value.
    if (pref instanceof ListPreference) {
      pref.a(((ListPreference) pref).f());
    }
  }
}
