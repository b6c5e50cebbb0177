/*
 * Shows and edits one player of the shared game: name, level and gear counters, class and race
 * line, profile photo, themed background, and an arc menu for gender, super munchkin, class and
 * race. The player arrives in the arguments, and onCreate swaps it for the game's stored instance
 * when one matches, so edits made here change the game itself. onViewCreated binds the views,
 * applies every preference once, and then fills the views from the player with change
 * notifications switched off. Later user edits write into PlayerInfo and reach
 * OnPlayerChangedListener. Preference changes are observed from onViewCreated until onDestroyView.
 */
package com.syravio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rallerio.guilib.util.Debug;
import com.rallerio.guilib.util.DefaultTextWatcher;
import com.syravio.BaseGameActivity;
import com.syravio.FightActivity;
import com.syravio.SyraVioApplication;
import com.syravio.R;
import com.syravio.data.GameInfo;
import com.syravio.data.PlayerInfo;
import com.syravio.util.ThemeManager;
import com.syravio.view.CounterView;
import com.syravio.view.listener.OnPlayerChangedListener;
import com.sa90.materialarcmenu.ArcMenu;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the fragment maintaining the user interface for one player
 */
public class PlayerFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, View.OnLongClickListener, CounterView.OnViewChangedListener<CounterView> {
    /**
     * Argument key for the player info
     */
    public static final String PLAYER_INFO = "playerInfo";
    /**
     * Argument key for the fight flag
     */
    public static final String FIGHT = "fight";

    /**
     * Request code for the camera capture started by openCamera and matched in onActivityResult.
     */
    protected static final int REQUEST_PICTURE = 1;

    /**
     * Item id of the only entry in the profile photo popup, matched in its click handler.
     */
    protected static final int ACTION_DELETE_PICTURE = 6;

    /**
     * Static, so it is shared by every instance in the process: once any fragment has shown its
     * tooltips, later calls hide them instead, and nothing in this class sets it back to false.
     */
    private static boolean tipsShown = false;

    /**
     * When true, detectOrientation always picks portrait and isTooltipVisible returns false.
     */
    private boolean fight;
    /**
     * A Configuration orientation constant written by detectOrientation; it chooses both the
     * layout and the background item.
     */
    private int orientation;
    /**
     * After onCreate this is the game's own PlayerInfo whenever GameInfo.indexOf finds a match, so
     * writes here show up in the game.
     */
    private PlayerInfo playerInfo;
    private ViewGroup playerLayout;
    private ImageView playerImage;
    protected CounterView lvlCounter;
    protected CounterView gearCounter;
    private ImageView profileView;
    private TextView playerClassRace;
    private EditText editPlayerName;
    /**
     * Kept even while no view exists; onViewCreated pushes it into the level counter, and the
     * levelMaximum preference overrides it.
     */
    private int maximumLevel = 10;
    /**
     * The theme item last loaded into playerImage; null forces the next updateBackground to load
     * again.
     */
    private ThemeManager.ThemeItem currentBackgroundItem;

    private ArcMenu arcMenu;
    private ImageButton superMunchkinItem;
    private ImageButton halfbreedItem;
    private ImageButton genderItem;

    private Tooltip.TooltipView gearTip;
    private Tooltip.TooltipView nameTip;
    protected OnPlayerChangedListener onPlayerChangedListener;

    /**
     * While false, the gear, level and name callbacks skip the listener, so filling the views from
     * code is not reported as a user edit.
     */
    private boolean notifyChanges = true;

    /**
     * Set in onCreate and read in onViewCreated and notifyDataSetChanged, so it exists before any
     * view is bound.
     */
    private SharedPreferences preferences;

    public PlayerFragment() {
        // The instance outlives activity recreation. Fields such as playerInfo, maximumLevel and
        // orientation keep their values while the views are inflated again.
        setRetainInstance(true);
    }

    /**
     * Sets the fields and also stores the values in the argument bundle, because onCreate reads
     * the bundle and overwrites both fields from it.
     */
    public void setArguments(PlayerInfo player, boolean fight) {
        this.playerInfo = player;
        this.fight = fight;
        Bundle args = new Bundle();
        args.putBoolean(FIGHT, fight);
        args.putParcelable(PLAYER_INFO, player);
        setArguments(args);
    }

