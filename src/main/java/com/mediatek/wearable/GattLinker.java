package com.mediatek.wearable;

import android.bluetooth.BluetoothAdapter;

/**
 * The LE side of the link: starts and stops the LE scan, reporting through scanListener.
 */
class GattLinker {
    DeviceScanListener scanListener;
    private final GattLinkerScanCallback scanCallback = new GattLinkerScanCallback(this);

    boolean startScan(DeviceScanListener listener) {
        scanListener = listener;
        return BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
    }

    void stopScan() {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
    }
}
