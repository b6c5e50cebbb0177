/*
 * Base for the app's screens: onCreate builds a ThemeManager and registers the activity for
 * changes to the default shared preferences, setContentView wires up an optional toolbar, and the
 * options menu gets generated icons plus a settings entry. A screen-dim wake lock follows the
 * "wakeLock" preference, which defaults to true: it is taken in onResume and released in onPause
 * and onDestroy. onPostCreate replays the preferences with a null key, so the wake lock and the
 * theme are applied once at startup. onDestroy unregisters the listener and closes the
 * ThemeManager, so it relies on onCreate having run.
 */
package com.syravio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;

import com.syravio.util.ThemeManager;
import com.syravio.util.Themeable;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

public abstract class BaseActivity extends AppCompatActivity implements Themeable, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code passed to startActivityForResult when the settings screen is opened.
     */
    public static final int ACTION_PREFERENCES = 0;

    /**
     * Assigned only together with acquiring the lock and set back to null after each release, so
     * null means this activity holds no lock.
     */
    private PowerManager.WakeLock wl;
    private ThemeManager themeManager;

    /**
     * Registered with this activity as listener in onCreate and unregistered in onDestroy.
     */
    protected SharedPreferences preferences;

    /**
     * Stays null when the layout has no view with R.id.toolbar.
     */
    protected Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeManager = new ThemeManager(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Checked on every setContentView call, so layouts without a toolbar still work and keep
        // the default action bar.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            mToolbar.setLogo(R.mipmap.ic_launcher);
            mToolbar.setLogoDescription(R.string.app_name);
            mToolbar.setTitle(R.string.app_name);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.option_fight);
        // The icon is built only when the item exists and has none yet, so an icon given in the
        // menu resource is kept and later menu preparations reuse the built one.
        if (item != null && item.getIcon() == null) {
            Drawable icon = MaterialDrawableBuilder.with(this) // provide a context
                    .setIcon(MaterialDrawableBuilder.IconValue.SWORD) // provide an icon
                    .setColor(Color.WHITE) // set the icon color
                    .setToActionbarSize() // set the icon size
                    .build(); // Finally call build
            item.setIcon(icon);
        }

        item = menu.findItem(R.id.option_add_player);
        if (item != null && item.getIcon() == null) {
            Drawable icon = MaterialDrawableBuilder.with(this) // provide a context
                    .setIcon(MaterialDrawableBuilder.IconValue.ACCOUNT_PLUS) // provide an icon
                    .setColor(Color.WHITE) // set the icon color
                    .setToActionbarSize() // set the icon size
                    .build(); // Finally call build
            item.setIcon(icon);
        }

        item = menu.findItem(R.id.option_remove_player);
        if (item != null && item.getIcon() == null) {
            Drawable icon = MaterialDrawableBuilder.with(this) // provide a context
                    .setIcon(MaterialDrawableBuilder.IconValue.ACCOUNT_MINUS) // provide an icon
                    .setColor(Color.WHITE) // set the icon color
                    .setToActionbarSize() // set the icon size
                    .build(); // Finally call build
            item.setIcon(icon);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == R.id.settings) {
            // The result comes back to onActivityResult with ACTION_PREFERENCES as the request
            // code.
            startActivityForResult(new Intent(this, MyPreferenceActivity.class), ACTION_PREFERENCES);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, as sent from onPostCreate, re-checks every preference; a missing "wakeLock"
        // value counts as true.
        if (key == null || "wakeLock".equals(key)) {
            if (sharedPreferences.getBoolean("wakeLock", true)) {
                if (wl == null) {
                    // A lock is created and acquired only when none exists yet; an existing lock
                    // is left as it is.
                    wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK,
                            "SyraVio");
                    if (!wl.isHeld()) {
                        wl.acquire();
                    }
                }
            } else {
                // Nulled after release, so the next enable or onResume creates a new lock.
                if (wl != null) {
                    wl.release();
                    wl = null;
                }
            }
        }
        if (key == null || "theme".equals(key)) {
            applyTheme();
        }
    }

    /**
     * Uses the configuration orientation when it is defined; otherwise, at ROTATION_0, it compares
     * the display size: 720x1280 gives PORTRAIT, 1280x720 gives LANDSCAPE, and equal sides give
     * SQUARE.
     */
    public int getScreenOrientation() {
        Configuration config = getResources().getConfiguration();
        int rotation = config.orientation;

        if (rotation == Configuration.ORIENTATION_UNDEFINED) {
            Display display = getWindowManager().getDefaultDisplay();

            int orientation = display.getOrientation();
            if (orientation == Surface.ROTATION_0) {
                if (display.getWidth() == display.getHeight()) {
                    rotation = Configuration.ORIENTATION_SQUARE;
                } else {
                    if (display.getWidth() < display.getHeight()) {
                        rotation = Configuration.ORIENTATION_PORTRAIT;
                    } else {
                        rotation = Configuration.ORIENTATION_LANDSCAPE;
                    }
                }
            } else {
                rotation = orientation;
            }
        }

        return rotation;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and the subclass's setup, so applyTheme finds the views it needs.
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(this), null);
    }

    @Override
    protected void onResume() {
        // Reads the preference directly to retake the lock that onPause dropped.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wakeLock", true)) {
            if (wl == null) {
                wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK,
                        "SyraVio");
            }
            if (!wl.isHeld()) {
                wl.acquire();
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Released while the screen is left, so the phone may dim; onResume takes it again.
        if (wl != null) {
            wl.release();
            wl = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (wl != null) {
            wl.release();
            wl = null;
        }
        // Unregistering here keeps preference changes from reaching a destroyed activity.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        themeManager.close();
        super.onDestroy();
    }

    /**
     * Called from onSharedPreferenceChanged when the "theme" key changes or on the null-key replay
     * in onPostCreate.
     */
    @Override
    public abstract boolean applyTheme();
}