    /**
     * Updates the background image according to the current player gender, orientation and game theme setting
     *
     * @return true
     */
    public boolean updateBackground() {
        // Portrait or landscape is chosen first, then the player kind; a missing player counts as
        // male and a monster gets BgMonster in both orientations. Example: landscape and a female
        // non-monster give BgFemaleLandscape.
        ThemeManager.ThemeItem newThemeItem = null;

        if (getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
            if (getPlayerInfo() == null) {
                newThemeItem = ThemeManager.ThemeItem.BgMale;
            } else {
                if (getPlayerInfo().isMonster()) {
                    newThemeItem = ThemeManager.ThemeItem.BgMonster;
                } else if (getPlayerInfo().isMale()) {
                    newThemeItem = ThemeManager.ThemeItem.BgMale;
                } else {
                    newThemeItem = ThemeManager.ThemeItem.BgFemale;
                }
            }
        } else {
            if (getPlayerInfo() == null) {
                newThemeItem = ThemeManager.ThemeItem.BgMaleLandscape;
            } else {
                if (getPlayerInfo().isMonster()) {
                    newThemeItem = ThemeManager.ThemeItem.BgMonster;
                } else if (getPlayerInfo().isMale()) {
                    newThemeItem = ThemeManager.ThemeItem.BgMaleLandscape;
                } else {
                    newThemeItem = ThemeManager.ThemeItem.BgFemaleLandscape;
                }
            }
        }


        // Loads only when the item differs from the one already shown. Glide shows the item's
        // default resource while loading, when the load fails and when the theme path is null.
        if (newThemeItem != null && currentBackgroundItem != newThemeItem) {
            // player image
            Glide.with(this)
                    .load(ThemeManager.getThemePath(newThemeItem))
                    .error(newThemeItem.getDefaultResourceId())
                    .placeholder(newThemeItem.getDefaultResourceId())
                    .fallback(newThemeItem.getDefaultResourceId())
                    .centerCrop()
                    .into(playerImage);

            currentBackgroundItem = newThemeItem;
        }

        // Always true; applyTheme passes this result on.
        return true;
    }

    /**
     * Initializes the pie menu
     */
    private void initPieMenu() {
        // The menu is hidden for monsters and when there is no player.
        if (getPlayerInfo() != null && !getPlayerInfo().isMonster()) {
            arcMenu.setVisibility(View.VISIBLE);
        } else {
            arcMenu.setVisibility(View.GONE);
        }
        // Every menu button reports to onClick, which tells them apart by view id.
        genderItem = (ImageButton) arcMenu.findViewById(R.id.menu_gender);
        genderItem.setOnClickListener(this);
        superMunchkinItem = (ImageButton) arcMenu.findViewById(R.id.menu_super_munchkin);
        superMunchkinItem.setOnClickListener(this);
        ImageButton clazz = (ImageButton) arcMenu.findViewById(R.id.menu_class);
        clazz.setOnClickListener(this);
        halfbreedItem = (ImageButton) arcMenu.findViewById(R.id.menu_half_blood);
        halfbreedItem.setOnClickListener(this);
        ImageButton race = (ImageButton) arcMenu.findViewById(R.id.menu_race);
        race.setOnClickListener(this);

        if (preferences.getBoolean("lefthanded", false)) {

        }
    }

    /**
     * Updates the pie menu to show the current gender, halfblood, supermunchkin, and monster status
     */
    private void updatePieMenu() {
        // Does nothing without a player; each icon mirrors one flag of the current player.
        if (getPlayerInfo() != null) {
            if (getPlayerInfo().isMonster()) {
                arcMenu.setVisibility(View.GONE);
            } else {
                arcMenu.setVisibility(View.VISIBLE);
            }

            if (getPlayerInfo().isMale()) {
                genderItem.setImageResource(R.drawable.male);
            } else {
                genderItem.setImageResource(R.drawable.female);
            }

            if (getPlayerInfo().isHalfblood()) {
                halfbreedItem.setImageResource(R.drawable.halfbreed_on);
            } else {
                halfbreedItem.setImageResource(R.drawable.halfbreed_off);
            }

            if (getPlayerInfo().isSuperMunchkin()) {
                superMunchkinItem.setImageResource(R.drawable.super_munchkin_on);
            } else {
                superMunchkinItem.setImageResource(R.drawable.super_munchkin_off);
            }
        }
    }

    /**
     * The stored value is applied again in onViewCreated, so calling this before the view exists
     * still takes effect.
     */
    public void setMaximumLevel(int lvl) {
        this.maximumLevel = lvl;
        if (lvlCounter != null) {
            lvlCounter.setMaximumValue(maximumLevel);
        }
    }

