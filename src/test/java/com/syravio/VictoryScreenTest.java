/*
 * Builds a game through Host, sets names, levels and gear directly on the application's GameInfo,
 * and then levels one player up on the game screen until the victory screen is asked for and
 * started. The game field keeps that game screen so that up() can hand the victory result back to
 * it and tests can check whether it finishes. The tests cover ranking and counters on the flipper
 * pages, fling navigation, tooltip toasts, the share text, and both answers to the up dialog.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syravio.data.GameInfo;
import com.syravio.view.CounterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What a player does on the victory screen, each run from a game where one player reaches the
 * maximum level.
 */
@RunWith(RobolectricTestRunner.class)
public class VictoryScreenTest {

    /**
     * victory() sets this on each call, so after a second call it refers to the second game.
     */
    private GameActivity game;

    /**
     * Players A, B, C and D; C then climbs to level 10 on the game screen.
     */
    private VictoryActivity victory(int players) {
        game = newGame(players);
        GameInfo info = SyraVioApplication.getInstance().getGameInfo();
        for (int i = 0; i < players; i++) {
            // Names come from letters by index: index 2 becomes 'C'.
            info.getPlayer(i).setName(String.valueOf((char) ('A' + i)));
        }
        // Only A gets a profile picture; its page shows the image, and the winner's page hides it.
        info.getPlayer(0).setProfile(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
        if (players > 1) {
            // B goes to level 4 and back to 3 with one bonus loss, which its page shows as a level
            // gain of 3 and a loss of -1.
            info.getPlayer(1).setLevel(4);
            info.getPlayer(1).setGear(3);
            info.getPlayer(1).setLevel(3);
            info.getPlayer(1).addBonusLoss(1);
            // A and B both end at level 3, and the test expects A, with 5 gear against B's 3, to
            // rank above B.
            info.getPlayer(0).setLevel(3);
            info.getPlayer(0).setGear(5);
        }
        ViewGroup pages = game.findViewById(R.id.pager);
        ((android.support.v4.view.ViewPager) pages).setCurrentItem(players > 2 ? 2 : 0);
        idle();
        View levelUp = game.getPlayerFragment().getView().findViewById(R.id.lvl_counter).findViewById(R.id.counter_btn_right);
        // Two long clicks reach the maximum of 10, which asks for the victory screen.
        levelUp.performLongClick();
        levelUp.performLongClick();
        return Host.next(game, VictoryActivity.class);
    }

    private static View page(VictoryActivity victory, int index) {
        // Each flipper child is one player's result page, in rank order.
        return ((ViewFlipper) victory.findViewById(R.id.player_results)).getChildAt(index);
    }

    @Test
    public void pagesRankThePlayersWithTheirCountersAndMedals() {
        VictoryActivity victory = victory(4);
        ViewFlipper flipper = victory.findViewById(R.id.player_results);
        assertEquals(4, flipper.getChildCount());
        String[] names = {"1. C", "2. A", "3. B", "4. D"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((TextView) page(victory, i).findViewById(R.id.tv_playername)).getText().toString());
        }
        View b = page(victory, 2);
        assertEquals(3, ((CounterView) b.findViewById(R.id.lvl_counter)).getValue());
        assertEquals(3, ((CounterView) b.findViewById(R.id.gear_counter)).getValue());
        assertEquals(3, ((CounterView) b.findViewById(R.id.lvl_gain)).getValue());
        assertEquals(-1, ((CounterView) b.findViewById(R.id.lvl_loss)).getValue());
        assertEquals(3, ((CounterView) b.findViewById(R.id.gear_gain)).getValue());
        assertEquals(View.GONE, page(victory, 0).findViewById(R.id.iv_profile).getVisibility());
        assertEquals(View.VISIBLE, page(victory, 1).findViewById(R.id.iv_profile).getVisibility());
        assertNotNull(page(victory, 0).findViewById(R.id.medal_win));
        assertNull(page(victory, 0).findViewById(R.id.medal_dizz));
        assertNotNull(b.findViewById(R.id.medal_dizz));
        // The pages start flipping on their own.
        assertTrue(flipper.isFlipping());
    }

    private static void swipe(VictoryActivity victory, float fromX, float toX) {
        // A swipe is three touch events over 40 ms at y 300, moving from fromX to toX.
        long t = SystemClock.uptimeMillis();
        victory.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        victory.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        victory.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void flingsFlipThePages() {
        VictoryActivity victory = victory(3);
        ViewFlipper flipper = victory.findViewById(R.id.player_results);
        assertEquals(0, flipper.getDisplayedChild());
        // A swipe from right to left moves to the next page.
        swipe(victory, 600, 100);
        assertEquals(1, flipper.getDisplayedChild());
        // A fling stops the automatic flipping.
        assertFalse(flipper.isFlipping());
        swipe(victory, 100, 600);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void tappingCountersAndMedalsExplainsThem() {
        VictoryActivity victory = victory(2);
        // Tapping a counter's icon or a medal shows a toast that explains it.
        page(victory, 0).findViewById(R.id.lvl_gain).findViewById(R.id.counter_iv).performClick();
        assertEquals(victory.getString(R.string.tooltip_level_gain), ShadowToast.getTextOfLatestToast());
        page(victory, 0).findViewById(R.id.gear_loss).findViewById(R.id.counter_iv).performClick();
        assertEquals(victory.getString(R.string.tooltip_gear_loss), ShadowToast.getTextOfLatestToast());
        page(victory, 0).findViewById(R.id.medal_win).performClick();
        assertEquals(victory.getString(R.string.tooltip_medal_win), ShadowToast.getTextOfLatestToast());
        page(victory, 1).findViewById(R.id.medal_dizz).performClick();
        assertEquals(victory.getString(R.string.tooltip_medal_dizz), ShadowToast.getTextOfLatestToast());
    }

    private static String shared(VictoryActivity victory) {
        // The share medal opens a chooser wrapping an ACTION_SEND intent; that intent's text is
        // returned.
        victory.findViewById(R.id.medal_share).performClick();
        Intent chooser = shadowOf(victory).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNamesTheWinnerAndTheOthers() {
        // With four players, C wins and the others are named in rank order, the last joined by
        // "and".
        assertEquals("C beat A, B and D at Munchkin!", shared(victory(4)));
        // A one-player game gets a different sentence with no one beaten.
        assertEquals("A won a game of Munchkin!", shared(victory(1)));
    }

    private void up(VictoryActivity victory, int button) {
        // Presses the home button and answers the confirm dialog with the given button; either
        // answer finishes the victory screen.
        assertTrue(shadowOf(victory).clickMenuItem(android.R.id.home));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        assertTrue(victory.isFinishing());
        // The victory screen's result is handed back to the game screen as the answer to the
        // request made with the victory's own intent.
        shadowOf(game).receiveResult(victory.getIntent(), shadowOf(victory).getResultCode(), null);
    }

    @Test
    public void upFinishesOrContinuesTheGame() {
        VictoryActivity victory = victory(2);
        // Choosing the negative answer gives RESULT_CANCELED, and the game keeps going.
        up(victory, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(victory).getResultCode());
        assertFalse(game.isFinishing());

        victory = victory(2);
        // Choosing the positive answer gives RESULT_OK, and the game screen finishes.
        up(victory, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(victory).getResultCode());
        assertTrue(game.isFinishing());
    }
}
