/*
 * Base for client profiles. Each instance registers itself for the manager's GATT callbacks when
 * built. The static helpers look up the watch's characteristic on the manager's current connection
 * at every call, so they follow reconnects and return false while there is no connection or the
 * service is absent.
 */
package com.mediatek.leprofiles;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.mediatek.wearable.WearableManager;

import java.util.UUID;

/**
 * A client profile on the GATT connection that WearableManager opens to the watch: it hears that
 * connection's callbacks and reads, writes and subscribes to the watch's characteristics.
 */
public abstract class LeClient extends BluetoothGattCallback {

    protected LeClient() {
        // Every instance hears every callback of the connection, for all characteristics, so
        // subclasses must filter by UUID.
        WearableManager.getInstance().addGattCallback(this);
    }

    /** The watch's characteristic, or null while it isn't connected or lacks it. */
    protected static BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        BluetoothGatt gatt = WearableManager.getInstance().getBluetoothGatt();
        BluetoothGattService found = gatt == null ? null : gatt.getService(service);
        return found == null ? null : found.getCharacteristic(characteristic);
    }

    protected static boolean write(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic found = characteristic(service, characteristic);
        if (found == null) {
            return false;
        }
        found.setValue(value);
        // The value is set on the shared characteristic object before writing; the result says
        // only whether the platform started the write, and its completion arrives later as
        // onCharacteristicWrite.
        return WearableManager.getInstance().getBluetoothGatt().writeCharacteristic(found);
    }

    protected static boolean read(UUID service, UUID characteristic) {
        BluetoothGattCharacteristic found = characteristic(service, characteristic);
        return found != null && WearableManager.getInstance().getBluetoothGatt().readCharacteristic(found);
    }

    /** Turns the characteristic's notifications on or off, on the phone and on the watch. */
    protected static boolean subscribe(UUID service, UUID characteristic, boolean enable) {
        BluetoothGattCharacteristic found = characteristic(service, characteristic);
        if (found == null) {
            return false;
        }
        BluetoothGatt gatt = WearableManager.getInstance().getBluetoothGatt();
        // Notification is enabled locally first so the phone passes values on; the descriptor
        // write then asks the watch to send them.
        gatt.setCharacteristicNotification(found, enable);
        BluetoothGattDescriptor configuration = found.getDescriptor(GattUuid.CCCD);
        if (configuration != null) {
            configuration.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(configuration);
        }
        // True means the characteristic was found; whether the descriptor write was accepted is
        // not reported.
        return true;
    }
}
