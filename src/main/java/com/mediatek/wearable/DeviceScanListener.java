/*
 * GattLinker stores it in scanListener when startScan begins an LE scan.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the LE and dual-mode devices that a scan finds.
 */
public interface DeviceScanListener {
    void onDeviceScan(BluetoothDevice device);
}
