package com.mediatek.leprofiles;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;

import java.util.List;

/**
 * Implemented by a local GATT server profile. It supplies its services and server callback, and is
 * handed the BluetoothGattServer through setBluetoothGattServer.
 */
public interface LeServer {
    /**
     * Used to get hard code profile services of the profile
     */
    List getHardCodeProfileServices();

    /**
     * Used to get callback of remote device and local gatt server interaction
     */
    BluetoothGattServerCallback getGattServerCallback();

    /**
     * Used to fill local BluetoothGattServer
     */
    void setBluetoothGattServer(BluetoothGattServer server);
}
