package com.syravio.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.rallerio.guilib.util.DirectoryFileFilter;
import com.rallerio.guilib.util.FileFileFilter;
import com.syravio.R;
import com.syravio.SyraVioApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the themes: the built-in one and each folder under SyraVioApplication.SD_DIR. A theme
 * folder holds one image per ThemeItem, named after the item, such as "BgSplash.jpg"; an item
 * without an image falls back to its bundled drawable.
 */
public class ThemeManager {

    /**
     * The value of the "theme" preference for the bundled images.
     */
    public static final String DEFAULT_THEME = "default";

    public enum ThemeItem {
        BgSplash(R.drawable.bg_splash), BgSplashLandscape(R.drawable.bg_splash_land),
        BgMale(R.drawable.bg_male), BgMaleLandscape(R.drawable.bg_male_land),
        BgFemale(R.drawable.bg_female), BgFemaleLandscape(R.drawable.bg_female_land),
        BgMonster(R.drawable.bg_monster);

        private final int defaultResourceId;

        ThemeItem(int defaultResourceId) {
            this.defaultResourceId = defaultResourceId;
        }

        public int getDefaultResourceId() {
            return defaultResourceId;
        }
    }

    private Context context;

    public ThemeManager(Context context) {
        this.context = context;
    }

    /**
     * The built-in theme first, then the theme folders in name order.
     */
    public List<String> getThemes() {
        List<String> themes = new ArrayList<String>();
        themes.add(DEFAULT_THEME);
        File[] folders = SyraVioApplication.SD_DIR.listFiles(new DirectoryFileFilter());
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                themes.add(folder.getName());
            }
        }
        return themes;
    }

    /**
     * Releases the context; the manager is not used after this.
     */
    public void close() {
        context = null;
    }

    /**
     * Returns the path of the current theme's image for the item, or null for the built-in theme
     * and for a theme that has no image for it.
     */
    public static String getThemePath(ThemeItem item) {
        String theme = PreferenceManager.getDefaultSharedPreferences(SyraVioApplication.getInstance())
                .getString("theme", DEFAULT_THEME);
        if (DEFAULT_THEME.equals(theme)) {
            return null;
        }
        File[] files = new File(SyraVioApplication.SD_DIR, theme).listFiles(new FileFileFilter());
        if (files == null) {
            return null;
        }
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if ((dot < 0 ? name : name.substring(0, dot)).equalsIgnoreCase(item.name())) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }
}
