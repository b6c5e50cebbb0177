/*
 * Runs the start screen. A resume button appears only while a saved game exists. A new-game button
 * asks for a player count from 1 to 20, defaulting to 2, then stores a fresh GameInfo in the
 * application before opening GameActivity. A disclaimer opens an external web page when tapped.
 * Closing it hides it and stores "disclaimer" as false, and onSharedPreferenceChanged reads that
 * value to keep it hidden later.
 */
package com.syravio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syravio.data.GameInfo;
import com.syravio.util.ThemeManager;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

public class SyraVioActivity extends BaseActivity implements View.OnClickListener {
    private Button resumeGame;
    private Button newGame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.main);
        resumeGame = (Button) findViewById(R.id.btn_resume);
        // The reload icon is built to match the button's text color and is shown only when a saved
        // game exists.
        if (SyraVioApplication.getInstance().hasSavedGameInfo()) {
            final Drawable reload = MaterialDrawableBuilder.with(this).setIcon(MaterialDrawableBuilder.IconValue.RELOAD)
                    .setColor(resumeGame.getCurrentTextColor()).setToActionbarSize().build();
            resumeGame.setCompoundDrawables(reload, null, null, null);
            resumeGame.setVisibility(View.VISIBLE);
        } else {
            resumeGame.setVisibility(View.GONE);
        }

        newGame = (Button) findViewById(R.id.btn_new);
        // The play icon is tinted to the button's text color at action bar size.
        final Drawable play = MaterialDrawableBuilder.with(this).setIcon(MaterialDrawableBuilder.IconValue.PLAY_CIRCLE_OUTLINE)
                .setColor(newGame.getCurrentTextColor()).setToActionbarSize().build();
        newGame.setCompoundDrawables(play, null, null, null);

        View close = findViewById(R.id.ib_close);
        close.setOnClickListener(this);

        TextView msg = (TextView) findViewById(R.id.txt_disclaimer_msg);
        TextView download = (TextView) findViewById(R.id.txt_disclaimer);
        msg.setOnClickListener(this);
        download.setOnClickListener(this);
        newGame.setOnClickListener(this);
        resumeGame.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked again on every return, because GameActivity saves the game when it is
        // destroyed and a resume option may now apply.
        if (SyraVioApplication.getInstance().hasSavedGameInfo()) {
            resumeGame.setVisibility(View.VISIBLE);
        } else {
            resumeGame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key applies the setting at once. The disclaimer shows by default until it has
        // been stored as false.
        if (key == null || "disclaimer".equals(key)) {
            boolean visible = sharedPreferences.getBoolean("disclaimer", true);
            if (visible) {
                findViewById(R.id.txt_disclaimer_msg).setVisibility(View.VISIBLE);
                findViewById(R.id.txt_disclaimer).setVisibility(View.VISIBLE);
                findViewById(R.id.ib_close).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.txt_disclaimer_msg).setVisibility(View.GONE);
                findViewById(R.id.txt_disclaimer).setVisibility(View.GONE);
                findViewById(R.id.ib_close).setVisibility(View.GONE);
            }
        }
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean applyTheme() {
        final ThemeManager.ThemeItem theme;
        // A landscape screen gets the landscape variant of the splash background.
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            theme = ThemeManager.ThemeItem.BgSplashLandscape;
        } else {
            theme = ThemeManager.ThemeItem.BgSplash;
        }
        // The theme's default image is shown while loading, when loading fails and when the theme
        // path is null.
        Glide.with(this)
                .load(ThemeManager.getThemePath(theme))
                .error(theme.getDefaultResourceId())
                .placeholder(theme.getDefaultResourceId()).fallback(theme.getDefaultResourceId()).centerCrop()
                .into((ImageView) findViewById(R.id.wallpaper));
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_resume: {
                // The saved game is restored into the application before the game screen starts,
                // so that screen opens with it.
                SyraVioApplication.getInstance().restoreGameInfo();

                Intent intent = new Intent(this, GameActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.btn_new: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final View content = getLayoutInflater().inflate(R.layout.popup_player_count, null, false);
                NumberPicker numberPicker = (NumberPicker) content.findViewById(R.id.nbtn_player);
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(20);
                numberPicker.setValue(2);

                builder.setView(content);
                builder.setPositiveButton(R.string.btn_play, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The picker is looked up again from the dialog content to read its value
                        // when the play button is pressed.
                        NumberPicker numberPicker = (NumberPicker) content
                                .findViewById(R.id.nbtn_player);
                        int player = numberPicker.getValue();
                        startGame(player);
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setTitle(R.string.title_player_count);

                builder.show();
            }
            break;
            case R.id.txt_disclaimer_msg:
            case R.id.txt_disclaimer: {
                // Opens the policy page in whatever app handles a view intent.
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW",
                                Uri.parse("http://www.sjgames.com/general/online_policy.html"));
                startActivity(viewIntent);
            }
            break;
            case R.id.ib_close: {
                // The disclaimer text and the close button are hidden at once. The stored false
                // value keeps them hidden on later launches.
                findViewById(R.id.txt_disclaimer_msg).setVisibility(View.GONE);
                findViewById(R.id.txt_disclaimer).setVisibility(View.GONE);
                v.setVisibility(View.GONE);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("disclaimer", false);
                // apply writes the preference asynchronously, so the click handler does not block.
                edit.apply();
            }
            break;
        }
    }

    /**
     * Replaces the application's current game with a new one for the given player count, then
     * opens the game screen.
     */
    protected void startGame(int playerCount) {
        GameInfo gameInfo = new GameInfo(playerCount);
        SyraVioApplication.getInstance().setGameInfo(gameInfo);

        Intent intent = new Intent(this, GameActivity.class);
        startActivity(intent);

    }
}
