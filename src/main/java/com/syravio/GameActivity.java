/*
 * Runs the game screen. A tabbed view pager shows one player per page, or two side by side in
 * landscape when there is more than one player. A dice view rolls on tap or, if the preference
 * allows, on a shake. Adding or removing a player from the menu changes the shared game info and
 * the pager adapter together, and a removal offers an undo. A Bluetooth scan goes from an enable
 * request to a device list, then into a background DeviceChecker. The checker connects to each
 * chosen address and is woken by onConnected, onConnectFailed and an incoming "add_info" command.
 * Reaching the maximum level opens a victory screen, and an OK result from it closes this one.
 */
package com.syravio;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.rallerio.guilib.util.Debug;
import com.syravio.data.GameInfo;
import com.syravio.data.PlayerInfo;
import com.syravio.fragment.PlayerFragment;
import com.syravio.util.BluetoothService;
import com.syravio.view.DiceView;
import com.syravio.view.adapter.PlayerPagerAdapter;
import com.syravio.view.listener.OnPlayerChangedListener;
import com.syravio.view.listener.ShakeListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GameActivity extends BaseGameActivity implements View.OnClickListener, OnPlayerChangedListener, BluetoothService.BluetoothServiceListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so
     * each must have its own value.
     */
    private static final int REQUEST_FINISH = 2;
    private static final int REQUEST_TRANSFER = 3;
    private static final int REQUEST_CONNECT_DEVICE = 4;
    private static final int REQUEST_ENABLE_BT = 5;

    /**
     * Connects to each queued device in turn and waits for it to confirm by sending its player infos.
     */
    class DeviceChecker extends AsyncTask<String, Integer, Set<String>> {
        /**
         * Both waits are capped at 10 000 ms. A device that never connects holds the queue for up
         * to 10 s, and one that connects but never answers holds it for up to 20 s.
         */
        private static final int CONNECT_DELAY = 1000 * 10;
        private static final int RESPONSE_DELAY = 1000 * 10;

        /**
         * Protected so the activity can queue more addresses while the task runs. It must only be
         * changed while holding this checker's monitor.
         */
        protected Set<String> mCheckDevices = new HashSet<>();
        /**
         * The confirmed, failed and connected sets are filled from Bluetooth callbacks through the
         * synchronized add methods. None of them is cleared during a task, so an address that
         * connected once still counts as connected if it is checked again.
         */
        private Set<String> mConfirmedDevices = new HashSet<>();
        private Set<String> mFailedDevices = new HashSet<>();
        private Set<String> mConnectedDevices = new HashSet<>();

        public DeviceChecker() {
        }

        /**
         * Called from onConnected. The notify ends the loop's current wait early, so the check
         * goes on at once instead of running out the full delay. Being synchronized provides the
         * monitor that notify requires.
         */
        public synchronized void addConnectedDevice(String address) {
            mConnectedDevices.add(address);
            notify();
        }

        /**
         * Called when an "add_info" reply arrives. It wakes the loop out of its response wait.
         */
        public synchronized void addConfirmedDevice(String address) {
            mConfirmedDevices.add(address);
            notify();
        }

        /**
         * A failure also wakes the loop. The address is then missing from the connected set, so
         * the loop records it as failed again, which the set ignores.
         */
        public synchronized void addFailedDevice(String address) {
            mFailedDevices.add(address);
            notify();
        }

        @Override
        protected synchronized Set<String> doInBackground(String... params) {
            // Duplicate addresses in the arguments collapse into a single check.
            mCheckDevices.addAll(Arrays.asList(params));
            int progress = 0;
            while (!mCheckDevices.isEmpty()) {
                // A HashSet has no order, so queued addresses, including ones added mid-run, are
                // checked in no fixed sequence.
                String address = mCheckDevices.iterator().next();
                Debug.verbose("Checking " + address);

                getBluetoothService().connect(address);
                try {
                    // Waking by notify throws nothing. The catch only covers an interrupt, which
                    // is logged before the connection check goes ahead as usual.
                    wait(CONNECT_DELAY);
                } catch (InterruptedException e) {
                    Debug.verbose("Wakeup call connect");
                }
                if (mConnectedDevices.contains(address)) {
                    // The peer's onCommandReceived answers this with one "add_info" per player,
                    // and the first answer to arrive marks the peer as confirmed.
                    getBluetoothService().sendCommand("send_add_info");
                    try {
                        wait(RESPONSE_DELAY);
                    } catch (InterruptedException e) {
                        Debug.verbose("Wakeup call message");
                    }

                    if (mConfirmedDevices.contains(address)) {
                        Debug.verbose("Success adding device " + address + " checking next");
                    } else {
                        Debug.verbose("No response received from " + address);
                        mFailedDevices.add(address);
                    }
                } else {
                    Debug.verbose("Couldn't connect with " + address);
                    mFailedDevices.add(address);
                }
                // The address is removed only after its check is complete, so addresses queued
                // during its waits stay in the set and keep the loop going.
                mCheckDevices.remove(address);
                progress++;
                // The progress value is the number of addresses finished so far; for example, it
                // is 3 after the third one.
                publishProgress(progress);
            }
            // Returns the live confirmed set, which may also hold addresses that confirmed outside
            // the queue.
            return mConfirmedDevices;
        }

        @Override
        protected void onPostExecute(Set<String> result) {
            if (result.isEmpty()) {
                Toast.makeText(GameActivity.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(GameActivity.this, "Connected to " + result.size() + " device", Toast.LENGTH_LONG).show();
                SyraVioApplication.getInstance().confirmedDevices.addAll(result);
            }
            super.onPostExecute(result);
        }
    }

    private ViewPager mPager;
    private PlayerPagerAdapter mPagerAdapter;
    private ShakeListener mShaker;
    private DiceView ivDice6;

    private TabLayout tabLayout;

    /**
     * Null until the first device is picked, and replaced only once the previous task has
     * finished.
     */
    private DeviceChecker mDeviceChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.game);

        ivDice6 = (DiceView) findViewById(R.id.iv_dice);
        ivDice6.setOnClickListener(this);

        // Builds the pager and tabs from the current game info.
        initViewPager(getGameInfo());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null || "rollDice".equals(key)) {
            boolean rollDice = sharedPreferences.getBoolean("rollDice", true);
            if (rollDice) {
                ivDice6.setVisibility(View.VISIBLE);
            } else {
                ivDice6.setVisibility(View.GONE);
            }
        }
        if (key == null || "shakeRollDice".equals(key)) {
            boolean shakeRollDice = sharedPreferences.getBoolean("shakeRollDice", true);
            if (shakeRollDice) {
                registerShakeDice();
            } else {
                unregisterShakeDice();
            }
        }

        if (key == null || "editions".equals(key)) {
            // Editions live in a separate configuration that is reloaded from the same
            // preferences.
            SyraVioApplication.getInstance().getConfiguration().reload(sharedPreferences);
        }

        // The base class handles its own keys after this screen's keys.
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    /**
     * Uses two views per page only when there is more than one player and the screen is landscape;
     * otherwise it uses one. The adapter is reassigned only when that count changes. For example,
     * adding a second player in landscape changes the count from 1 to 2 and resets the adapter.
     * The tabs are always rebuilt so their number and names match the players.
     */
    private void updateViewPagerAdapter(GameInfo gameInfo) {
        final boolean changed;
        if (gameInfo.getPlayerCount() > 1 && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            changed = mPagerAdapter.getViewsPerPage() != 2;
            mPagerAdapter.setViewsPerPage(2);
        } else {
            changed = mPagerAdapter.getViewsPerPage() != 1;
            mPagerAdapter.setViewsPerPage(1);
        }
        mPagerAdapter.setOnPlayerChangedListener(this);
        if (changed) {
            mPager.setAdapter(mPagerAdapter);
        }
        tabLayout.setupWithViewPager(mPager);
    }

    /**
     * Builds a fresh adapter over the game's player list, using the same two-per-page rule as
     * updateViewPagerAdapter.
     */
    private void initViewPagerAdapter(GameInfo gameInfo) {
        if (gameInfo.getPlayerCount() > 1 && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            mPagerAdapter = new PlayerPagerAdapter(getFragmentManager(), gameInfo.getPlayers(), 2);
        } else {
            mPagerAdapter = new PlayerPagerAdapter(getFragmentManager(), gameInfo.getPlayers(), 1);
        }
        mPagerAdapter.setOnPlayerChangedListener(this);
        mPager.setAdapter(mPagerAdapter);
    }

    private void initViewPager(GameInfo gameInfo) {
        // The pager has to be found before the adapter is built, because the adapter is set on it
        // there. The tabs are wired afterwards so they are built from the adapter's pages.
        mPager = (ViewPager) findViewById(R.id.pager);
        initViewPagerAdapter(gameInfo);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab moves the pager to the same position.
                mPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation rebuilds the pager with a new adapter so the views-per-page rule is applied
        // again for the new orientation.
        initViewPager(getGameInfo());
    }

    @Override
    public void onLevelChanged(PlayerFragment playerLayout, int oldVal, int newVal) {
        // At or above the maximum level the victory screen opens. An OK result from it then
        // finishes this activity in onActivityResult.
        if (newVal >= playerLayout.getMaximumLevel()) {
            Intent intent = new Intent(this, VictoryActivity.class);
            startActivityForResult(intent, REQUEST_FINISH);
        }
    }

    @Override
    public void onGearChanged(PlayerFragment playerLayout, int oldVal, int newVal) {

    }

    @Override
    public void onNameChanged(PlayerInfo info, String oldVal, String newVal) {
        // A tab's index matches the player's index in the game info. A negative index means the
        // player is no longer in the game, and no tab is changed.
        int index = getGameInfo().indexOf(info);
        if (index >= 0) {
            tabLayout.getTabAt(index).setText(newVal);
        }
    }

    @Override
    public void onGenderChanged(PlayerInfo info, boolean oldVal, boolean newVal) {
    }

    protected PlayerFragment getPlayerFragment() {
        Fragment fragment = mPagerAdapter.getPlayerFragment(mPager.getCurrentItem());
        // Returns null when the current page has no fragment or its fragment is not a
        // PlayerFragment.
        return fragment instanceof PlayerFragment ? (PlayerFragment) fragment : null;
    }

    private void unregisterShakeDice() {
        if (mShaker != null) {
            // The callback is detached before the reference is dropped, so a late shake cannot
            // roll the dice.
            mShaker.setOnShakeListener(null);
            mShaker = null;
        }
    }

    /**
     * Does nothing if a listener already exists, which keeps repeated preference changes from
     * stacking listeners. If the constructor throws UnsupportedOperationException, the field stays
     * null and shaking stays off. Each shake vibrates for 100 ms and then rolls.
     */
    private void registerShakeDice() {
        if (mShaker == null) {
            final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            try {
                mShaker = new ShakeListener(this);
                mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
                    @Override
                    public void onShake() {
                        vibe.vibrate(100);
                        ivDice6.rollDice6();
                    }
                });
            } catch (UnsupportedOperationException e) {
                mShaker = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_dice:
                ivDice6.rollDice6();
                break;
        }
    }

    @Override
    public boolean applyTheme() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // The shake listener is resumed and paused along with the activity lifecycle. It is null
        // whenever shaking is off.
        if (mShaker != null) {
            mShaker.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mShaker != null) {
            mShaker.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The game is saved whenever this screen is destroyed, including after a victory, and the
        // player names are kept for the next new game.
        SyraVioApplication.getInstance().saveGameInfo();
        getGameInfo().storePlayerNames();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.option_remove_player);
        if (item != null) {
            // Remove is enabled only with two or more players, so the menu cannot empty the game.
            item.setEnabled(getGameInfo().getPlayerCount() > 1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Fight acts on the player on the current page and is skipped when there is no player
            // fragment.
            case R.id.option_fight: {
                PlayerFragment playerFragment = getPlayerFragment();
                if (playerFragment != null) {
                    playerFragment.startFight();
                }
            }
            break;
            case R.id.option_add_player: {
                PlayerInfo playerInfo = new PlayerInfo();
                String playerName = SyraVioApplication
                        .getInstance().getResources().getString(R.string.label_player, getGameInfo().getPlayerCount() + 1);
                playerInfo.setName(playerName);
                // The game info and the adapter are changed together so that page, tab and player
                // indices stay in step.
                getGameInfo().addPlayer(playerInfo);
                mPagerAdapter.addPlayer(playerInfo);

                updateViewPagerAdapter(getGameInfo());
                Snackbar.make(mPager, R.string.player_added, Snackbar.LENGTH_SHORT).show();
                result = super.onOptionsItemSelected(item);
            }
            break;
            case R.id.option_remove_player: {
                // The player on the current page is removed. Undo puts the same object back at the
                // same index; for example, removing index 1 of 3 and then undoing restores it at
                // index 1.
                final int oldIndex = mPager.getCurrentItem();
                final PlayerInfo info = getGameInfo().removePlayer(oldIndex);
                mPagerAdapter.removePlayer(oldIndex);
                updateViewPagerAdapter(getGameInfo());

                Snackbar.make(mPager, getString(R.string.player_removed, info.getName()), Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getGameInfo().addPlayer(oldIndex, info);
                                mPagerAdapter.addPlayer(oldIndex, info);
                                updateViewPagerAdapter(getGameInfo());
                            }
                        }).show();
                result = super.onOptionsItemSelected(item);
            }
            break;
            case R.id.scan: {
                // With Bluetooth off, the system is asked to turn it on first; the result moves on
                // to the device list.
                if (!isBluetoothEnabled()) {
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                    break;
                }
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);

            }
            break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FINISH: {
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
            }
            break;
            case REQUEST_TRANSFER: {
                // A transfer result is only logged.
                Debug.verbose("Transfering bonus infos and level");
            }
            break;
            case REQUEST_CONNECT_DEVICE: {
                if (resultCode == Activity.RESULT_OK) {
                    // The device list returns the chosen address as an extra.
                    String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    Debug.verbose("Connecting with " + address);
                    // An AsyncTask can run only once, so a finished checker is replaced. One that
                    // has not finished gets the address added to its queue instead.
                    if (mDeviceChecker == null || mDeviceChecker.getStatus() == AsyncTask.Status.FINISHED) {
                        Debug.verbose("Starting new device checker for " + address);
                        mDeviceChecker = new DeviceChecker();
                        mDeviceChecker.execute(address);
                    } else {
                        Debug.verbose("Adding address to existing device checker " + address);
                        // The checker's loop holds its monitor except while it waits, so the set
                        // is changed only then.
                        synchronized (mDeviceChecker) {
                            mDeviceChecker.mCheckDevices.add(address);
                        }
                    }
                }
            }
            break;
            case REQUEST_ENABLE_BT: {
                if (resultCode == Activity.RESULT_OK) {
                    // Once Bluetooth is on, the flow continues to the device list just as a scan
                    // does.
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    Debug.verbose("BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void initBluetoothService(BluetoothService service) {
        // Routes connection events and received commands to this activity's callbacks.
        service.setBluetoothServiceListener(this);
    }

    @Override
    public boolean onCommandReceived(String cmd, String params) {
        boolean handled = true;
        // "send_connect_info" is answered with the first player's JSON. "send_add_info" is
        // answered with one "add_info" per player, in list order.
        if (cmd.equals("send_connect_info")) {
            final PlayerInfo player = getGameInfo().getPlayer(0);
            getBluetoothService().sendCommand("connect_info", player.toJson());
        } else if (cmd.equals("send_add_info")) {
            for (PlayerInfo player : getGameInfo().getPlayers()) {
                getBluetoothService().sendCommand("add_info", player.toJson());
            }
        } else if (cmd.equals("add_info")) {
            // An incoming "add_info" confirms the sending device for the checker. The method still
            // returns false, reporting the command as unhandled to its caller.
            if (mDeviceChecker != null) {
                mDeviceChecker.addConfirmedDevice(getBluetoothService().getRemoteAddress());
            }
            handled = false;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onConnected(String deviceName, String deviceAddress) {
        // Connection events matter only while a checker exists, and without one they are ignored.
        if (mDeviceChecker != null) {
            mDeviceChecker.addConnectedDevice(deviceAddress);
        }
    }

    @Override
    public void onConnectFailed(String deviceName, String deviceAddress) {
        if (mDeviceChecker != null) {
            mDeviceChecker.addFailedDevice(deviceAddress);
        }
    }

    protected PlayerInfo getPlayerInfo() {
        // The current page position is used as the player index.
        return getGameInfo().getPlayer(mPager.getCurrentItem());
    }
}
