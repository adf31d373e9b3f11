/*
 * Keeps one characteristic subscription tied to a listener. Registering subscribes, and reads once
 * when readFirst is set; each service discovery resubscribes while a listener is set, and
 * unregistering unsubscribes. Every read result or notification for that characteristic goes to
 * deliver.
 */
package com.mediatek.leprofiles;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * A client profile that subscribes to one characteristic of the watch while a listener is
 * registered, and hands each value it reads or is notified of to that listener.
 */
public abstract class SubscribedClient<L> extends LeClient {
    private final UUID service;
    private final UUID characteristic;
    private final boolean readFirst;
    private volatile L listener;

    protected SubscribedClient(UUID service, UUID characteristic, boolean readFirst) {
        this.service = service;
        this.characteristic = characteristic;
        this.readFirst = readFirst;
    }

    /** Parses the value and tells the listener. */
    protected abstract void deliver(L listener, byte[] value);

    protected void register(L newListener) {
        listener = newListener;
        start();
    }

    protected void unregister() {
        listener = null;
        subscribe(service, characteristic, false);
    }

    private void start() {
        // The first read is tried only when the characteristic was found.
        if (subscribe(service, characteristic, true) && readFirst) {
            read(service, characteristic);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Resubscribes after each discovery, so a listener registered before the watch connected
        // starts receiving once it does.
        if (listener != null) {
            start();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        // Read results reuse the notification path; the read's status is not checked.
        onCharacteristicChanged(gatt, c);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        L current = listener;
        // Reads the volatile field once, so an unregister in between can't hand deliver a null;
        // the UUID check skips the connection's other characteristics.
        if (current != null && characteristic.equals(c.getUuid()) && c.getValue() != null) {
            deliver(current, c.getValue());
        }
    }
}
