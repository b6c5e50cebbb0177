/*
 * Drives the game screen through Robolectric. Each test starts a game with Host.newGame or
 * Host.startGame and then uses the pager and tabs, the level and gear counters, the name field,
 * the arc menu, the profile picture, the options menu, the dice and the tooltips as a player
 * would. Assertions read the shared data in SyraVioApplication's GameInfo as well as the views, so
 * they show the screen and the data staying in step. Many checks only hold after idle() or after
 * the main looper has been advanced by a set time. The dice helper is package-visible so that
 * FightScreenTest can fix the dice result in the same way.
 */
package com.syravio;

import static com.syravio.Host.idle;
import static com.syravio.Host.newGame;
import static com.syravio.Host.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sa90.materialarcmenu.ArcMenu;
import com.syravio.data.GameInfo;
import com.syravio.data.PlayerInfo;
import com.syravio.fragment.PlayerFragment;
import com.syravio.view.CounterView;
import com.syravio.view.DiceView;

import java.io.File;
import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a player does on the game screen, each run from a new game on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSounds.class)
public class GameScreenTest {

    /**
     * The fragment of the page currently shown, as the game reports it; tests use it to reach that
     * page's views and its PlayerInfo.
     */
    private static PlayerFragment current(GameActivity game) {
        return game.getPlayerFragment();
    }

    private static TabLayout tabs(GameActivity game) {
        return game.findViewById(R.id.tabs);
    }

