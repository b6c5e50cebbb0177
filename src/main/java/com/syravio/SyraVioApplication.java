/*
 * Process-wide application object that exposes itself through a static instance and owns the
 * MunchkinConfiguration and the current GameInfo. Activities read and replace the GameInfo through
 * getGameInfo and setGameInfo, and persist it as JSON under LAST_GAMEINFO with saveGameInfo,
 * restoreGameInfo and hasSavedGameInfo. A launch counter in the default shared preferences decides
 * whether tooltips appear. getFont and applyFont rely on onCreate having stored the instance
 * first.
 */
package com.syravio;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.rallerio.guilib.util.Debug;
import com.syravio.data.GameInfo;
import com.syravio.data.MunchkinConfiguration;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class SyraVioApplication extends Application {


    public static final String AD_MOBS_ID = "ADMOB_ID_PLACEHOLDER";

    public static final int MAXIMUM_GEAR = 99;
    public static final int MINIMUM_GEAR = -99;
    public static final int MINIMUM_LEVEL = 1;

    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static SyraVioApplication instance = null;
    /**
     * Loaded lazily by getFont, then shared by every caller.
     */
    private static Typeface font;

    private MunchkinConfiguration configuration;

    private GameInfo gameInfo;
    public Set<String> confirmedDevices = new HashSet<String>();

    public static final File SD_DIR = new File(Environment.getExternalStorageDirectory(), "munchlife");
    public static final String TAG = "SyraVio";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Debug.setDebugTag(TAG);

        configuration = new MunchkinConfiguration(this);

        gameInfo = new GameInfo(1);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Counts process starts: the first start stores 1, the second stores 2, and so on.
        // isTooltipsVisible reads this value.
        int counter = prefs.getInt("appCounter", 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appCounter", ++counter);
        editor.apply();
    }

    public static SyraVioApplication getInstance() {
        return instance;
    }

    public static void applyFont(View... views) {
        for (View v : views) {
            // Views of other types, and null entries, are skipped because instanceof is false for
            // them.
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(getFont());
            }
        }
    }

    public static Typeface getFont() {
        if (SyraVioApplication.font == null) {
            SyraVioApplication.font = Typeface.createFromAsset(instance.getBaseContext().getAssets(), "fonts/windlass.ttf");
        }
        return SyraVioApplication.font;
    }

    public boolean isTooltipsVisible() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // onCreate has already incremented the counter, so the check passes only on the first and
        // second starts, where the counter is 1 and 2. The third start stores 3, which fails. It
        // also requires that the tooltips preference is not switched off.
        return prefs.getInt("appCounter", 0) < 3 && prefs.getBoolean("tooltips", true);
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    public boolean hasSavedGameInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.contains("LAST_GAMEINFO");
    }

    public void saveGameInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("LAST_GAMEINFO", getGameInfo().toJson());
        // commit writes synchronously, so the saved game is on disk when this method returns,
        // unlike the apply used for the counter.
        ed.commit();
    }


    public void restoreGameInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a saved entry, the current GameInfo stays as it is.
        if (prefs.contains("LAST_GAMEINFO")) {
            gameInfo = GameInfo.fromJson(prefs.getString("LAST_GAMEINFO", null));
        }
    }

    public MunchkinConfiguration getConfiguration() {
        return configuration;
    }

}
