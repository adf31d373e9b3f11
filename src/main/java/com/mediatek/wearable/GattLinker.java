/*
 * Owns the BluetoothGatt and fans its callbacks out: connect opens the connection with forwarder
 * as callback, forwarder starts service discovery on connect and copies five callback kinds to
 * every entry of callbacks, and close releases the connection. startScan and stopScan run the
 * adapter's LE scan with one GattLinkerScanCallback, storing the listener first.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The LE side of the link: starts and stops the LE scan, reporting through scanListener, and keeps
 * the GATT connection to the watch, discovering its services once connected and handing every
 * GATT callback to the registered callbacks (the LE client profiles).
 */
class GattLinker {
    DeviceScanListener scanListener;
    private final GattLinkerScanCallback scanCallback = new GattLinkerScanCallback(this);
    /**
     * Copy-on-write so profiles can be added or removed while forwarder iterates on another
     * thread; each loop sees a snapshot.
     */
    final List<BluetoothGattCallback> callbacks = new CopyOnWriteArrayList<BluetoothGattCallback>();
    /**
     * Volatile so readers on other threads see the current connection, or null after close.
     */
    volatile BluetoothGatt gatt;

    private final BluetoothGattCallback forwarder = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery is requested before the profiles hear of the connection; their
                // onServicesDiscovered calls arrive later through this forwarder.
                g.discoverServices();
            }
            // Only connection state, service discovery, characteristic reads, characteristic
            // changes and RSSI reads are forwarded; no other GATT callback reaches a profile.
            for (BluetoothGattCallback callback : callbacks) {
                callback.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            for (BluetoothGattCallback callback : callbacks) {
                callback.onServicesDiscovered(g, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            for (BluetoothGattCallback callback : callbacks) {
                callback.onCharacteristicRead(g, c, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            for (BluetoothGattCallback callback : callbacks) {
                callback.onCharacteristicChanged(g, c);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            for (BluetoothGattCallback callback : callbacks) {
                callback.onReadRemoteRssi(g, rssi, status);
            }
        }
    };

    boolean startScan(DeviceScanListener listener) {
        scanListener = listener;
        // Returns the adapter's result, false when the scan does not start; the listener is stored
        // first, so no early result comes in without one.
        return BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
    }

    void stopScan() {
        // stopLeScan needs the same callback object that started the scan, which is why
        // scanCallback is a single final instance.
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
    }

    void connect(Context context, BluetoothDevice device) {
        // autoConnect false asks for a direct connection attempt rather than waiting for the
        // device in the background.
        gatt = device.connectGatt(context, false, forwarder);
    }

    void close() {
        // Clears the field before closing, so other threads stop seeing the connection before it
        // is released; a second call finds null and does nothing.
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            old.close();
        }
    }
}
