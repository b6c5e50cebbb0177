/*
 * Adds Bluetooth to BaseActivity for game screens. The adapter is looked up when the activity is
 * constructed and is null on devices without Bluetooth. A BluetoothService is created lazily at
 * most once and passed to the subclass's initBluetoothService. onStart creates the service only
 * when Bluetooth is enabled, onResume starts it while it is in STATE_NONE, and onDestroy stops it
 * and cancels discovery. Game state comes from the application singleton, so every game activity
 * shares it.
 */
package com.syravio;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.syravio.data.GameInfo;
import com.syravio.util.BluetoothService;

public abstract class BaseGameActivity extends BaseActivity {

    /**
     * Every Bluetooth path checks this for null before using it.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Null until getBluetoothService runs on a device that has an adapter.
     */
    private BluetoothService mBluetoothService = null;

    // Result codes
    public static final int REQUEST_VICTORY = 2;

    public static final int REQUEST_FIGHT = 3;

    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 4;
    public static final int REQUEST_ENABLE_BT = 5;

    public static final String CMD_CONNECT_INFO="connect_info";

    public static final String CMD_REQUEST_CONNECT_INFO="send_connect_info";

    public static final String CMD_ADD_INFO ="add_info";

    public static final String CMD_REQUEST_ADD_INFO="send_add_info";


    public BaseGameActivity() {


        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    protected boolean isBluetoothAvailable(){
        return mBluetoothAdapter!=null;
    }

    protected boolean isBluetoothEnabled(){
        return isBluetoothAvailable() && mBluetoothAdapter.isEnabled();
    }
    /**
     * The same GameInfo instance is returned to every activity through the SyraVioApplication
     * singleton.
     */
    public GameInfo getGameInfo(){
        return SyraVioApplication.getInstance().getGameInfo();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=false;
        switch (item.getItemId()) {
            case R.id.discoverable:
                // Reachable only while the item is visible, which onPrepareOptionsMenu allows only
                // when an adapter exists, so a service is returned here.
                getBluetoothService().ensureDiscoverable();
                result=true;
                break;
        }
        // Unhandled items fall through to BaseActivity, which handles the settings item.
        return result ? result : super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.discoverable);
        if (menuItem != null) {
            // Hidden on devices without Bluetooth, since these actions need the service.
            menuItem.setVisible(isBluetoothAvailable());
        }
        menuItem = menu.findItem(R.id.scan);
        if (menuItem != null) {
            menuItem.setVisible(isBluetoothAvailable());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns null when there is no adapter; the subclass configures the service before its first
     * use.
     */
    protected BluetoothService getBluetoothService() {
        if (mBluetoothService == null && mBluetoothAdapter != null) {
            mBluetoothService = new BluetoothService(this);
            initBluetoothService(mBluetoothService);
        }
        return mBluetoothService;
    }

    protected abstract void initBluetoothService(BluetoothService bluetoothService);

    @Override
    protected void onDestroy() {
        // BaseActivity releases the wake lock and closes theming before Bluetooth is stopped here.
        super.onDestroy();

        // Stop the Bluetooth services
        if (mBluetoothService != null)
            mBluetoothService.stop();
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
    }
    @Override
    protected void onStart() {
        super.onStart();

        // The service is created only when Bluetooth is on; otherwise it stays null and onResume
        // does nothing.
        if(isBluetoothAvailable() && isBluetoothEnabled()) {
            getBluetoothService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity
        // returns.
        if (mBluetoothService != null) {
            // Only if the service is in its initial state do we know that
            // we haven't started already
            if (mBluetoothService.getState() == BluetoothService.STATE_NONE) {
                // Start the Bluetooth services
                mBluetoothService.start();
            }
        }
    }
}
