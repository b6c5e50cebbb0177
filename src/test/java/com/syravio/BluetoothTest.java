/*
 * Drives the game's Bluetooth features end to end under Robolectric. A bonded phone is set up
 * before each test, and pickPhone walks the device list to hand its address to the game.
 * OtherPhone plays the remote side by reading and writing the shadow socket's streams with the
 * same two-string framing that the service uses. The tests cover the system requests from the
 * menu, the device list, the connect handshake, a refused connection, helper requests during a
 * fight, and the hidden items without Bluetooth support.
 */
package com.syravio;

import static com.syravio.Host.fight;
import static com.syravio.Host.newGame;
import static com.syravio.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.syravio.data.PlayerInfo;
import com.syravio.fragment.PlayerFragment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Bluetooth exchanges between this phone and another one, which the run plays through Robolectric's
 * Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothDevice phone;

    /**
     * The other phone: it reads on its own thread what this phone writes to the socket, and
     * writes its own commands in the same framing.
     */
    static class OtherPhone extends Thread {
        /**
         * Each entry is the command and its parameters joined by one space, so a command sent
         * without parameters reads as "send_add_info " with a trailing space.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        final DataInputStream in;
        final DataOutputStream out;

        /**
         * The streams are crossed over: what this phone writes to the socket comes out of the
         * output sink, and what the other phone writes into the input feeder is what this phone
         * reads.
         */
        OtherPhone(BluetoothSocket socket) {
            in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
            out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    received.put(in.readUTF() + " " + in.readUTF());
                } catch (IOException e) {
                    // The pipe finds its last writer thread gone; a later write goes on.
                } catch (InterruptedException e) {
                    // Interrupting the thread is the only way the loop ends.
                    return;
                }
            }
        }

        String next() throws Exception {
            final String[] command = new String[1];
            // poll does not block; next hands the check to until and returns the entry that the
            // successful poll took.
            until(() -> (command[0] = received.poll()) != null);
            return command[0];
        }

        void send(String cmd, String params) throws IOException {
            out.writeUTF(cmd);
            out.writeUTF(params);
            out.flush();
        }
    }

    @Before
    public void pairedPhone() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on before each test, so only a test that turns it off sees the
        // enable request.
        shadowOf(adapter).setEnabled(true);
        phone = adapter.getRemoteDevice(ADDRESS);
        shadowOf(phone).setName("Other phone");
        // Bonding the phone makes it the first row of the device list, which pickPhone and
        // deviceListShowsFoundDevices rely on.
        shadowOf(adapter).setBondedDevices(Collections.singleton(phone));
    }

    private OtherPhone otherPhone() throws IOException {
        // The other side is opened on the same bonded device that pickPhone chooses.
        return new OtherPhone(phone.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    /**
     * Scan, pick the paired phone in the device list, and hand its address to the game screen.
     */
    private void pickPhone(GameActivity game) {
        shadowOf(game).clickMenuItem(R.id.scan);
        DeviceListActivity list = Host.next(game, DeviceListActivity.class);
        ListView devices = list.findViewById(R.id.devices);
        // The row is the name, a line break and the address; the extra asserted below is that
        // address, the row's last 17 characters.
        assertEquals("Other phone\n" + ADDRESS, devices.getItemAtPosition(0));
        shadowOf(devices).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(ADDRESS, result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        // The result is passed back by hand, as the game would receive it from the device list.
        shadowOf(game).receiveResult(list.getIntent(), Activity.RESULT_OK, result);
    }

    @Test
    public void discoverableAsksTheSystemUnlessItAlreadyIs() {
        GameActivity game = newGame(2);
        // A state other than STATE_NONE, which is 0, shows that the game has started the service.
        assertNotEquals(0, game.getBluetoothService().getState());
        shadowOf(game).clickMenuItem(R.id.discoverable);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(game).getNextStartedActivity().getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(game).clickMenuItem(R.id.discoverable);
        // Once the shadow adapter reports the discoverable scan mode, the same menu item starts
        // nothing.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void scanAsksToTurnBluetoothOnFirst() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        GameActivity game = newGame(2);
        shadowOf(game).clickMenuItem(R.id.scan);
        Intent enable = shadowOf(game).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Refusing the enable request shows the bt_not_enabled toast; the second try, which is
        // accepted, goes on to the device list.
        shadowOf(game).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(game.getString(R.string.bt_not_enabled), ShadowToast.getTextOfLatestToast());
        shadowOf(game).clickMenuItem(R.id.scan);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(DeviceListActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceListShowsFoundDevices() {
        GameActivity game = newGame(2);
        shadowOf(game).clickMenuItem(R.id.scan);
        DeviceListActivity list = Host.next(game, DeviceListActivity.class);
        list.findViewById(R.id.button_scan).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // This device is not bonded, so it shows up only through the ACTION_FOUND broadcast sent
        // below.
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Found phone");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Host.idle();
        ListView devices = list.findViewById(R.id.devices);
        // The found device is at position 1 because the bonded phone already holds position 0.
        assertEquals("Found phone\n66:77:88:99:AA:BB", devices.getItemAtPosition(1));
    }

    @Test
    public void gameConnectsConfirmsAndAnswersWithItsPlayers() throws Exception {
        GameActivity game = newGame(2);
        pickPhone(game);
        OtherPhone other = otherPhone();
        // On connecting, the game first asks the other phone for its player, with no parameters.
        assertEquals("send_add_info ", other.next());
        other.send("add_info", new PlayerInfo("Remote").toJson());
        // After the add_info answer, the game shows the connection toast and lists the address
        // among the confirmed devices.
        assertTrue(until(() -> "Connected to 1 device".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(SyraVioApplication.getInstance().confirmedDevices.contains(ADDRESS));

        other.send("send_add_info", "");
        // The substring drops the "add_info " prefix that OtherPhone puts before the JSON; the
        // game answers with one add_info for each of its two players, in order.
        assertEquals("Player 1", PlayerInfo.fromJson(other.next().substring("add_info ".length())).getName());
        assertEquals("Player 2", PlayerInfo.fromJson(other.next().substring("add_info ".length())).getName());
        other.send("send_connect_info", "");
        // send_connect_info brings back only Player 1's info, under connect_info.
        assertEquals("Player 1", PlayerInfo.fromJson(other.next().substring("connect_info ".length())).getName());
    }

    @Test
    public void unreachablePhoneIsNotConfirmed() throws Exception {
        // The shadow socket refuses to connect once closed.
        BluetoothSocket socket = phone.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // With connect failing, picking the phone ends in the not_connected toast and no confirmed
        // address.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        pickPhone(newGame(2));
        String notConnected = RuntimeEnvironment.getApplication().getString(R.string.not_connected);
        assertTrue(until(() -> notConnected.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(SyraVioApplication.getInstance().confirmedDevices.contains(ADDRESS));
    }

    @Test
    public void fightAsksConfirmedPhonesForHelpers() throws Exception {
        // The address is marked confirmed before the fight starts, and the help request below
        // relies on that.
        SyraVioApplication.getInstance().confirmedDevices.add(ADDRESS);
        FightActivity fight = fight(newGame(2)).get();
        fight.findViewById(R.id.ib_help).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        OtherPhone other = otherPhone();
        // The neutral button makes the game ask the confirmed phone for its player with
        // send_add_info.
        assertEquals("send_add_info ", other.next());
        other.send("add_info", new PlayerInfo("Remote").toJson());
        assertTrue(until(() -> ("Added player from " + ADDRESS).equals(ShadowToast.getTextOfLatestToast())));

        fight.findViewById(R.id.ib_help).performClick();
        ListView helpers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The remote player is the second entry of the helper list.
        assertEquals("Remote", ((PlayerInfo) helpers.getItemAtPosition(1)).getName());
        ShadowDialog.getLatestDialog().dismiss();

        // A connect_info sent without a request fills the helper fragment with that player and
        // makes the fragment visible.
        other.send("connect_info", new PlayerInfo("Helper").toJson());
        PlayerFragment helper = (PlayerFragment) fight.getFragmentManager().findFragmentById(R.id.helper_fragment);
        assertTrue(until(() -> helper.isVisible()));
        assertEquals("Helper", helper.getPlayerInfo().getName());
    }

    @Test
    public void withoutAdapterTheBluetoothItemsAreHidden() {
        // Without Bluetooth support, the game hides both menu items and the help dialog's neutral
        // button.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        GameActivity game = newGame(2);
        assertFalse(shadowOf(game).getOptionsMenu().findItem(R.id.scan).isVisible());
        assertFalse(shadowOf(game).getOptionsMenu().findItem(R.id.discoverable).isVisible());
        FightActivity fight = fight(game).get();
        fight.findViewById(R.id.ib_help).performClick();
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }
}
