/*
 * Builds the settings screen from the preferences XML resource and fills two list preferences at
 * run time. The theme list comes from the themes a ThemeManager reports, and the multi-select
 * edition list comes from every MunchkinConfiguration.Edition constant. A click on the donate
 * entry opens a web page, and every other click goes to the default preference handling. The
 * ThemeManager is created in onCreate and closed in onDestroy.
 */
package com.syravio;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.syravio.data.MunchkinConfiguration;
import com.syravio.preference.ListPreferenceMultiSelect;
import com.syravio.util.ThemeManager;
import com.syravio.util.Util;

import java.util.LinkedList;
import java.util.List;

public class MyPreferenceActivity extends PreferenceActivity {

    /**
     * These keys name stored preferences, and the ones looked up here must match keys in the
     * preferences XML. Otherwise findPreference returns null and the calls on the cast result
     * fail.
     */
    public static final String KEY_PROFILE_PICTURE = "profilePicture";
    public static final String KEY_DICE = "rollDice";
    public static final String KEY_SHAKE_DICE = "shakeRollDice";
    public static final String KEY_SOUND_EFFECTS = "soundEffects";
    public static final String KEY_LEFT_HANDED = "lefthanded";
    public static final String KEY_THEME = "theme";
    public static final String KEY_MAX_LEVEL = "levelMaximum";
    public static final String KEY_EDITIONS = "editions";
    public static final String KEY_GEAR_COUNTER = "gearCounter";
    public static final String KEY_CLASS_RACE = "classRace";
    public static final String KEY_TOOLTIPS = "tooltips";
    public static final String KEY_WAKE_LOCK = "wakeLock";
    public static final String KEY_DONATE = "donate";
    public static final String KEY_DISCLAIMER = "disclaimer";

    private ThemeManager themeManager;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the hardware volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        addPreferencesFromResource(R.xml.preferences);

        ListPreference prefTheme = (ListPreference) findPreference(KEY_THEME);
        this.themeManager = new ThemeManager(this);
        List<String> themesValues = themeManager.getThemes();
        List<String> themeNames = new LinkedList<String>();

        // Display names are derived from the stored values: underscores become spaces and the
        // result goes through Util.capitalize. A value such as dark_blue is therefore shown as
        // whatever capitalize makes of "dark blue", while dark_blue itself is what gets saved.
        for (String s : themesValues) {
            themeNames.add(Util.capitalize(s.replace("_", " ")));
        }
        // Entries and entry values are parallel arrays built in the same order, so index i of one
        // belongs to index i of the other.
        prefTheme.setEntries(themeNames.toArray(new String[0]));
        prefTheme.setEntryValues(themesValues.toArray(new String[0]));

        ListPreferenceMultiSelect prefEditions = (ListPreferenceMultiSelect) findPreference(KEY_EDITIONS);

        List<String> editionValues = new LinkedList<String>();
        List<String> editionNames = new LinkedList<String>();

        // The edition title is what the user sees, but the enum constant name is what gets stored,
        // so saved selections depend on the constant names.
        for (MunchkinConfiguration.Edition edition : MunchkinConfiguration.Edition.values()) {
            editionNames.add(edition.getTitle());
            editionValues.add(edition.name());
        }

        prefEditions.setEntries(editionNames.toArray(new String[0]));
        prefEditions.setEntryValues(editionValues.toArray(new String[0]));

    }

    @Override
    protected void onDestroy() {
        // Releases the manager that onCreate opened before the activity is torn down.
        this.themeManager.close();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = false;
        // Setting handled to true marks the click as consumed, so the default handling is skipped
        // for this entry.
        if (preference.getKey().equals(KEY_DONATE)) {
            handled = true;
            Uri uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=maker%40mail%2eexample&lc=EN&item_name=Developer&item_number=SyraVio&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donate_SM%2egif%3aNonHosted");
            // ACTION_VIEW on an https URI hands the page to whichever browser the system picks.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return handled;
    }
}
