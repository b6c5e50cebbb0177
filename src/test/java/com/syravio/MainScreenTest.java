/*
 * Drives the launcher activity under Robolectric and checks what its buttons leave in the game
 * state that SyraVioApplication holds for the whole app. Tests build a fresh activity with
 * start(), or go through Host for the new-game dialog, and then read the result from the
 * application singleton instead of from views. The resume test saves one game and then replaces
 * the in-memory game with a different one, so only a real restore can pass. The disclaimer test
 * checks that closing it is stored in the default shared preferences and still holds for a newly
 * created activity.
 */
package com.syravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;

import com.syravio.data.GameInfo;
import com.syravio.data.PlayerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a player does on the main screen: new game, resume, disclaimer and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * setup() runs the activity through create, start and resume, so its views are inflated and
     * their click listeners are attached before any test clicks them.
     */
    private SyraVioActivity start() {
        return Robolectric.buildActivity(SyraVioActivity.class).setup().get();
    }

    /**
     * The new-game dialog flow replaces the application's game, so the singleton holds the game
     * just created once Host.newGame returns.
     */
    private GameInfo newGame(int players) {
        Host.newGame(players);
        return SyraVioApplication.getInstance().getGameInfo();
    }

    @Test
    public void newGameHasThePickedNumberOfPlayers() {
        start().findViewById(R.id.btn_new).performClick();
        // Before the picker is touched, the dialog offers two players.
        assertEquals(2, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.nbtn_player)).getValue());
        GameInfo game = newGame(3);
        assertEquals(3, game.getPlayerCount());
        for (int i = 0; i < 3; i++) {
            // Default names count from 1, so three players are "Player 1", "Player 2" and "Player
            // 3".
            assertEquals("Player " + (i + 1), game.getPlayer(i).getName());
        }
        // A one-player game does not use the numbered default for its only player.
        assertEquals("SyraVio", newGame(1).getPlayer(0).getName());
    }

    @Test
    public void resumeRestoresTheSavedGame() {
        // With no saved game, the resume button is hidden.
        assertEquals(View.GONE, start().findViewById(R.id.btn_resume).getVisibility());

        // Each field below is set away from a fresh player's value, so each later check can only
        // pass if that field was saved and read back.
        GameInfo saved = new GameInfo(2);
        PlayerInfo player = saved.getPlayer(1);
        player.setName("Anna");
        player.setLevel(7);
        player.setGear(-3);
        player.setMale(false);
        player.setHalfblood(true);
        player.addRace("Elf");
        player.addRace("Dwarf");
        player.setSuperMunchkin(true);
        player.addClazz("Wizard");
        SyraVioApplication.getInstance().setGameInfo(saved);
        SyraVioApplication.getInstance().saveGameInfo();
        // The in-memory game is swapped for a four-player one, so the two-player game seen after
        // resume can only come from the saved copy.
        SyraVioApplication.getInstance().setGameInfo(new GameInfo(4));

        SyraVioActivity activity = start();
        View resume = activity.findViewById(R.id.btn_resume);
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        // Resume asks for the game screen by intent; the intent's target is checked, but the
        // activity is not started.
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        GameInfo restored = SyraVioApplication.getInstance().getGameInfo();
        assertEquals(2, restored.getPlayerCount());
        PlayerInfo anna = restored.getPlayer(1);
        assertEquals(player, anna);
        assertEquals(7, anna.getLevel());
        assertEquals(-3, anna.getGear());
        assertFalse(anna.isMale());
        assertTrue(anna.isHalfblood());
        assertTrue(anna.isSuperMunchkin());
        assertEquals("[Elf, Dwarf]", anna.getRace().toString());
        // The class list keeps "No class" ahead of the added Wizard, because super munchkin was on
        // when Wizard was added.
        assertEquals("[No class, Wizard]", anna.getClazz().toString());
        // The limits are the saved ones: a third race drops the oldest, a second class too once
        // super munchkin is off.
        anna.addRace("Orc");
        assertEquals("[Dwarf, Orc]", anna.getRace().toString());
    }

    @Test
    public void disclaimerOpensThePageAndClosesForGood() {
        SyraVioActivity activity = start();
        activity.findViewById(R.id.txt_disclaimer).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.sjgames.com/general/online_policy.html", page.getDataString());

        // The close button hides the message, the link and itself at once.
        activity.findViewById(R.id.ib_close).performClick();
        for (int id : new int[] {R.id.txt_disclaimer_msg, R.id.txt_disclaimer, R.id.ib_close}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // The main looper is drained before the preference is read, so any work the close click
        // posted has run by then.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("disclaimer", true));
        // A newly created activity starts with the disclaimer hidden, so the stored flag is read
        // when the screen is created.
        SyraVioActivity next = start();
        for (int id : new int[] {R.id.txt_disclaimer_msg, R.id.txt_disclaimer, R.id.ib_close}) {
            assertEquals(View.GONE, next.findViewById(id).getVisibility());
        }
    }

    @Test
    public void settingsItemOpensTheSettings() {
        SyraVioActivity activity = start();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        assertEquals(MyPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
