/*
 * Runs one Bluetooth link on worker threads and keeps its bookkeeping under the service's lock.
 * start keeps an AcceptThread waiting for one incoming connection, and connect runs a
 * ConnectThread toward one device. A successful accept or connect calls connected, which replaces
 * any older link with a ConnectedThread and stops listening. The ConnectedThread reads command
 * pairs until its socket fails; then, if it is still the current link, connectionLost returns the
 * service to listening. state tracks which of these is active, and every listener call is posted
 * to the main thread through handler.
 */
package com.syravio.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.rallerio.guilib.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Exchanges commands with one other phone over an RFCOMM connection. It listens for incoming
 * connections once started, connects to a device on request, and reports to its listener on the
 * main thread. A command travels as two UTF strings, the command and its parameters ("" for
 * none), which arrive at the listener as null.
 */
public class BluetoothService {

    public interface BluetoothServiceListener {
        /**
         * @return true when the command was handled
         */
        boolean onCommandReceived(String cmd, String params);

        void onConnected(String deviceName, String deviceAddress);

        void onConnectFailed(String deviceName, String deviceAddress);
    }

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final String SERVICE_NAME = "SyraVio";
    /**
     * Both phones must use this UUID: the accept side registers it with the name, and the connect
     * side looks the service up by it.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("5c2b6f1e-8d3a-4c7e-9a41-3f0d2b7e6a19");

    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * Posting to the main looper makes each listener call run on the main thread, whichever worker
     * thread raised it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothServiceListener listener;
    private int state = STATE_NONE;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public BluetoothService(Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setBluetoothServiceListener(BluetoothServiceListener listener) {
        this.listener = listener;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Drops any connection and listens for an incoming one.
     */
    public synchronized void start() {
        // An existing accept thread is kept, so calling start while already listening does not
        // open a second server socket.
        cancelConnect();
        cancelConnected();
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        state = STATE_LISTEN;
    }

