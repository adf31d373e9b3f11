/*
 * Acts as the watch's GATT server on the phone's shadow BluetoothGatt. The constructor adds six
 * primary services, each with one characteristic and, where it notifies, a CCCD; it then sets the
 * RSSI and reports the connection. notifyPhone goes through the phone's client callback only after
 * the phone has written a nonzero CCCD. writeToPhone and readFromPhone call the phone's server
 * callback directly on the Server shadow that the last addService recorded, so the phone must add
 * a service first.
 */
package com.mediatek.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import com.mediatek.leprofiles.GattUuid;
import com.mediatek.wearable.WearableManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the watch's GATT side under Robolectric. As a GATT server it offers Immediate Alert,
 * Link Loss, Tx Power, Battery, Heart Rate and the pedometer service on the shadow BluetoothGatt
 * that the phone opened, with an RSSI and notifications through the phone's client callback. As a
 * GATT client it sends its requests to the phone's server through the server callback; Server, the
 * shadow of the phone's BluetoothGattServer (give it in @Config(shadows = ...)), does what the
 * stack would there: it answers each addService with onServiceAdded, and hands the phone's
 * notifications to the watch.
 */
public class WatchGattStandIn {
    public static final UUID IMMEDIATE_ALERT = GattUuid.of(0x1802);
    public static final UUID LINK_LOSS = GattUuid.of(0x1803);
    public static final UUID ALERT_LEVEL = GattUuid.of(0x2A06);
    public static final UUID TX_POWER = GattUuid.of(0x1804);
    public static final UUID BATTERY = GattUuid.of(0x180F);
    public static final UUID BATTERY_LEVEL = GattUuid.of(0x2A19);
    public static final UUID HEART_RATE = GattUuid.of(0x180D);
    public static final UUID HEART_RATE_MEASUREMENT = GattUuid.of(0x2A37);
    /** What the phone's server notified the watch of: the characteristic and its value. */
    public static final BlockingQueue<Object[]> phoneNotifications = new LinkedBlockingQueue<Object[]>();
    private static volatile Server phoneServer;
    public final BluetoothDevice device;
    private final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private int requestId;

    /** The shadow of the phone's GATT server. */
    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        /**
         * Calls onServiceAdded at once on the calling thread with GATT_SUCCESS, even when
         * super.addService returned false, whereas Android reports the result later, once the
         * stack has added the service.
         */
        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            phoneServer = this;
            boolean added = super.addService(service);
            getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            return added;
        }

        /**
         * Records the UUID and value and always returns 0, ignoring the device and confirm
         * arguments, where Android can return an error code.
         */
        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
            phoneNotifications.add(new Object[] {characteristic.getUuid(), value});
            return 0;
        }

        List<BluetoothGattService> services() {
            return getServices();
        }
    }

    /**
     * Offers the watch's services on the GATT connection the phone opened to it and connects.
     *
     * @param txPower the Tx Power Level it reports, in dBm.
     */
    public WatchGattStandIn(int txPower, int rssi) {
        gatt = WearableManager.getInstance().getBluetoothGatt();
        device = gatt.getDevice();
        shadow = shadowOf(gatt);
        service(IMMEDIATE_ALERT, ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        service(LINK_LOSS, ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE);
        service(TX_POWER, GattUuid.of(0x2A07), BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(new byte[] {(byte) txPower});
        service(BATTERY, BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service(HEART_RATE, HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service(UUID.fromString("7a1c0001-2f6b-4c8e-9d3a-5b0e6f1d2c41"),
                UUID.fromString("7a1c0002-2f6b-4c8e-9d3a-5b0e6f1d2c41"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.setRssi(rssi);
        phoneNotifications.clear();
        shadow.notifyConnection(device.getAddress());
    }

    private BluetoothGattCharacteristic service(UUID uuid, UUID characteristicUuid, int properties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuid.CCCD,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            shadow.allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        return characteristic;
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        return gatt.getService(service).getCharacteristic(characteristic);
    }

    /** The level the phone last wrote to the characteristic, or -1. */
    public int level(UUID service) {
        byte[] value = characteristic(service, ALERT_LEVEL).getValue();
        return value == null ? -1 : value[0];
    }

    public void setRssi(int rssi) {
        shadow.setRssi(rssi);
    }

    /** Sets the value the phone reads. */
    public void setValue(UUID service, UUID characteristic, byte[] value) {
        characteristic(service, characteristic).setValue(value);
    }

    /** Notifies the phone of a new value, if the phone subscribed to it. */
    public boolean notifyPhone(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic found = characteristic(service, characteristic);
        BluetoothGattDescriptor configuration = found.getDescriptor(GattUuid.CCCD);
        if (configuration.getValue() == null || configuration.getValue()[0] == 0) {
            return false;
        }
        found.setValue(value);
        shadow.getGattCallback().onCharacteristicChanged(gatt, found, value);
        return true;
    }

    public void disconnect() {
        shadow.notifyDisconnection(device.getAddress());
    }

    /** Whether the phone's GATT server holds the service. */
    public static boolean phoneOffers(UUID service) {
        for (BluetoothGattService found : phoneServer.services()) {
            if (found.getUuid().equals(service)) {
                return true;
            }
        }
        return false;
    }

    public static boolean phoneServerClosed() {
        return phoneServer.isClosed();
    }

    private static BluetoothGattCharacteristic phoneCharacteristic(UUID service, UUID characteristic) {
        for (BluetoothGattService found : phoneServer.services()) {
            if (found.getUuid().equals(service)) {
                return found.getCharacteristic(characteristic);
            }
        }
        throw new IllegalStateException("the phone offers no " + service);
    }

    /** Writes to the phone's characteristic, as a write without response. */
    public void writeToPhone(UUID service, UUID characteristic, byte[] value) {
        phoneServer.getGattServerCallback().onCharacteristicWriteRequest(device, ++requestId,
                phoneCharacteristic(service, characteristic), false, false, 0, value);
    }

    /** Reads the phone's characteristic and returns the phone's response. */
    public byte[] readFromPhone(UUID service, UUID characteristic) {
        phoneServer.clearResponses();
        phoneServer.getGattServerCallback().onCharacteristicReadRequest(device, ++requestId, 0,
                phoneCharacteristic(service, characteristic));
        List<byte[]> responses = phoneServer.getResponses();
        return responses.isEmpty() ? null : responses.get(responses.size() - 1);
    }
}
