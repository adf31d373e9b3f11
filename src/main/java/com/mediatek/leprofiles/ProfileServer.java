/*
 * Gives a LeServer a single primary service built at construction. Subclasses add characteristics
 * to it in their constructors, before LeServerInitThread adds the service to the GATT server; the
 * server handed over later answers every response.
 */
package com.mediatek.leprofiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A LeServer of one primary service, whose callback answers the requests that reach it.
 */
public abstract class ProfileServer extends BluetoothGattServerCallback implements LeServer {
    protected final BluetoothGattService service;
    /**
     * Volatile: the init thread sets it and the GATT callback threads read it; null until
     * setBluetoothGattServer is called.
     */
    protected volatile BluetoothGattServer server;

    protected ProfileServer(UUID serviceUuid) {
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    protected BluetoothGattCharacteristic addCharacteristic(UUID uuid, int properties, int permissions) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    protected void respond(BluetoothDevice device, int requestId, int offset, byte[] value) {
        // Every response reports success and returns the value as given.
        server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    /** Accepts the watch's writes of a characteristic's configuration (its notifications). */
    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        // Accepts the value without keeping it; only a write that asks for a response gets one.
        if (responseNeeded) {
            respond(device, requestId, offset, null);
        }
    }

    @Override
    public List getHardCodeProfileServices() {
        // The one service, which LeServerInitThread also uses to route requests back to this
        // object.
        return Collections.singletonList(service);
    }

    @Override
    public BluetoothGattServerCallback getGattServerCallback() {
        return this;
    }

    @Override
    public void setBluetoothGattServer(BluetoothGattServer server) {
        this.server = server;
    }
}