    /**
     * Connects to the device on a worker thread; the listener hears onConnected or
     * onConnectFailed.
     */
    public synchronized void connect(String address) {
        cancelConnect();
        // The accept thread is left running, so the phone can still take an incoming connection
        // while its own attempt is pending.
        cancelConnected();
        connectThread = new ConnectThread(adapter.getRemoteDevice(address));
        connectThread.start();
        state = STATE_CONNECTING;
    }

    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        state = STATE_NONE;
    }

    public void restart() {
        stop();
        start();
    }

    public synchronized String getRemoteAddress() {
        return connectedThread == null ? null : connectedThread.device.getAddress();
    }

    public void sendCommand(String cmd) {
        sendCommand(cmd, null);
    }

    /**
     * Writes the command to the connected device; without a connection it is dropped.
     */
    public void sendCommand(String cmd, String params) {
        ConnectedThread connection;
        // Only reading the field takes the service lock. The write itself runs outside it, so a
        // slow socket does not block the worker threads that also need this lock.
        synchronized (this) {
            connection = connectedThread;
        }
        if (connection == null) {
            Debug.warning("Not connected, dropping " + cmd);
        } else {
            // A missing parameter travels as the empty string, which the receiving side turns back
            // into null.
            connection.write(cmd, params == null ? "" : params);
        }
    }

    /**
     * Asks the system to make this phone discoverable, unless it already is.
     */
    public void ensureDiscoverable() {
        if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // EXTRA_DISCOVERABLE_DURATION is in seconds, so this asks for five minutes.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            context.startActivity(discoverableIntent);
        }
    }

    private void cancelConnect() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private void cancelAccept() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    private void cancelConnected() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private synchronized void connected(BluetoothSocket socket, final BluetoothDevice device) throws IOException {
        // The connect thread is forgotten but not cancelled, since cancelling would close the very
        // socket this link now uses.
        connectThread = null;
        cancelConnected();
        // Stopping the accept thread closes its server socket, so no second link is accepted while
        // this one lives.
        cancelAccept();
        // If opening the streams fails, the IOException reaches the calling thread's catch block
        // before connectedThread or state are set.
        connectedThread = new ConnectedThread(socket, device);
        connectedThread.start();
        state = STATE_CONNECTED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnected(device.getName(), device.getAddress());
                }
            }
        });
    }

    private synchronized void connectionLost(ConnectedThread connection) {
        // A connection replaced by a newer one is not reported.
        if (connection == connectedThread) {
            connectedThread = null;
            // A lost link puts the service back to listening for the next incoming connection.
            start();
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            // Close failures are only logged, so cancelling never throws into the caller.
            closeable.close();
        } catch (IOException e) {
            Debug.error(e);
        }
    }

    private class AcceptThread extends Thread {
        /**
         * This field is volatile because cancel reads it from another thread while run assigns it.
         */
        private volatile BluetoothServerSocket serverSocket;

        AcceptThread() {
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
                // accept blocks until a peer connects or until cancel closes the server socket;
                // closing makes accept throw, and the catch below ends the thread.
                BluetoothSocket socket = serverSocket.accept();
                synchronized (BluetoothService.this) {
                    // Under the service lock: if this thread was cancelled in the meantime, the
                    // accepted socket is closed instead of used.
                    if (acceptThread == this) {
                        connected(socket, socket.getRemoteDevice());
                    } else {
                        close(socket);
                    }
                }
            } catch (IOException e) {
                Debug.verbose("Stopped listening: " + e.getMessage());
            }
        }

        void cancel() {
            if (serverSocket != null) {
                close(serverSocket);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                // connect blocks until the link is up or fails; cancel closes the socket from
                // another thread, which makes connect throw.
                socket.connect();
                synchronized (BluetoothService.this) {
                    if (connectThread == this) {
                        connected(socket, device);
                        return;
                    }
                }
                // This is reached only when a later connect or stop has replaced this attempt, so
                // its socket is not used.
                close(socket);
            } catch (IOException e) {
                Debug.verbose("Connecting " + device.getAddress() + " failed: " + e.getMessage());
                synchronized (BluetoothService.this) {
                    // Only the current attempt sends the service back to listening, but the
                    // listener hears onConnectFailed for every attempt that throws, including a
                    // cancelled one.
                    if (connectThread == this) {
                        BluetoothService.this.start();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConnectFailed(device.getName(), device.getAddress());
                        }
                    }
                });
            }
        }

        void cancel() {
            if (socket != null) {
                close(socket);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private final DataInputStream in;
        private final DataOutputStream out;

        ConnectedThread(BluetoothSocket socket, BluetoothDevice device) throws IOException {
            this.socket = socket;
            this.device = device;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Each command is two readUTF calls in a row, matching the two writeUTF calls
                    // in write, so both sides must keep the command-then-parameters order.
                    final String cmd = in.readUTF();
                    final String params = in.readUTF();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null && !listener.onCommandReceived(cmd, params.isEmpty() ? null : params)) {
                                Debug.verbose("Command not handled: " + cmd);
                            }
                        }
                    });
                }
            } catch (IOException e) {
                Debug.verbose("Connection lost: " + e.getMessage());
                // Any read failure, from a closed socket or from a peer that went away, ends the
                // loop and reports the loss.
                connectionLost(this);
            }
        }

        /**
         * The method is synchronized on this thread object, so two callers cannot interleave their
         * strings on the stream.
         */
        synchronized void write(String cmd, String params) {
            try {
                out.writeUTF(cmd);
                out.writeUTF(params);
                out.flush();
            } catch (IOException e) {
                // A failed write is only logged, so the caller never sees it.
                Debug.error(e);
            }
        }

        void cancel() {
            // Closing the socket makes the blocked readUTF in run throw, which ends the thread.
            close(socket);
        }
    }
}
