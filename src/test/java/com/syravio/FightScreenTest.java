/*
 * Drives the fight screen through Robolectric, each test starting from a game made by Host.newGame
 * and opened with Host.fight, then working the panes, buttons, menus and dialogs as a player
 * would. The helpers find a PlayerFragment pane by its fragment id, click a button inside one of
 * that pane's counters, and read the two total labels as one "players vs monsters" string.
 * Assertions check the shared game data in SyraVioApplication, the drawables behind views, the
 * result handed back to the game screen, and what PhoneSounds recorded as played. Several checks
 * only hold after idle() or after advancing the main looper.
 */
package com.syravio;

import static com.syravio.Host.fight;
import static com.syravio.Host.idle;
import static com.syravio.Host.newGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syravio.data.PlayerInfo;
import com.syravio.fragment.PlayerFragment;
import com.syravio.view.DiceView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a player does on the fight screen, each run from a game on the main screen and its fight
 * menu item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSounds.class)
public class FightScreenTest {

    /**
     * Looks a pane up by its fragment id; every pane on this screen is a PlayerFragment, so the
     * cast holds for the player, helper and monster ids.
     */
    private static PlayerFragment pane(FightActivity fight, int id) {
        return (PlayerFragment) fight.getFragmentManager().findFragmentById(id);
    }

    /**
     * Finds the counter view inside the pane's view and then the button inside that counter. Going
     * through the pane matters because the panes share the same counter and button ids.
     */
    private static void tap(FightActivity fight, int pane, int counter, int button) {
        pane(fight, pane).getView().findViewById(counter).findViewById(button).performClick();
    }

    /**
     * Joins the players' total and the monsters' total with " vs ", so each total check is a
     * single string comparison.
     */
    private static String totals(FightActivity fight) {
        return ((TextView) fight.findViewById(R.id.tv_fight_players)).getText() + " vs "
                + ((TextView) fight.findViewById(R.id.tv_fight_monsters)).getText();
    }

