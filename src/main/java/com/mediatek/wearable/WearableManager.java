/*
 * Keeps one link to the watch and routes what comes over it. connect opens the RFCOMM socket and
 * the GATT connection, then starts a reader thread that splits the incoming stream into frames and
 * passes each one to dispatch. Either disconnect or the reader ending goes through close, which
 * takes the socket under the lock. That lets exactly one caller tear the link down and report
 * STATE_DISCONNECTED. Controllers are shared between the reader thread and their registering
 * threads, and they hear every state change and every message they accept.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's entry to the watch: it takes the app's Context, connects to a watch over an RFCOMM
 * (SPP) socket, reads the frames the watch sends on a thread of its own and hands each to the
 * controllers that take it, and reports every connection state change to every controller. With the
 * link it opens the GATT connection to the watch, which the LE client profiles use.
 */
public class WearableManager {
    private static final String TAG = "[wearable]WearableManager";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int STATE_CONNECTED = 3;
    /** The link is closed or lost. */
    public static final int STATE_DISCONNECTED = 5;
    private static WearableManager instance;
    /**
     * A copy-on-write list lets dispatch and notifyState iterate on the reader thread while
     * addController runs on another thread, without any locking.
     */
    private final List<Controller> controllers = new CopyOnWriteArrayList<Controller>();
    private final GattLinker gattLinker = new GattLinker();
    /**
     * Stays null until init runs, and connect passes it straight to gattLinker.connect.
     */
    Context context;
    private BluetoothDevice remoteDevice;
    /**
     * Non-null only while a link is up; close compares against it to tell whether the socket it
     * was given is still the current link.
     */
    private BluetoothSocket socket;
    private OutputStream output;
    private Thread reader;

    public static synchronized WearableManager getInstance() {
        if (instance == null) {
            instance = new WearableManager();
        }
        return instance;
    }

    private WearableManager() {
    }

    public void init(Context context) {
        // Holds the application context, which lives as long as the process, rather than the
        // caller's context.
        this.context = context.getApplicationContext();
    }

    /**
     * Connects to the watch; blocks while the socket connects.
     *
     * @return true once the link is up.
     */
    public boolean connect(BluetoothDevice device) {
        // These are final so the anonymous reader thread can capture them.
        final BluetoothSocket newSocket;
        final DataInputStream input;
        // The connect runs under the lock, so a concurrent close waits until the new socket is in
        // place. output is the last assignment in the try, so after a failure the fields are
        // exactly as they were before.
        synchronized (this) {
            try {
                newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                newSocket.connect();
                input = new DataInputStream(newSocket.getInputStream());
                output = newSocket.getOutputStream();
            } catch (IOException e) {
                Log.w(TAG, "[connect] failed", e);
                return false;
            }
            socket = newSocket;
            remoteDevice = device;
            gattLinker.connect(context, device);
            // The thread is only created here. It starts after notifyState, which runs outside the
            // lock, so every controller hears STATE_CONNECTED before any frame is dispatched to
            // it.
            reader = new Thread("WearableLink") {
                @Override
                public void run() {
                    // The reader is tied to the socket it was created with, so when it ends it
                    // closes only that link and never a newer one.
                    readFrames(newSocket, input);
                }
            };
        }
        notifyState(STATE_CONNECTED);
        reader.start();
        return true;
    }

    public void disconnect() {
        // close returns false once the link is already closed, so STATE_DISCONNECTED is sent once
        // per link, whether disconnect or the reader gets there first.
        if (close(socket)) {
            notifyState(STATE_DISCONNECTED);
        }
    }

    public boolean isAvailable() {
        return socket != null;
    }

    public BluetoothDevice getRemoteDevice() {
        return remoteDevice;
    }

    public boolean startScan(DeviceScanListener listener) {
        return gattLinker.startScan(listener);
    }

    public void stopScan() {
        gattLinker.stopScan();
    }

    /**
     * The GATT connection to the watch, opened with the link; null while the link is down.
     */
    public BluetoothGatt getBluetoothGatt() {
        return gattLinker.gatt;
    }