    @Test
    public void onePagePerPlayerWithTabs() {
        // Three players give three pages and three tabs, with tab text taken from the player
        // names.
        GameActivity game = newGame(3);
        ViewPager pager = game.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, tabs(game).getTabCount());
        assertEquals("Player 3", tabs(game).getTabAt(2).getText().toString());
        // Selecting a tab moves the pager; the new page is only checked after idle().
        tabs(game).getTabAt(2).select();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Player 3", current(game).getPlayerInfo().getName());
    }

    @Test
    @Config(qualifiers = "land")
    public void twoPlayersSharePageInLandscape() {
        GameActivity game = newGame(3);
        ViewPager pager = game.findViewById(R.id.pager);
        // In landscape each page takes half the width, so two players share the screen.
        assertEquals(0.5f, pager.getAdapter().getPageWidth(0), 0f);
    }

    @Test
    public void levelCounterStepsWithinLimitsAndMaximumWins() {
        GameActivity game = newGame(2);
        PlayerFragment fragment = current(game);
        CounterView level = fragment.getView().findViewById(R.id.lvl_counter);
        PlayerInfo player = fragment.getPlayerInfo();
        // Level 1 is the lower limit, so the left button leaves it at 1.
        level.findViewById(R.id.counter_btn_left).performClick();
        assertEquals(1, player.getLevel());
        level.findViewById(R.id.counter_btn_right).performClick();
        assertEquals(2, player.getLevel());
        // A long click jumps by five, from 2 to 7. Below level 10 no other screen is started.
        level.findViewById(R.id.counter_btn_right).performLongClick();
        assertEquals(7, level.getValue());
        assertEquals(7, player.getLevel());
        assertNull(shadowOf(game).getNextStartedActivity());
        // The next long click stops at the cap of 10 instead of 12, and reaching it starts
        // VictoryActivity.
        level.findViewById(R.id.counter_btn_right).performLongClick();
        assertEquals(10, player.getLevel());
        assertEquals(VictoryActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        CounterView gear = fragment.getView().findViewById(R.id.gear_counter);
        // Gear starts at 0 and stops at -99 however many long clicks go down. The same value shows
        // up in GameInfo, so the pane edits the shared player and not a copy.
        for (int i = 0; i < 21; i++) {
            gear.findViewById(R.id.counter_btn_left).performLongClick();
        }
        assertEquals(-99, player.getGear());
        assertEquals(-99, SyraVioApplication.getInstance().getGameInfo().getPlayer(0).getGear());
    }

    @Test
    public void typingANameRenamesPlayerAndTab() {
        GameActivity game = newGame(2);
        EditText name = current(game).getView().findViewById(R.id.tv_playername);
        // Setting the text alone, with nothing else pressed, updates both the stored name and the
        // tab label.
        name.setText("Zorg");
        assertEquals("Zorg", SyraVioApplication.getInstance().getGameInfo().getPlayer(0).getName());
        assertEquals("Zorg", tabs(game).getTabAt(0).getText().toString());
    }

    @Test
    public void arcMenuSetsGenderHalfBloodSuperMunchkinClassAndRace() {
        GameActivity game = newGame(2);
        View page = current(game).getView();
        PlayerInfo player = current(game).getPlayerInfo();
        ArcMenu menu = page.findViewById(R.id.menu);
        // The gender item stays hidden until the arc menu's first child is clicked to open the
        // menu.
        View gender = page.findViewById(R.id.menu_gender);
        assertEquals(View.GONE, gender.getVisibility());
        menu.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, gender.getVisibility());

        // One click switches the player to female and hides the item again. It also swaps the
        // item's icon and the page background to the female drawables.
        gender.performClick();
        idle();
        assertFalse(player.isMale());
        assertEquals(View.GONE, gender.getVisibility());
        assertEquals(R.drawable.female, shadowOf(((ImageButton) gender).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bg_female, shadowOf(((ImageView) page.findViewById(R.id.iv_player)).getDrawable()).getCreatedFromResId());

        page.findViewById(R.id.menu_class).performClick();
        // The class and race lists come from the framework's android.app.AlertDialog, not the
        // support one used on the fight screen. In the class list, entries 0 and 1 are the super
        // munchkin and "No class" choices, and real classes start at index 2.
        android.app.AlertDialog classes = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = classes.getListView();
        assertEquals("Super munchkin", list.getItemAtPosition(0));
        assertEquals("No class", list.getItemAtPosition(1));
        assertEquals("Warrior", list.getItemAtPosition(2));
        shadowOf(list).performItemClick(2);
        classes.dismiss();
        page.findViewById(R.id.menu_race).performClick();
        android.app.AlertDialog races = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        list = races.getListView();
        assertEquals("Half-blood", list.getItemAtPosition(0));
        // The race list has half-blood at 0, and index 2 is Elf.
        assertEquals("Elf", list.getItemAtPosition(2));
        shadowOf(list).performItemClick(2);
        races.dismiss();
        idle();
        // The label shows the race first and then the class, joined by " / ".
        assertEquals("Elf / Warrior", ((TextView) page.findViewById(R.id.tv_playerrace)).getText().toString());

        // One race until half-blood: picking another replaces it, then two are kept.
        player.addRace("Dwarf");
        assertEquals("[Dwarf]", player.getRace().toString());
        page.findViewById(R.id.menu_half_blood).performClick();
        assertTrue(player.isHalfblood());
        player.addRace("Elf");
        player.addRace("Halfling");
        assertEquals("[Elf, Halfling]", player.getRace().toString());
        // As a super munchkin a second class is kept next to Warrior, just as half-blood keeps a
        // second race, and the button shows its on drawable.
        page.findViewById(R.id.menu_super_munchkin).performClick();
        assertTrue(player.isSuperMunchkin());
        assertEquals(R.drawable.super_munchkin_on, shadowOf(((ImageButton) page.findViewById(R.id.menu_super_munchkin)).getDrawable()).getCreatedFromResId());
        player.addClazz("Wizard");
        assertEquals("[Warrior, Wizard]", player.getClazz().toString());
    }

    @Test
    public void cameraPictureIsShownKeptAndDeleted() {
        GameActivity game = newGame(2);
        View page = current(game).getView();
        ImageView profile = page.findViewById(R.id.iv_profile);
        // With no picture yet, a long click opens no popup.
        profile.performLongClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        profile.performClick();
        // A tap asks the camera for a picture with ACTION_IMAGE_CAPTURE and waits for a result.
        ShadowActivity.IntentForResult camera = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The result carries the bitmap in the "data" extra. The game writes it to a file in the
        // cache directory, named after the player, and shows that same bitmap.
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        idle();
        File file = new File(game.getCacheDir(), "profile_Player1.jpg");
        assertTrue(file.exists());
        assertEquals(picture, ((BitmapDrawable) profile.getDrawable()).getBitmap());

        // Now that a picture exists, a long click opens a popup list whose first entry deletes it,
        // removing the file and clearing the player's profile.
        profile.performLongClick();
        idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Delete picture", ((MenuItem) menu.getItemAtPosition(0)).getTitle().toString());
        shadowOf(menu).performItemClick(0);
        assertFalse(file.exists());
        assertNull(current(game).getPlayerInfo().getProfile());
    }

    @Test
    public void addRemoveAndUndoPlayers() {
        GameActivity game = newGame(2);
        ViewPager pager = game.findViewById(R.id.pager);
        // Adding a player gives a default name numbered by position, a third page and tab, and a
        // snackbar message.
        shadowOf(game).clickMenuItem(R.id.option_add_player);
        idle();
        GameInfo info = SyraVioApplication.getInstance().getGameInfo();
        assertEquals("Player 3", info.getPlayer(2).getName());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Player 3", tabs(game).getTabAt(2).getText().toString());
        assertEquals("Player added", ((TextView) game.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        // The last player fights, so the game selects it; removing another keeps that selection.
        pager.setCurrentItem(2);
        idle();
        shadowOf(game).clickMenuItem(R.id.option_fight);
        pager.setCurrentItem(1);
        idle();
        PlayerInfo second = info.getPlayer(1);
        // The removed player is the one on page 1. Afterwards only Player 1 and Player 3 remain,
        // and the page shown is Player 3's.
        shadowOf(game).clickMenuItem(R.id.option_remove_player);
        idle();
        assertEquals("Player 3", info.getSelectedPlayerInfo().getName());
        assertEquals(2, info.getPlayerCount());
        assertEquals("[Player 1, Player 3]", "[" + tabs(game).getTabAt(0).getText() + ", " + tabs(game).getTabAt(1).getText() + "]");
        assertEquals("Player 3", current(game).getPlayerInfo().getName());
        // The snackbar's action undoes the removal. It puts back the very same PlayerInfo object
        // at index 1, keeps the selection on Player 3 and brings back the page and the tab.
        game.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(second, info.getPlayer(1));
        assertEquals("Player 3", info.getSelectedPlayerInfo().getName());
        assertEquals("Player 2", tabs(game).getTabAt(1).getText().toString());
        assertEquals(3, pager.getAdapter().getCount());

        pager.setCurrentItem(0);
        // Two removals from three players leave one. invalidateOptionsMenu() rebuilds the menu so
        // that the state of the remove item can be checked, and with a single player left it is
        // disabled.
        shadowOf(game).clickMenuItem(R.id.option_remove_player);
        shadowOf(game).clickMenuItem(R.id.option_remove_player);
        game.invalidateOptionsMenu();
        idle();
        assertEquals(1, info.getPlayerCount());
        assertFalse(shadowOf(game).getOptionsMenu().findItem(R.id.option_remove_player).isEnabled());
    }

    /**
     * Swaps the DiceView's private "rnd" field for a Random whose nextInt always returns 4,
     * whatever the bound. After any roll, tests expect drawable level 4.
     */
    static DiceView dice(Activity activity) {
        DiceView dice = activity.findViewById(R.id.iv_dice);
        ReflectionHelpers.setField(dice, "rnd", new Random() {
            @Override
            public int nextInt(int bound) {
                return 4;
            }
        });
        return dice;
    }

    @Test
    public void tappingTheDiceRollsIt() {
        GameActivity game = newGame(2);
        DiceView dice = dice(game);
        dice.performClick();
        // A tap starts an animation at once; the sound and the final face only show after two
        // seconds on the main looper.
        assertNotNull(dice.getAnimation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(PhoneSounds.played(R.raw.shake_dice));
        assertEquals(4, dice.getDrawable().getLevel());
    }

    @Test
    public void shakingThePhoneRollsTheDice() {
        // The accelerometer is created before the game starts, and the shake below is fed through
        // that same sensor.
        Sensor accelerometer = Host.addAccelerometer();
        GameActivity game = newGame(2);
        DiceView dice = dice(game);
        Host.shake(accelerometer);
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        // A shake vibrates for 100 milliseconds and, after two seconds, ends on the fixed result
        // 4.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, dice.getDrawable().getLevel());
    }

    @Test
    public void fightItemOpensTheFightForThePlayerShown() {
        GameActivity game = newGame(3);
        ((ViewPager) game.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        // The fight item is handled, starts FightActivity, and marks the player on the page shown
        // (page 1, Player 2) as the selected one.
        assertTrue(shadowOf(game).clickMenuItem(R.id.option_fight));
        assertEquals(FightActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Player 2", SyraVioApplication.getInstance().getGameInfo().getSelectedPlayerInfo().getName());
    }

    @Test
    public void leavingSavesTheGameAndTheNames() {
        ActivityController<GameActivity> controller = startGame(2);
        ((EditText) controller.get().getPlayerFragment().getView().findViewById(R.id.tv_playername)).setText("Zorg");
        // Pausing, stopping and destroying the game saves it.
        controller.pause().stop().destroy();
        idle();
        assertTrue(SyraVioApplication.getInstance().hasSavedGameInfo());
        // A new three-player game then keeps the saved name for player 1, while the third player
        // gets the default name.
        assertEquals("Zorg", newGame(3).getPlayerFragment().getPlayerInfo().getName());
        assertEquals("Player 3", SyraVioApplication.getInstance().getGameInfo().getPlayer(2).getName());
    }

    /**
     * Returns the text of the latest popup while it is showing, or null when there is no popup or
     * it is closed.
     */
    private static String tooltipShown() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? ((TextView) popup.getContentView()).getText().toString() : null;
    }

    @Test
    public void tooltipsShowOnTheFirstStarts() {
        // A new process: no tip has been shown yet.
        ReflectionHelpers.setStaticField(PlayerFragment.class, "tipsShown", false);
        newGame(2);
        // After one second the gear counter tip shows, and five seconds later the name tip has
        // taken its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tooltip_gear_counter), tooltipShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tooltip_name), tooltipShown());
    }

    @Test
    public void noTooltipsWhenTurnedOffOrFromTheThirdStart() {
        ReflectionHelpers.setStaticField(PlayerFragment.class, "tipsShown", false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With the "tooltips" preference false, no tip shows even after six seconds.
        preferences.edit().putBoolean("tooltips", false).commit();
        newGame(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(tooltipShown());

        // Tips are switched on again, but with "appCounter" at 3 this counts as the third start,
        // and still no tip shows.
        preferences.edit().putBoolean("tooltips", true).putInt("appCounter", 3).commit();
        newGame(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(tooltipShown());
    }
}