    @Test
    public void panesShowPlayerAndMonsterAndTheirTotals() {
        // With two players the first one fights. Level 3 plus gear 2 gives the "5" in the first
        // total, and a fresh monster counts as 1.
        GameActivity game = newGame(2);
        PlayerInfo player = SyraVioApplication.getInstance().getGameInfo().getPlayer(0);
        player.setLevel(3);
        player.setGear(2);
        ActivityController<FightActivity> controller = fight(game);
        FightActivity fight = controller.get();
        assertEquals(player, pane(fight, R.id.player_fragment).getPlayerInfo());
        assertEquals("Monster", pane(fight, R.id.monster_fragment).getPlayerInfo().getName());
        assertFalse(pane(fight, R.id.helper_fragment).isVisible());
        assertEquals("5 vs 1", totals(fight));

        // Raising the player's gear by one gives 3 + 3 = 6 and is booked as a bonus gain of 1.
        tap(fight, R.id.player_fragment, R.id.gear_counter, R.id.counter_btn_right);
        // A long click moves the level more than one step (2 to 7 on the game screen), so 21 of
        // them run past 99, and the assertion below requires the monster's level to stop there.
        for (int i = 0; i < 21; i++) {
            pane(fight, R.id.monster_fragment).getView().findViewById(R.id.lvl_counter).findViewById(R.id.counter_btn_right).performLongClick();
        }
        assertEquals(99, pane(fight, R.id.monster_fragment).getPlayerInfo().getLevel());
        assertEquals("6 vs 99", totals(fight));
        // Raising the monster from 1 to 99 is booked on the player as a bonus loss of 98, on top
        // of the gain of 1 from the gear tap.
        assertEquals(1 + 98, player.getBonusGain() + player.getBonusLoss());
        assertEquals(98, player.getBonusLoss());
        // Lowering the monster's gear to -1 counts as another gain for the player (now 2), and the
        // monster's total drops to 99 - 1 = 98.
        tap(fight, R.id.monster_fragment, R.id.gear_counter, R.id.counter_btn_left);
        assertEquals(2, player.getBonusGain());
        assertEquals("6 vs 98", totals(fight));

        // Made again, the screen keeps its panes, and their new views show the backgrounds.
        fight = controller.recreate().get();
        // idle() has to run before the new views are inspected.
        idle();
        ImageView monster = pane(fight, R.id.monster_fragment).getView().findViewById(R.id.iv_player);
        assertEquals(R.drawable.bg_monster, shadowOf(monster.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void helperJoinsAndLeaves() {
        // Three players, so the helper list offers the two who are not fighting. Player 3 at level
        // 4 makes that helper's share easy to see.
        GameActivity game = newGame(3);
        SyraVioApplication.getInstance().getGameInfo().getPlayer(2).setLevel(4);
        FightActivity fight = fight(game).get();
        fight.findViewById(R.id.ib_help).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Player 3", ((PlayerInfo) list.getItemAtPosition(1)).getName());
        // Choosing Player 3 adds level 4 to player 1's level 1, which gives the "5 vs 1" below.
        shadowOf(list).performItemClick(1);
        idle();
        assertTrue(pane(fight, R.id.helper_fragment).isVisible());
        assertEquals("5 vs 1", totals(fight));

        // Pressing the help button again while a helper is in the fight removes the helper, so the
        // total falls back to 1.
        fight.findViewById(R.id.ib_help).performClick();
        idle();
        assertFalse(pane(fight, R.id.helper_fragment).isVisible());
        assertEquals("1 vs 1", totals(fight));

        shadowOf(fight).clickMenuItem(R.id.fight_help);
        // Entry 0 is Player 2 at level 1, so the players' total becomes 2.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        assertEquals("2 vs 1", totals(fight));
        // clickMenuItem returning true shows the menu handled the item that sends the helper away.
        assertTrue(shadowOf(fight).clickMenuItem(R.id.fight_help_not));
        idle();
        assertFalse(pane(fight, R.id.helper_fragment).isVisible());
    }

    /**
     * Builds a fight for player 1 at the given level, optionally with a class. The monster starts
     * at level 1, so it takes monster - 1 taps: 4 needs three taps.
     */
    private static FightActivity fightAt(int player, int monster, String clazz) {
        GameActivity game = newGame(2);
        PlayerInfo info = SyraVioApplication.getInstance().getGameInfo().getPlayer(0);
        info.setLevel(player);
        if (clazz != null) {
            info.addClazz(clazz);
        }
        FightActivity fight = fight(game).get();
        for (int i = 1; i < monster; i++) {
            tap(fight, R.id.monster_fragment, R.id.lvl_counter, R.id.counter_btn_right);
        }
        return fight;
    }

    /**
     * Returns the resource id the banner's drawable was made from; R.drawable.win and
     * R.drawable.lose tell the outcomes apart.
     */
    private static int banner(FightActivity fight) {
        return shadowOf(((ImageView) fight.findViewById(R.id.fight_banner)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void monsterMustBeHigherUnlessAWarriorFights() {
        // 5 against 4 wins, and the choice to take two levels becomes visible.
        FightActivity win = fightAt(5, 4, null);
        win.findViewById(R.id.iv_fight).performClick();
        assertEquals(R.drawable.win, banner(win));
        assertEquals(View.VISIBLE, win.findViewById(R.id.fight_level2).getVisibility());

        FightActivity lose = fightAt(4, 4, null);
        // A long click on the vs view also starts the fight. At 4 against 4 the player loses, the
        // one-level choice is hidden and the lose sound is played.
        lose.findViewById(R.id.fight_vs).performLongClick();
        idle();
        assertEquals(R.drawable.lose, banner(lose));
        assertEquals(View.GONE, lose.findViewById(R.id.fight_level1).getVisibility());
        assertTrue(PhoneSounds.played(R.raw.lose));
        // Tapping the banner closes the screen with RESULT_OK, even after a loss.
        lose.findViewById(R.id.fight_banner_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(lose).getResultCode());
        assertTrue(lose.isFinishing());

        // Same 4 against 4, but with the Warrior class the tie counts as a win.
        FightActivity warrior = fightAt(4, 4, "Warrior");
        warrior.findViewById(R.id.iv_fight).performClick();
        assertEquals(R.drawable.win, banner(warrior));
    }

    @Test
    public void winningTwoLevelsShowsOnTheGameScreen() {
        GameActivity game = newGame(2);
        PlayerInfo player = SyraVioApplication.getInstance().getGameInfo().getPlayer(0);
        player.setLevel(3);
        FightActivity fight = fight(game).get();
        // Level 3 against the level-1 monster wins, and choosing two levels finishes with
        // RESULT_OK.
        fight.findViewById(R.id.iv_fight).performClick();
        fight.findViewById(R.id.fight_level2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fight).getResultCode());
        // Hands that result back to the game screen by hand. After idle() the level counter shows
        // 3 + 2 = 5.
        shadowOf(game).receiveResult(fight.getIntent(), Activity.RESULT_OK, null);
        idle();
        assertEquals(5, ((com.syravio.view.CounterView) game.getPlayerFragment().getView().findViewById(R.id.lvl_counter)).getValue());
    }

    @Test
    public void backCancelsTheFight() {
        FightActivity fight = fight(newGame(2)).get();
        fight.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fight).getResultCode());
        assertTrue(fight.isFinishing());
    }

    @Test
    public void diceRollsByTapAndShake() {
        FightActivity fight = fight(newGame(2)).get();
        // The shared helper fixes the dice's random source, so every roll ends on drawable level
        // 4.
        DiceView dice = GameScreenTest.dice(fight);
        dice.performClick();
        // The roll is animated, and its result and sound only show after two seconds on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(PhoneSounds.played(R.raw.shake_dice));
        assertEquals(4, dice.getDrawable().getLevel());
        // Setting the level back to 0 means the second check can only pass if the shake really
        // rolled the dice again.
        dice.getDrawable().setLevel(0);
        Host.shake(((SensorManager) fight.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        // A shake also makes the phone vibrate for 100 milliseconds.
        assertEquals(100, shadowOf((Vibrator) fight.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, dice.getDrawable().getLevel());
    }
}
