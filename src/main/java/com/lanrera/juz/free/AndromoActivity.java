package com.lanrera.juz.free;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import java.util.Arrays;

/**
 * Base of the podcast screens: sets the screen's layout through the setContentView() hook, makes
 * the toolbar the action bar with Up where a parent is reachable, and hands the screen its toolbar
 * colours and the moment to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether a screen has a parent to go up to. */
  public static class ActivityHelper {
    /** The parent array names the top-level screens; any other screen goes up to its caller. */
    public boolean isReachable(Activity activity, String style) {
      return !Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray())
          .contains(activity.getClass().getName());
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (isToolbarEnabled() && toolbar != null) {
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      boolean up = isParentReachable();
      actionBar.setDisplayHomeAsUpEnabled(up);
      actionBar.setHomeButtonEnabled(up);
    }
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  /** Once the screen has set up its views, it gets the toolbar's colours. */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (isToolbarEnabled() && getSupportActionBar() != null) {
      onToolbarSwatchReady(getResources().getColor(R.color.colorPrimary),
          getResources().getColor(android.R.color.white));
    }
  }

  /** Sets the screen's layout; called from onCreate before anything is looked up. */
  protected void setContentView() {
  }

  protected String getActivityTypeForAnalytics() {
    return "";
  }

  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isParentReachable() {
    return false;
  }

  /** Class names of the top-level screens. */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  /** The toolbar's background and title colours, -1 for none. */
  protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
  }

  /** Called once the screen is shown: the time to load its ads. */
  public void onDelayedAdLoad() {
  }

  public void setToolbarTitle(int titleId) {
    setToolbarTitle(getString(titleId));
  }

  public void setToolbarTitle(CharSequence title) {
    setTitle(title);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(title);
    }
  }

  /** Ends the screen's menu set-up; the menu is shown when showMenu is true. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
    return super.onCreateOptionsMenu(menu) || showMenu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
