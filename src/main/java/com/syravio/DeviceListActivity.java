/*
 * Lets the user pick a Bluetooth device. onCreate fills the list with the bonded devices and
 * registers a receiver. The scan button starts discovery, whose ACTION_FOUND broadcasts add more
 * rows through the same addDevice. A row click ends the activity with the address cut from the end
 * of that row. The cancel result is set in onCreate, so any exit other than a row click reports a
 * cancel, and the receiver stays registered from onCreate until onDestroy.
 */
package com.syravio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those a scan finds. Picking one returns RESULT_OK with its address
 * under EXTRA_DEVICE_ADDRESS; leaving otherwise returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Each row is the device name, a line break and the address, which is 17 characters long.
     */
    private static final int ADDRESS_LENGTH = 17;

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> devices;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                addDevice(device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setResult(RESULT_CANCELED);

        devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.devices);
        list.setAdapter(devices);
        list.setOnItemClickListener(this);
        findViewById(R.id.button_scan).setOnClickListener(this);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    private void addDevice(BluetoothDevice device) {
        String row = device.getName() + "\n" + device.getAddress();
        // getPosition compares whole rows, so a bonded device that a scan also finds, or a device
        // found twice, is listed only once.
        if (devices.getPosition(row) < 0) {
            devices.add(row);
        }
    }

    @Override
    public void onClick(View v) {
        // The scan button: found devices arrive as ACTION_FOUND broadcasts.
        if (bluetoothAdapter.isDiscovering()) {
            // A running scan is cancelled first, so a click restarts discovery instead of leaving
            // the old scan going.
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Discovery is stopped before leaving, as onDestroy also does.
        bluetoothAdapter.cancelDiscovery();
        String row = devices.getItem(position);
        Intent result = new Intent();
        // For the row "Other phone\n00:11:22:33:44:55" the last ADDRESS_LENGTH characters are
        // "00:11:22:33:44:55", whatever the name part holds.
        result.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.length() - ADDRESS_LENGTH));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        bluetoothAdapter.cancelDiscovery();
        // This pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