    public int getMaximumLevel() {
        return maximumLevel;
    }

    public void reset() {
        // The minimum level and the neutral gear value 0, as set on the counters in onViewCreated.
        setLevel(SyraVioApplication.MINIMUM_LEVEL);
        setGear(0);
    }

    /**
     * Sets the current level
     */
    protected void setLevel(int level) {
        // The counter is set first and its value is read back into the player, so the player
        // stores whatever value the counter reports. The view must already be created.
        lvlCounter.setValue(level);

        if (playerInfo != null) {
            playerInfo.setLevel(lvlCounter.getValue());
        }
    }

    /**
     * Sets the current gear
     */
    protected void setGear(int gear) {
        // Same order as setLevel: counter first, then the counter's reported value goes into the
        // player.
        gearCounter.setValue(gear);

        if (playerInfo != null) {
            playerInfo.setGear(gearCounter.getValue());
        }
    }

    /**
     * Returns the current level+gear
     */
    public int getTotal() {
        // Reads the player, not the counters. Example: level 3 and gear 5 give 8; with no player
        // the result is 0.
        return playerInfo != null ? playerInfo.getLevel() + playerInfo.getGear() : 0;
    }

    public void setGearCounterVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        // GONE also removes the counter from layout, instead of leaving an empty gap.
        gearCounter.setVisibility(visibility);
    }


    @Override
    public void onChanged(CounterView counterView, int oldVal, int newVal) {
        // The counters are told apart by identity. The new value goes through setGear or setLevel
        // so player and counter agree, then the listener gets old and new values; example: gear
        // moving from 2 to 3 calls onGearChanged(this, 2, 3).
        if (counterView == gearCounter) {
            setGear(newVal);
            if (notifyChanges && onPlayerChangedListener != null) {
                onPlayerChangedListener.onGearChanged(this, oldVal, newVal);
            }
        } else if (counterView == lvlCounter) {
            setLevel(newVal);
            if (notifyChanges && onPlayerChangedListener != null) {
                onPlayerChangedListener.onLevelChanged(this, oldVal, newVal);
            }
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before the view is built, since onViewCreated reads visibility settings from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // If indexOf finds no match, which gives -1, the player from the bundle is kept as it is.
        if (getArguments() != null) {
            this.fight = getArguments().getBoolean(FIGHT);
            this.playerInfo = getArguments().getParcelable(PLAYER_INFO);
            if (playerInfo != null) {
                int index = getGameInfo().indexOf(playerInfo);
                if (index >= 0) {
                    playerInfo = getGameInfo().getPlayer(index);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The orientation has to be known before inflating, because it decides which layout is
        // used.
        detectOrientation(container);

        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            playerLayout = (ViewGroup) inflater.inflate(R.layout.player_land, container, false);
        } else {
            playerLayout = (ViewGroup) inflater.inflate(R.layout.player, container, false);
        }

        return playerLayout;
    }

    /**
     * Checks run in order: fight forces portrait; then the container's current size; then its
     * measured size; then the display size, but only when the game has one player; anything else
     * is portrait. Example: a container 800 wide and 480 high gives landscape. A square container
     * gives portrait, since width must be strictly greater.
     */
    private void detectOrientation(ViewGroup container) {
        boolean landscape = false;

        if (fight) {
            // always show vertically when fighting
            landscape = false;
        } else if (container != null && container.getWidth() > 0 && container.getHeight() > 0) {
            if (container.getWidth() > container.getHeight()) {
                landscape = true;
            }
        } else if (container != null && container.getMeasuredWidth() > 0 && container.getMeasuredHeight() > 0) {
            if (container.getMeasuredWidth() > container.getMeasuredHeight()) {
                landscape = true;
            }
        } else if (getGameInfo().getPlayerCount() == 1) {
            // Reached only when the container is null or has no size yet, which includes every
            // call from applyTheme.
            int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();

            if (width > height) {
                landscape = true;
            }
        }

        if (landscape) {
            setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            setOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Finds the views in the new layout, which replaces any earlier one after recreation,
        // since the instance is retained.
        arcMenu = (ArcMenu) view.findViewById(R.id.menu);
        playerImage = (ImageView) view.findViewById(R.id.iv_player);
        // A new image view is empty, so the background is loaded again even for the same item.
        currentBackgroundItem = null;


        lvlCounter = (CounterView) view.findViewById(R.id.lvl_counter);
        if (lvlCounter != null) {
            // Level runs from the application minimum up to maximumLevel; gear uses the
            // application's fixed bounds.
            lvlCounter.setMinimumValue(SyraVioApplication.MINIMUM_LEVEL);
            lvlCounter.setMaximumValue(maximumLevel);
            lvlCounter.setOnChangedListener(this);
        }

        gearCounter = (CounterView) view.findViewById(R.id.gear_counter);
        if (gearCounter != null) {
            gearCounter.setMaximumValue(SyraVioApplication.MAXIMUM_GEAR);
            gearCounter.setMinimumValue(SyraVioApplication.MINIMUM_GEAR);
            gearCounter.setOnChangedListener(this);
        }

        playerClassRace = (TextView) view.findViewById(R.id.tv_playerrace);
        // isInEditMode is true only inside the layout editor preview, where the custom font is not
        // applied.
        if (!view.isInEditMode()) {
            SyraVioApplication.applyFont(playerClassRace);
        }
        // The class and race line is visible by default; onSharedPreferenceChanged and
        // notifyDataSetChanged apply the same setting again later.
        boolean raceVisible = preferences.getBoolean("classRace", true);
        if (raceVisible) {
            playerClassRace.setVisibility(View.VISIBLE);
        } else {
            playerClassRace.setVisibility(View.GONE);
        }

        editPlayerName = (EditText) view.findViewById(R.id.tv_playername);
        if (!view.isInEditMode()) {
            SyraVioApplication.applyFont(editPlayerName);
        }
        // The name is one horizontally scrolling line. It starts out not focusable, so a tap has
        // to go through the touch listener below before it can be edited.
        editPlayerName.setHorizontallyScrolling(true);
        editPlayerName.setSingleLine();
        editPlayerName.setSelected(true);
        editPlayerName.setFocusable(false);
        // On touch the name tooltip is hidden and the field becomes focusable and takes focus.
        // Returning false lets the normal touch handling still place the cursor.
        editPlayerName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (nameTip != null) {
                    nameTip.hide();
                }
                editPlayerName.setFocusable(true);
                editPlayerName.requestFocusFromTouch();
                return false;
            }
        });
        // The player is written only when the text really differs from the stored name, and the
        // listener receives the PlayerInfo rather than this fragment.
        editPlayerName.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (playerInfo != null) {
                    String oldName = playerInfo.getName();
                    String newName = s.toString();

                    if (!TextUtils.equals(oldName, newName)) {
                        playerInfo.setName(newName);

                        if (notifyChanges && onPlayerChangedListener != null) {
                            onPlayerChangedListener.onNameChanged(playerInfo, oldName, newName);
                        }
                    }
                }
            }
        });
        // Any editor action, such as Done, ends editing and makes the field unfocusable again.
        // Returning false leaves the default handling of that action in place.
        editPlayerName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                editPlayerName.clearFocus();
                editPlayerName.setFocusable(false);
                return false;
            }
        });

        // A tap opens the camera and a long press offers to delete the current photo.
        profileView = (ImageView) view.findViewById(R.id.iv_profile);
        profileView.setOnClickListener(this);
        profileView.setOnLongClickListener(this);

        // The menu buttons must be bound before updatePieMenu can run, which happens later through
        // setPlayerInfo or the dialogs.
        initPieMenu();
        updateBackground();

        // A null key makes onSharedPreferenceChanged apply every setting once, and registering
        // afterwards delivers later changes one key at a time.
        if (getActivity() != null) {
            onSharedPreferenceChanged(preferences, null);
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        // The flag is off only around this refresh, so loading name, level and gear into the views
        // is not echoed to the listener.
        notifyChanges = false;
        notifyDataSetChanged();
        notifyChanges = true;
    }

    /**
     * True only outside a fight, only for the player at index 0 of the game, and only while
     * tooltips are enabled in the application.
     */
    protected boolean isTooltipVisible() {
        return !fight && getGameInfo().indexOf(getPlayerInfo()) == 0 && SyraVioApplication.getInstance().isTooltipsVisible();
    }

    /**
     * The first call with true shows both tips and sets the static flag. Any later call, even with
     * true, falls into the else branch and hides whichever tips exist. The name tip appears after
     * 5000 ms and the gear tip after 600 ms; each closes on a touch inside or outside it.
     */
    protected void setTooltipVisibility(boolean visible) {
        if (visible && !tipsShown) {
            tipsShown = true;

            if (nameTip == null) {
                nameTip = Tooltip.make(
                        getActivity(),
                        new Tooltip.Builder(101)
                                .anchor(editPlayerName, Tooltip.Gravity.BOTTOM)
                                .closePolicy(new Tooltip.ClosePolicy()
                                        .insidePolicy(true, false)
                                        .outsidePolicy(true, false), 8000)
                                .activateDelay(5500)
                                .showDelay(5000)
                                .text(getText(R.string.tooltip_name))
                                .maxWidth(500)
                                .withArrow(true)
                                .withOverlay(true)
                                .floatingAnimation(Tooltip.AnimationBuilder.SLOW)
                                .build()
                );

                nameTip.show();
            }

            if (gearTip == null) {
                gearTip = Tooltip.make(getActivity(),
                        new Tooltip.Builder(102)
                                .anchor(gearCounter, Tooltip.Gravity.LEFT)
                                .closePolicy(new Tooltip.ClosePolicy()
                                        .insidePolicy(true, false)
                                        .outsidePolicy(true, false), 8000)
                                .activateDelay(1100)
                                .showDelay(600)
                                .text(getText(R.string.tooltip_gear_counter))
                                .maxWidth(500)
                                .withArrow(true)
                                .withOverlay(true)
                                .floatingAnimation(Tooltip.AnimationBuilder.SLOW)
                                .build()
                );

                gearTip.show();
            }
        } else {
            if (nameTip != null) {
                nameTip.hide();
            }
            if (gearTip != null) {
                gearTip.hide();
            }
        }
    }

    /**
     * The picture is stored in the player before the view is updated, so the player keeps it even
     * while no view exists.
     */
    public void setProfilePicture(Bitmap bitmap) {
        if (playerInfo != null) {
            playerInfo.setProfile(bitmap);
        }
        if (profileView != null) {
            // landscape / portrait

            if (bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
                // Only a picture wider than tall gets the wide frame. Example: 640 by 480 gives
                // width photo_long and height photo_short; a square picture or null gets the tall
                // frame.
                profileView.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.photo_long);
                profileView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.photo_short);
            } else {
                profileView.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.photo_short);
                profileView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.photo_long);
            }

            // image
            if (bitmap != null) {
                profileView.setImageBitmap(bitmap);
            } else {
                profileView.setImageResource(R.drawable.profile_preview);
            }

            // The layout params were changed in place, so a new layout pass is needed for the size
            // to apply.
            profileView.requestLayout();
        }
    }

    /**
     * Showing the photo switches the name and class texts to the small font sizes, hiding it
     * switches them to the large ones.
     */
    public void setProfilePictureVisibility(boolean visible) {
        if (visible) {
            profileView.setVisibility(View.VISIBLE);

            if (editPlayerName != null) {
                editPlayerName.setTextSize(getResources().getInteger(R.integer.playerName_fontSize_small));
            }
            if (playerClassRace != null) {
                playerClassRace.setTextSize(getResources().getInteger(R.integer.playerRace_fontSize_small));
            }
        } else {
            profileView.setVisibility(View.GONE);

            if (editPlayerName != null) {
                editPlayerName.setTextSize(getResources().getInteger(R.integer.playerName_fontSize_large));
            }
            if (playerClassRace != null) {
                playerClassRace.setTextSize(getResources().getInteger(R.integer.playerRace_fontSize_large));
            }
        }
    }

    /**
     * An empty name is stored as null and the player must not be null. The player is updated
     * before the field, so for a non-empty name the watcher compares equal values when setText
     * fires it and does not notify again.
     */
    public void setPlayerName(String name) {
        if (TextUtils.isEmpty(name)) {
            name = null;
        }

        if (!TextUtils.equals(name, playerInfo.getName())) {
            playerInfo.setName(name);
        }

        if (editPlayerName != null) {
            // setText is skipped when the text already matches, which avoids resetting the field
            // while the user is typing.
            if (!TextUtils.equals(name, editPlayerName.getText())) {
                editPlayerName.setText(name);
            }
        }
    }

    /**
     * The background is refreshed on every call, but onGenderChanged fires only when the value
     * actually changes.
     */
    protected void setMale(boolean male) {
        if (getPlayerInfo() != null) {
            boolean oldVal = getPlayerInfo().isMale();

            getPlayerInfo().setMale(male);
            updateBackground();

            if (oldVal != male && getOnPlayerChangedListener() != null) {
                getOnPlayerChangedListener().onGenderChanged(getPlayerInfo(), oldVal, male);
            }
        }
    }

    /**
     * The visible text is rebuilt only when the view is bound.
     */
    protected void setPlayerRace(List<String> race) {
        playerInfo.addRace(race);
        if (playerClassRace != null) {
            updateRaceString();
        }
    }

    /**
     * Races and classes are each joined with a comma and divided by a slash. Example: races Elf
     * and Dwarf with class Wizard give "Elf, Dwarf / Wizard"; two empty lists give " / ".
     */
    protected void updateRaceString() {
        StringBuilder sb = new StringBuilder();
        List<String> race = getPlayerInfo().getRace();
        List<String> playerClass = getPlayerInfo().getClazz();

        sb.append(TextUtils.join(", ", race)).append(" / ").append(TextUtils.join(", ", playerClass));

        if (playerClassRace != null) {
            playerClassRace.setText(sb.toString());
        }
    }

    protected void setPlayerClass(List<String> clazz) {
        playerInfo.addClazz(clazz);

        if (playerClassRace != null) {
            updateRaceString();
        }
    }

    /**
     * Only the profile case consumes the press; for the gear counter the tooltip is hidden and the
     * press is passed on.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean consume = false;
        switch (view.getId()) {
            case R.id.iv_profile:
                showPortraitMenu(view);
                consume = true;
                break;
            case R.id.gear_counter:
                if (gearTip != null) {
                    gearTip.hide();
                }
                break;
        }
        return consume;
    }

    /**
     * Opens the class selection dialog
     */
    private void openClassSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A new list is built so that inserting the super munchkin entry at index 0 leaves the
        // configured class list unchanged.
        List<String> classesList = new ArrayList<String>(SyraVioApplication.getInstance()
                .getConfiguration().getClasses());
        classesList.add(0, getString(R.string.super_munchkin));

        final String[] classes = classesList.toArray(new String[0]);
        final boolean[] selection = new boolean[classes.length];
        // Index 0 shows the super munchkin flag, and each later index is checked when the player
        // already has that class.
        selection[0] = getPlayerInfo().isSuperMunchkin();
        for (int i = 1; i < classes.length; ++i) {
            if (getPlayerInfo().getClazz().contains(classes[i])) {
                selection[i] = true;
            } else {
                selection[i] = false;
            }
        }
        builder.setMultiChoiceItems(classes, selection, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Index 0 toggles the flag; any other index adds or removes that class from the
                // player.
                if (which == 0) {
                    getPlayerInfo().setSuperMunchkin(isChecked);
                } else {
                    if (isChecked) {
                        getPlayerInfo().addClazz(classes[which]);
                    } else {
                        getPlayerInfo().removeClazz(classes[which]);
                    }
                }

                // update checked items
                AlertDialog alertDialog = (AlertDialog) dialog;
                // The check marks from index 1 on are reset from the player's class list after
                // every click, so the dialog shows what the player holds once the add or remove
                // has run.
                for (int i = 1; i < classes.length; ++i) {
                    if (getPlayerInfo().getClazz().contains(classes[i])) {
                        alertDialog.getListView().setItemChecked(i, true);
                        selection[i] = true;
                    } else {
                        alertDialog.getListView().setItemChecked(i, false);
                        selection[i] = false;
                    }
                }
            }
        });

        // The dismiss listener is attached after show; once the dialog closes it refreshes the
        // class text and the menu icons in one step.
        AlertDialog dialog = builder.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateRaceString();
                updatePieMenu();
            }
        });
    }

    /**
     * Opens the race selection dialog
     */
    private void openRaceSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A copy, as with classes, with the halfblood entry at index 0 and the configured races
        // after it.
        List<String> racesList = new ArrayList<String>(SyraVioApplication.getInstance()
                .getConfiguration().getRaces());
        racesList.add(0, getString(R.string.halfblood));

        final String[] races = racesList.toArray(new String[0]);
        final boolean[] selection = new boolean[races.length];
        selection[0] = getPlayerInfo().isHalfblood();
        for (int i = 1; i < races.length; ++i) {
            if (getPlayerInfo().getRace().contains(races[i])) {
                selection[i] = true;
            } else {
                selection[i] = false;
            }
        }
        builder.setMultiChoiceItems(races, selection, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Index 0 toggles halfblood; any other index adds or removes that race, after
                // which the checks are reset from the player's races.
                if (which == 0) {
                    getPlayerInfo().setHalfblood(isChecked);
                } else {
                    if (isChecked) {
                        getPlayerInfo().addRace(races[which]);
                    } else {
                        getPlayerInfo().removeRace(races[which]);
                    }
                }

                // update checked items
                for (int i = 1; i < races.length; ++i) {
                    if (getPlayerInfo().getRace().contains(races[i])) {
                        ((AlertDialog) dialog).getListView().setItemChecked(i, true);
                        selection[i] = true;
                    } else {
                        ((AlertDialog) dialog).getListView().setItemChecked(i, false);
                        selection[i] = false;
                    }
                }
            }
        });

        AlertDialog dialog = builder.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateRaceString();
                updatePieMenu();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each menu action ends with toggleMenu to close the arc menu. The class and race entries
        // open dialogs, which refresh the text only when they are dismissed.
        switch (view.getId()) {
            case R.id.menu_gender:
                // toggle gender
                setMale(!getPlayerInfo().isMale());
                updatePieMenu();
                arcMenu.toggleMenu();
                break;
            case R.id.menu_super_munchkin:
                getPlayerInfo().setSuperMunchkin(!getPlayerInfo().isSuperMunchkin());
                updateRaceString();
                updatePieMenu();
                arcMenu.toggleMenu();
                break;
            case R.id.menu_class:
                openClassSelection();
                arcMenu.toggleMenu();
                break;
            case R.id.menu_half_blood:
                getPlayerInfo().setHalfblood(!getPlayerInfo().isHalfblood());
                updateRaceString();
                updatePieMenu();
                arcMenu.toggleMenu();
                break;
            case R.id.menu_race:
                openRaceSelection();
                arcMenu.toggleMenu();
                break;
            case R.id.iv_profile:
                openCamera();
                break;
            case R.id.gear_counter:
                if (gearTip != null) {
                    gearTip.hide();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration from onViewCreated; onSharedPreferenceChanged calls getView(),
        // which is null once the view is gone.
        if (getActivity() != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .unregisterOnSharedPreferenceChangeListener(this);

        }

        super.onDestroyView();
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    /**
     * Replaces the player and refreshes every view with notifications off, so the swap is not
     * reported as edits.
     */
    public void setPlayerInfo(PlayerInfo playerinfo) {
        this.notifyChanges = false;

        this.playerInfo = playerinfo;
        this.notifyDataSetChanged();
        this.updatePieMenu();
        this.updateBackground();

        this.notifyChanges = true;
    }

    public boolean isFight() {
        return fight;
    }

    /**
     * Entering or leaving a fight shows or hides the tooltips again.
     */
    public void setFight(boolean fight) {
        this.fight = fight;

        setTooltipVisibility(isTooltipVisible());
    }

    /**
     * Pushes every player field into the views and requires the view to exist. A monster hides the
     * photo and the class line; otherwise the profilePicture and classRace preferences decide,
     * both visible by default.
     */
    public void notifyDataSetChanged() {
        if (playerInfo != null) {
            setPlayerName(playerInfo.getName());
            // The player's own lists are passed back in, mainly so the class and race line is
            // rebuilt.
            setPlayerRace(playerInfo.getRace());
            setPlayerClass(playerInfo.getClazz());
            setLevel(playerInfo.getLevel());
            setGear(playerInfo.getGear());
            setMale(playerInfo.isMale());
            setProfilePicture(playerInfo.getProfile());

            if (playerInfo.isMonster()) {
                profileView.setVisibility(View.GONE);
                playerClassRace.setVisibility(View.GONE);
            } else {
                boolean cameraVisible = preferences.getBoolean("profilePicture", true);
                if (cameraVisible) {
                    profileView.setVisibility(View.VISIBLE);
                } else {
                    profileView.setVisibility(View.GONE);
                }

                boolean raceVisible = preferences.getBoolean("classRace", true);
                if (raceVisible) {
                    playerClassRace.setVisibility(View.VISIBLE);
                } else {
                    playerClassRace.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The popup appears only when the player has a picture; its one entry clears the picture
     * through setProfilePicture(null).
     */
    protected void showPortraitMenu(View view) {
        if (playerInfo.getProfile() != null) {
            // fetch context
            Context context = view.getContext();

            // initialize and configure popup
            PopupMenu popupMenu = new PopupMenu(context, view);
            {
                Menu menu = popupMenu.getMenu();

                menu.add(0, ACTION_DELETE_PICTURE, 0, R.string.btn_delete_picture).setIcon(android.R.drawable.ic_menu_delete);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    boolean handled = false;

                    switch (menuItem.getItemId()) {
                        case ACTION_DELETE_PICTURE:
                            setProfilePicture(null);
                            handled = true;
                            break;
                    }

                    return handled;
                }
            });

            popupMenu.show();
        }
    }

    public void startFight() {
        getGameInfo().setSelectedPlayer(playerInfo);
        // The result arrives in onActivityResult under this same request code, which reloads the
        // views on RESULT_OK. The selected player must be set before the activity starts.
        startActivityForResult(new Intent(getActivity(), FightActivity.class), BaseGameActivity.REQUEST_FIGHT);
    }

    /**
     * Every lookup goes through the application's single GameInfo, the same one the player was
     * matched against in onCreate.
     */
    protected GameInfo getGameInfo() {
        return SyraVioApplication.getInstance().getGameInfo();
    }


    /**
     * Without an output location, the capture result carries only a small bitmap in its "data"
     * extra, which onActivityResult reads.
     */
    public void openCamera() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(camera, REQUEST_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is handled only on RESULT_OK; a cancelled capture or fight leaves
        // everything unchanged.
        switch (requestCode) {
            case REQUEST_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The thumbnail is taken from the extras; a null bitmap is ignored.
                    Bitmap pic = (Bitmap) data.getExtras().get("data");

                    if (pic != null) {
                        Debug.verbose("setting picture for player" + playerInfo);

                        setProfilePicture(pic);
                    }
                }
                break;
            case BaseGameActivity.REQUEST_FIGHT:
                if (resultCode == Activity.RESULT_OK) {
                    // The fight screen works on the game's shared player, so the views are
                    // reloaded from it.
                    notifyDataSetChanged();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the orientation and background are refreshed here; the layout inflated for the old
        // orientation stays in place.
        super.onConfigurationChanged(newConfig);

        applyTheme();
    }

    /**
     * Passing no container means only the fight flag or the one-player display check can decide,
     * so with two or more players this always gives portrait.
     */
    public boolean applyTheme() {
        detectOrientation(null);
        return updateBackground();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key applies every block; otherwise only the block for the changed key runs. Gear
        // counter and photo are shown by default.
        if (key == null || "gearCounter".equals(key)) {
            boolean gearVisible = sharedPreferences.getBoolean("gearCounter", true);
            setGearCounterVisibility(gearVisible);
        }

        if (key == null || "profilePicture".equals(key)) {
            boolean cameraVisible = sharedPreferences.getBoolean("profilePicture", true);
            setProfilePictureVisibility(cameraVisible);
        }

        if (key == null || "classRace".equals(key)) {
            boolean raceVisible = sharedPreferences.getBoolean("classRace", true);
            if (raceVisible) {
                // The view is looked up again through getView(), so this needs a live view, which
                // the registration lifetime ensures.
                getView().findViewById(R.id.tv_playerrace).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.tv_playerrace).setVisibility(View.GONE);
            }
        }

        // A new theme has other images for the same item, so the stored item is cleared before
        // applyTheme runs.
        if ("theme".equals(key)) {
            // A new theme has other images for the same item, so the background is loaded again.
            currentBackgroundItem = null;
        }
        if (key == null || "theme".equals(key)) {
            applyTheme();
        }

        // Tooltips and the level maximum need a player, and monsters never get the level maximum.
        if (getPlayerInfo() != null) {
            if (key == null || "tooltips".equals(key)) {
                setTooltipVisibility(isTooltipVisible());
            }

            if (!getPlayerInfo().isMonster()) {
                if (key == null || "levelMaximum".equals(key)) {
                    int max = 10;
                    try {
                        // The maximum is stored as a string. Example: "15" gives 15, while text
                        // that cannot be parsed leaves the default of 10.
                        max = Integer.valueOf(sharedPreferences.getString("levelMaximum", "10"));
                    } catch (NumberFormatException exception) {
                        // ignore
                    }
                    setMaximumLevel(max);
                }
            }
        }
    }

    /**
     * May be null; every caller checks for null before notifying.
     */
    public OnPlayerChangedListener getOnPlayerChangedListener() {
        return onPlayerChangedListener;
    }

    public void setOnPlayerChangedListener(OnPlayerChangedListener onPlayerChangedListener) {
        this.onPlayerChangedListener = onPlayerChangedListener;
    }
}