    /**
     * Registers a callback that hears every callback of the GATT connection to the watch.
     */
    public void addGattCallback(BluetoothGattCallback callback) {
        gattLinker.callbacks.add(callback);
    }

    void addController(Controller controller) {
        controllers.add(controller);
    }

    OutputStream getOutputStream() {
        // Returns null while no link is up, even though output still holds the last link's stream.
        return socket == null ? null : output;
    }

    /**
     * Closes the link if it is still the given socket.
     *
     * @return false when it was closed already.
     */
    private boolean close(BluetoothSocket closing) {
        Thread oldReader;
        synchronized (this) {
            // A null argument covers disconnect before any connect. A different socket means this
            // link was already closed or has been replaced by a newer one.
            if (closing == null || socket != closing) {
                return false;
            }
            // Clearing socket inside the lock makes any later close of the same socket return
            // false, so the teardown below runs only once.
            socket = null;
            oldReader = reader;
        }
        gattLinker.close();
        quietClose(output);
        try {
            quietClose(closing.getInputStream());
        } catch (IOException e) {
            Log.w(TAG, "[close] " + e);
        }
        quietClose(closing);
        // When the reader calls close after its loop has ended, it does not interrupt itself.
        // Otherwise the socket closed above ends the reader's blocked read with an IOException,
        // and the reader's own close call then returns false.
        if (oldReader != Thread.currentThread()) {
            oldReader.interrupt();
        }
        return true;
    }

    private static void quietClose(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "[close] " + e);
        }
    }

    private void readFrames(BluetoothSocket linkSocket, DataInputStream input) {
        try {
            while (true) {
                // readInt reads the 4-byte big-endian length, and readFully blocks until the whole
                // frame has arrived.
                byte[] frame = new byte[input.readInt()];
                input.readFully(frame);
                // The first four bytes form the big-endian command type, so 00 00 00 09 gives 9.
                int type = ((frame[0] & 0xFF) << 24) | ((frame[1] & 0xFF) << 16)
                        | ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
                // The rest of the frame is the message; a 12-byte frame gives an 8-byte message.
                byte[] message = new byte[frame.length - 4];
                System.arraycopy(frame, 4, message, 0, message.length);
                dispatch(type, message);
            }
        } catch (IOException e) {
            Log.i(TAG, "[readFrames] link closed: " + e);
        }
        if (close(linkSocket)) {
            notifyState(STATE_DISCONNECTED);
        }
    }

    /**
     * Device info replies go to DeviceInfoManager by their operation; every other message goes to
     * each controller that accepts it.
     */
    void dispatch(int type, byte[] message) {
        // The key is the two names each followed by a space; fields[2] is the third
        // space-separated word, the operation.
        String deviceInfoKey = DeviceInfoManager.SERVICE_NAME + " " + DeviceInfoManager.MODULE_NAME + " ";
        if (startsWith(message, deviceInfoKey)) {
            String[] fields = new String(message).split(" ");
            if (fields.length > 2 && DeviceInfoManager.OP_GET_INFO.equals(fields[2])) {
                DeviceInfoManager.getInstance().handleDeviceInfo(message);
            } else if (fields.length > 2 && DeviceInfoManager.OP_SET_NAME.equals(fields[2])) {
                DeviceInfoManager.getInstance().handleDeviceName(message);
            }
            // Messages with the key never reach the controllers, even when their operation is
            // neither of the two handled here.
            return;
        }
        // The command type and the message are offered to every controller, so one message can
        // reach several controllers.
        for (Controller controller : controllers) {
            if (controller.accepts(type, message)) {
                controller.onReceive(message);
            }
        }
    }

    private void notifyState(int state) {
        for (Controller controller : controllers) {
            controller.onConnectionStateChange(state);
        }
    }

    static boolean startsWith(byte[] message, String prefix) {
        // The check compares bytes in the default charset one by one and returns false for a
        // message shorter than the prefix.
        byte[] head = prefix.getBytes();
        if (message.length < head.length) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            if (message[i] != head[i]) {
                return false;
            }
        }
        return true;
    }
}
