/*
 * Opens MyPreferenceActivity from another screen's settings menu item and checks that each change
 * reaches that screen, which stays alive in the same Robolectric run. tap() finds a preference row
 * by its key and clicks it as a user would. Dialogs it opens are then answered through
 * ShadowAlertDialog, and the main looper is idled so that posted updates land before the checks.
 * The tests cover theme folders on the storage directory, the editions multi-select, the maximum
 * level, the check boxes, and the disclaimer and donate rows. The PhoneSounds shadow replaces
 * SoundPool so a test can ask whether a sound was played.
 */
package com.syravio;

import static com.syravio.Host.idle;
import static com.syravio.Host.newGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.syravio.data.MunchkinConfiguration;
import com.syravio.fragment.PlayerFragment;
import com.syravio.preference.ListPreferenceMultiSelect;
import com.syravio.util.ThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a player does on the settings screen, opened from the settings menu item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSounds.class)
public class SettingsTest {

    private static MyPreferenceActivity settings(Activity from) {
        // The menu item asks for the settings screen by intent; Host.next starts that intent's
        // activity after checking its class.
        shadowOf(from).clickMenuItem(R.id.settings);
        return Host.next(from, MyPreferenceActivity.class);
    }

    /**
     * Taps the row of the preference with that key.
     */
    @SuppressWarnings("deprecation")
    private static void tap(MyPreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        // The root adapter lists the screen's rows in display order, so a matching index is also
        // the list position that performItemClick expects.
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(null, i, 0);
                // Idling lets the click's listeners and any UI updates they post run before the
                // caller checks the result.
                idle();
                return;
            }
        }
        // An unknown key fails the test instead of silently tapping nothing.
        throw new AssertionError("No preference " + key);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void everyKeyHasItsPreference() throws Exception {
        MyPreferenceActivity settings = settings(Robolectric.buildActivity(SyraVioActivity.class).setup().get());
        // Each public field whose name starts with KEY_ is read as a static String and must name a
        // preference on the screen; a key without its preference fails with the field's name as
        // the message.
        for (Field field : MyPreferenceActivity.class.getFields()) {
            if (field.getName().startsWith("KEY_")) {
                assertNotNull(field.getName(), settings.findPreference((String) field.get(null)));
            }
        }
        assertTrue(settings.findPreference("theme") instanceof ListPreference);
        assertTrue(settings.findPreference("editions") instanceof ListPreferenceMultiSelect);
        assertTrue(settings.findPreference("rollDice") instanceof CheckBoxPreference);
    }

    /**
     * Picks the item at that index in the latest list dialog, such as the one a list preference
     * opens.
     */
    private static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(item);
        idle();
    }

    private static void image(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 blank PNG is enough, since the image only has to decode; the file named
            // BgMale.jpg gets these same PNG bytes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Waits until Glide has loaded the image: it decodes on its own threads.
     */
    private static boolean loaded(ImageView view) throws Exception {
        // Polls at most 50 times, sleeping 100 ms and advancing the main looper by 100 ms each
        // round, which comes to about five seconds in all.
        for (int i = 0; i < 50; i++) {
            Drawable shown = view.getDrawable();
            if (shown instanceof TransitionDrawable) {
                // Glide fades from the old image to the new one.
                shown = ((TransitionDrawable) shown).getDrawable(1);
            }
            // Only Glide's bitmap drawable counts, so the resource drawable shown before loading
            // does not end the wait.
            if (shown instanceof GlideBitmapDrawable) {
                return true;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    @Test
    public void themeFoldersGiveTheirImages() throws Exception {
        File forest = new File(SyraVioApplication.SD_DIR, "dark_forest");
        // The dark_forest folder may already exist, so an existing directory is accepted.
        assertTrue(forest.mkdirs() || forest.isDirectory());
        // The plain folder gets no images, so choosing it later leaves every theme item without a
        // file.
        assertTrue(new File(SyraVioApplication.SD_DIR, "plain").mkdirs());
        File splash = new File(forest, "BgSplash.png");
        image(splash);
        // dark_forest gets a splash and a male background but no female one.
        image(new File(forest, "BgMale.jpg"));
        SyraVioActivity main = Robolectric.buildActivity(SyraVioActivity.class).setup().visible().get();
        ImageView wallpaper = main.findViewById(R.id.wallpaper);
        // Before any theme is picked, both images come from the app's drawable resources.
        assertEquals(R.drawable.bg_splash, shadowOf(wallpaper.getDrawable()).getCreatedFromResId());
        GameActivity game = newGame(2);
        ImageView background = game.getPlayerFragment().getView().findViewById(R.id.iv_player);
        assertEquals(R.drawable.bg_male, shadowOf(background.getDrawable()).getCreatedFromResId());

        MyPreferenceActivity settings = settings(game);
        tap(settings, "theme");
        // The theme list offers Default and then one entry per folder, with the folder name
        // written as words: dark_forest is shown as "Dark forest".
        assertEquals("[Default, Dark forest, Plain]", Arrays.toString(((ListPreference) settings.findPreference("theme")).getEntries()));
        // Index 1 is Dark forest.
        choose(1);
        assertEquals(splash.getAbsolutePath(), ThemeManager.getThemePath(ThemeManager.ThemeItem.BgSplash));
        // An item with no file in the chosen folder has no path, so the resource stays in use for
        // it.
        assertNull(ThemeManager.getThemePath(ThemeManager.ThemeItem.BgFemale));
        // Both screens that are already open switch to the new image without being restarted.
        assertTrue(loaded(wallpaper));
        assertTrue(loaded(background));

        tap(settings, "theme");
        // Index 2 is Plain, which holds no files, so the splash falls back to its resource.
        choose(2);
        assertNull(ThemeManager.getThemePath(ThemeManager.ThemeItem.BgSplash));
        idle();
        assertEquals(R.drawable.bg_splash, shadowOf(wallpaper.getDrawable()).getCreatedFromResId());
    }

    private static String[] listed(View page, int menuItem) {
        // Clicking the menu view opens a list dialog. Each entry's text is read, and then the
        // dialog is dismissed so the next call's latest dialog is its own.
        page.findViewById(menuItem).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getItemAtPosition(i).toString();
        }
        dialog.dismiss();
        return items;
    }

    @Test
    public void editionsChangeTheClassesAndRaces() {
        GameActivity game = newGame(2);
        View page = game.getPlayerFragment().getView();
        // With no edition changed, the class menu lists the base classes after the super munchkin
        // and no-class entries.
        assertEquals("[Super munchkin, No class, Warrior, Wizard, Cleric, Thief]", Arrays.toString(listed(page, R.id.menu_class)));
        MyPreferenceActivity settings = settings(game);
        tap(settings, "editions");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // The dialog has one row per edition, and only the first is checked at the start.
        assertEquals(MunchkinConfiguration.Edition.values().length, list.getCount());
        assertEquals("Munchkin 2", list.getItemAtPosition(1).toString());
        assertTrue(list.isItemChecked(0));
        // Checking the second edition keeps the first one checked; the positive button then stores
        // both.
        shadowOf(list).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String stored = PreferenceManager.getDefaultSharedPreferences(game).getString("editions", null);
        // The stored string parses back to edition names, which are written without the space that
        // the dialog shows, as in Munchkin2 for "Munchkin 2".
        assertEquals("[Munchkin, Munchkin2]", Arrays.toString(ListPreferenceMultiSelect.parseStoredValue(stored)));
        // The open game's page offers the added class without being reopened, because the menu is
        // built again when it is opened.
        assertEquals("[Super munchkin, No class, Warrior, Wizard, Cleric, Thief, Barbarian]", Arrays.toString(listed(page, R.id.menu_class)));
        assertEquals("[Half-blood, Human, Elf, Dwarf, Halfling, Orc]", Arrays.toString(listed(page, R.id.menu_race)));

        // Nothing chosen is the base game; an edition stored by another version is skipped.
        tap(settings, "editions");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking both checked rows unchecks them, leaving no edition chosen.
        shadowOf(dialog.getListView()).performItemClick(0);
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[Half-blood, Human, Elf, Dwarf, Halfling]", Arrays.toString(listed(page, R.id.menu_race)));
        // The preference is written directly, bypassing the settings screen; the player page reads
        // it when the race list opens again.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putString("editions", "Munchkin3,Gone").commit();
        // Only Munchkin3 is recognised, and the list becomes Half-blood, Human and Gnome, so the
        // unknown name adds nothing and does not stop parsing.
        assertEquals("[Half-blood, Human, Gnome]", Arrays.toString(listed(page, R.id.menu_race)));
    }

    private static void levelMaximum(MyPreferenceActivity settings, String value) {
        // Tapping the row opens the edit-text dialog; the value is typed into its field and
        // confirmed with the positive button.
        tap(settings, "levelMaximum");
        ((EditTextPreference) settings.findPreference("levelMaximum")).getEditText().setText(value);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void levelMaximumMovesTheVictory() {
        GameActivity game = newGame(2);
        levelMaximum(settings(game), "12");
        View up = game.getPlayerFragment().getView().findViewById(R.id.lvl_counter).findViewById(R.id.counter_btn_right);
        up.performLongClick();
        up.performLongClick();
        // Two long clicks reach level 11, one short of the new maximum of 12, and no victory
        // screen is asked for yet.
        assertEquals(11, game.getPlayerFragment().getPlayerInfo().getLevel());
        assertNull(shadowOf(game).getNextStartedActivity());
        // One more plain click reaches 12, which asks for the victory screen.
        up.performClick();
        assertEquals(VictoryActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        levelMaximum(settings(game), "abc");
        // A value that is not a number gives a maximum of 10, not the 12 stored before.
        assertEquals(10, game.getPlayerFragment().getMaximumLevel());
    }

    @Test
    public void checkBoxesTakeEffectOnTheOpenGame() {
        // The accelerometer is added before the game screen starts, so that screen finds it when
        // it sets up shake rolling.
        Sensor accelerometer = Host.addAccelerometer();
        // The static flag is cleared so the tip popup appears in this test whatever ran before it.
        ReflectionHelpers.setStaticField(PlayerFragment.class, "tipsShown", false);
        ActivityController<GameActivity> controller = Host.startGame(2);
        GameActivity game = controller.get();
        // Advancing the main looper by six seconds lets the delayed tip show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        View page = game.getPlayerFragment().getView();
        MyPreferenceActivity settings = settings(game);
        int[] hidden = {R.id.iv_dice, R.id.gear_counter, R.id.tv_playerrace, R.id.iv_profile};
        String[] keys = {"rollDice", "gearCounter", "classRace", "profilePicture"};
        // Each of the four check boxes starts on and, when tapped off, hides its matching view on
        // the open game at once: rollDice hides the dice, and so on.
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], View.VISIBLE, game.findViewById(hidden[i]).getVisibility());
            tap(settings, keys[i]);
            assertEquals(keys[i], View.GONE, game.findViewById(hidden[i]).getVisibility());
        }
        tap(settings, "tooltips");
        // Turning tooltips off closes the tip that is already showing.
        assertFalse(tip.isShowing());

        tap(settings, "soundEffects");
        tap(settings, "shakeRollDice");
        game.findViewById(R.id.iv_dice).performClick();
        Host.shake(accelerometer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With sound effects and shake rolling both off, tapping the dice and shaking the phone
        // play no shake sound and run no vibration.
        assertFalse(PhoneSounds.played(R.raw.shake_dice));
        assertEquals(0, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The screen stays lit while the game is shown, and may dim while it is left.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Turning the wake lock setting off releases the lock while the game is still shown.
        tap(settings, "wakeLock");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Tapping rollDice a second time turns it back on, and the dice reappear.
        tap(settings, "rollDice");
        assertEquals(View.VISIBLE, game.findViewById(R.id.iv_dice).getVisibility());
    }

    @Test
    public void disclaimerAndDonate() {
        SyraVioActivity main = Robolectric.buildActivity(SyraVioActivity.class).setup().get();
        MyPreferenceActivity settings = settings(main);
        // The disclaimer check box toggles the main screen's disclaimer views while that screen is
        // still alive behind the settings.
        tap(settings, "disclaimer");
        assertEquals(View.GONE, main.findViewById(R.id.txt_disclaimer).getVisibility());
        tap(settings, "disclaimer");
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_disclaimer_msg).getVisibility());
        tap(settings, "donate");
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Donate opens a web page through a VIEW intent.
        assertTrue(page.getDataString().startsWith("https://www.paypal.com/"));
    }
}
