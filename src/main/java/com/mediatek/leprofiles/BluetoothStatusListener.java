/*
 * Implemented by LeServerInitThread, which closes or rebuilds its GATT server on these events.
 */
package com.mediatek.leprofiles;

/**
 * Hears the Bluetooth adapter go on and off (LocalBluetoothLEManager.onBluetoothStatusChange).
 */
interface BluetoothStatusListener {
    void onBluetoothOn();

    void onBluetoothOff();
}
