/*
 * Shows the end-of-game results, with one ViewFlipper page per player holding level and gear
 * counters, gains, losses, an optional cached profile picture and medals. Players are sorted with
 * PlayerInfo.LEVEL_COMPARATOR before the pages are built. The first page gets the winner medal,
 * and the player with the highest loss score gets a second medal. With more than one player the
 * pages flip on a timer until a fling stops it and the user steps through them by hand. Taps show
 * tooltip toasts, the floating button shares a text, and Up asks whether to finish.
 */
package com.syravio;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.rallerio.guilib.util.Debug;
import com.syravio.data.GameInfo;
import com.syravio.data.PlayerInfo;
import com.syravio.view.CounterView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

public class VictoryActivity extends BaseActivity implements android.view.View.OnClickListener, DialogInterface.OnClickListener {

    private ViewFlipper viewFlipper;

    /**
     * Receives the touches that reach the activity through onTouchEvent and passes flings to
     * MyGestureListener.
     */
    private GestureDetector gestureDetector = new GestureDetector(new MyGestureListener());
    private FloatingActionButton fab;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed arrive here. The detector's result reports
        // whether a fling was acted on.
        return gestureDetector.onTouchEvent(event);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.victory);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Switched off so that holding a finger down produces no long-press event during a swipe.
        gestureDetector.setIsLongpressEnabled(false);

        viewFlipper = (ViewFlipper) findViewById(R.id.player_results);
        GameInfo gameinfo = SyraVioApplication.getInstance().getGameInfo();
        List<PlayerInfo> players = SyraVioApplication.getInstance().getGameInfo().getPlayers();

        // Sorting happens before the loop numbers the pages, so the i + 1 shown next to each name
        // is the rank under LEVEL_COMPARATOR.
        Collections.sort(players, PlayerInfo.LEVEL_COMPARATOR);

        // Chosen from the already sorted list, so on a tie the higher-ranked player gets the
        // medal.
        PlayerInfo dizzedPlayer = getDizzedPlayer(players);

        for (int i = 0; i < players.size(); i++) {
            PlayerInfo player = players.get(i);
            View playerView = getLayoutInflater().inflate(R.layout.victory_user, viewFlipper, false);

            TextView tvPlayerName = (TextView) playerView.findViewById(R.id.tv_playername);
            tvPlayerName.setText((i + 1) + ". " + player.getName());

            CounterView lvlCounter = (CounterView) playerView.findViewById(R.id.lvl_counter);
            lvlCounter.setValue(player.getLevel());

            CounterView gearCounter = (CounterView) playerView.findViewById(R.id.gear_counter);
            gearCounter.setValue(player.getGear());

            CounterView lvlGainCounter = (CounterView) playerView.findViewById(R.id.lvl_gain);
            lvlGainCounter.setOnClickListener(this);
            lvlGainCounter.setValue(player.getLevelGain(), true);

            CounterView lvlLossCounter = (CounterView) playerView.findViewById(R.id.lvl_loss);
            // Losses are shown negated, so a level loss of 2 is displayed as -2.
            lvlLossCounter.setValue(-player.getLevelLoss());
            lvlLossCounter.setOnClickListener(this);

            CounterView gearGainCounter = (CounterView) playerView.findViewById(R.id.gear_gain);
            gearGainCounter.setValue(player.getGearGain(), true);
            gearGainCounter.setOnClickListener(this);

            CounterView gearLossCounter = (CounterView) playerView.findViewById(R.id.gear_loss);
            gearLossCounter.setValue(-player.getGearLoss());
            gearLossCounter.setOnClickListener(this);

            ImageView ivProfile = (ImageView) playerView.findViewById(R.id.iv_profile);
            // Pictures are looked up in the cache directory by the player's safe name. The image
            // view is hidden when the file is missing or when BitmapFactory cannot decode it.
            File targetFile = new File(this.getCacheDir(), "profile_" + player.getNameSafe() + ".jpg");
            if (targetFile.exists()) {
                Debug.verbose("restoring picture for player " + player.getNameSafe());
                Bitmap roundProfileBitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
                if (roundProfileBitmap != null) {
                    // Landscape bitmaps take the long dimension as width, while everything else,
                    // squares included, takes it as height. A 400x300 picture is therefore laid
                    // out photo_long wide and photo_short tall.
                    if (roundProfileBitmap.getWidth() > roundProfileBitmap.getHeight()) {
                        ivProfile.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.photo_long);
                        ivProfile.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.photo_short);
                    } else {
                        ivProfile.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.photo_short);
                        ivProfile.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.photo_long);
                    }
                    ivProfile.setImageBitmap(roundProfileBitmap);
                } else {
                    ivProfile.setVisibility(View.GONE);
                }
            } else {
                ivProfile.setVisibility(View.GONE);
            }

            LinearLayout medalLayout = (LinearLayout) playerView.findViewById(R.id.medal_layout);

            // Index 0 is the top of the sorted list. The same player can also receive the second
            // medal below.
            if (i == 0) {
                addMedal(R.drawable.medal, medalLayout);
            }
            if (dizzedPlayer == player) {
                addMedal(R.drawable.medal_dizz, medalLayout);
            }

            SyraVioApplication.applyFont(tvPlayerName, playerView.findViewById(R.id.lvl_gain_txt), playerView.findViewById(R.id.gear_gain_txt));

            viewFlipper.addView(playerView);
        }

        // A single player has only one page, so automatic flipping starts only with two or more
        // players, changing page every 5000 ms.
        if (gameinfo.getPlayerCount() > 1) {
            viewFlipper.setAnimateFirstView(true);
            viewFlipper.setInAnimation(this, android.R.anim.slide_in_left);
            viewFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
            viewFlipper.setFlipInterval(5000);
            viewFlipper.startFlipping();

        }

        fab = (FloatingActionButton) findViewById(R.id.medal_share);
        Drawable shareDrawable = MaterialDrawableBuilder.with(this)
                .setIcon(MaterialDrawableBuilder.IconValue.SHARE)
                .setColor(Color.WHITE)
                .setSizeDp(24)
                .build();
        fab.setImageDrawable(shareDrawable);

        // The button's id is medal_share, which is how onClick(View) tells it apart from the
        // counters and medals.
        fab.setOnClickListener(this);

    }

    /**
     * Adds a fixed-size medal image to the layout and gives it the id that onClick(View) switches
     * on. Any resource other than the two medal drawables gets no id and so shows no tooltip.
     */
    private void addMedal(int resource, LinearLayout medalLayout) {
        ImageView ivMedal = new ImageView(this);
        ivMedal.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivMedal.setImageResource(resource);
        medalLayout.addView(ivMedal, getResources().getDimensionPixelSize(R.dimen.medal_width), getResources().getDimensionPixelSize(R.dimen.medal_height));
        ivMedal.setOnClickListener(VictoryActivity.this);

        if (resource == R.drawable.medal) {
            ivMedal.setId(R.id.medal_win);
        }

        if (resource == R.drawable.medal_dizz) {
            ivMedal.setId(R.id.medal_dizz);
        }
    }

    /**************************************
     **                                  **
     **          Options Menu            **
     **                                  **
     **************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The Up button does not leave directly: it opens a dialog, and this activity receives
            // the dialog's button clicks.
            case android.R.id.home:
                handled = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.finish_title);
                builder.setMessage(R.string.finish_description);
                builder.setPositiveButton(R.string.btn_finish, this);
                builder.setNegativeButton(R.string.btn_continue, this);
                builder.show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Sends plain text through a chooser, so the user picks the app that receives it.
     */
    public void share(String title, String text) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    @Override
    public boolean applyTheme() {
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons finish the activity, and only the result code differs, leaving the caller
        // to act on finish versus continue. A dialog closed without pressing a button leaves the
        // activity open.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            setResult(RESULT_OK);
            finish();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void showToast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lvl_gain:
                showToast(R.string.tooltip_level_gain);
                break;
            case R.id.lvl_loss:
                showToast(R.string.tooltip_level_loss);
                break;
            case R.id.gear_gain:
                showToast(R.string.tooltip_gear_gain);
                break;
            case R.id.gear_loss:
                showToast(R.string.tooltip_gear_loss);
                break;
            case R.id.medal_win:
                showToast(R.string.tooltip_medal_win);
                break;
            case R.id.medal_dizz:
                showToast(R.string.tooltip_medal_dizz);
                break;
            case R.id.medal_share: {
                GameInfo gameinfo = SyraVioApplication.getInstance().getGameInfo();
                if (gameinfo.getPlayerCount() > 1) {
                    StringBuilder sb = new StringBuilder();

                    // Names from index 1 on are joined with commas and a final "and": four players
                    // give "B, C and D", three give "B and C", and two give just "B". Player 0 is
                    // passed separately as the first format argument.
                    for (int i = 1; i < gameinfo.getPlayerCount(); i++) {
                        sb.append(gameinfo.getPlayer(i).getName());
                        if (i < gameinfo.getPlayerCount() - 2) {
                            sb.append(", ");
                        } else if (i < gameinfo.getPlayerCount() - 1) {
                            sb.append(" and ");
                        }
                    }

                    share(getString(R.string.share_title), getString(R.string.share_description_multi, gameinfo.getPlayer(0).getName(), sb.toString()));
                } else {
                    share(getString(R.string.share_title), getString(R.string.share_description_solo, gameinfo.getPlayer(0).getName()));
                }
                break;
            }
        }
    }

    /**
     * Scores each player as bonus loss counted twice, plus level loss, plus gear loss, and returns
     * the highest scorer. For example, bonus loss 1, level loss 2 and gear loss 3 give 4 + 2 + 3 =
     * 9. The strict comparison keeps the earliest player on ties. The list must not be empty,
     * because index 0 seeds the search.
     */
    protected PlayerInfo getDizzedPlayer(List<PlayerInfo> players) {
        PlayerInfo result = players.get(0);

        int diff1 = result.getBonusLoss() * 2 + result.getLevelLoss() + result.getGearLoss();

        for (PlayerInfo player : players) {
            int diff2 = player.getBonusLoss() * 2 + player.getLevelLoss() + player.getGearLoss();

            if (diff2 > diff1) {
                diff1 = diff2;
                result = player;
            }
        }

        return result;
    }


    /**
     * Each of the four builders creates a 500 ms accelerating slide of one full parent width. The
     * fling handler pairs them so the pages move in the direction of the swipe.
     */
    private Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(500);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoLeft.setDuration(500);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromLeft.setDuration(500);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoRight.setDuration(500);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Turns horizontal flings into manual page changes. Distances are in pixels and velocity in
     * pixels per second, as MotionEvent and GestureDetector report them.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            // Every fling stops the timed flipping, even one rejected below, and nothing in this
            // class starts it again.
            viewFlipper.stopFlipping();

            Debug.verbose("Fling");
            // A fling that drifts more than 250 px vertically is ignored rather than treated as a
            // page swipe.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }

            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // For example, a fling from x 400 to x 250 moves 150 px left, which is over the
                // 120 px minimum. With enough horizontal speed, the next page slides in from the
                // right.
                viewFlipper.setInAnimation(inFromRightAnimation());
                viewFlipper.setOutAnimation(outToLeftAnimation());
                viewFlipper.showNext();

                result = true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                viewFlipper.setInAnimation(inFromLeftAnimation());
                viewFlipper.setOutAnimation(outToRightAnimation());
                viewFlipper.showPrevious();
                result = true;
            }

            return result;
        }
    }

}
