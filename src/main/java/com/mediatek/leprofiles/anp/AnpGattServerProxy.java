/*
 * Builds the Alert Notification service once per process and listens for the phone's ringing
 * state. Each incoming call goes as a New Alert notification to the devices held in enabled, which
 * only control point writes change. Reads of any characteristic return the same supported-category
 * mask.
 */
package com.mediatek.leprofiles.anp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.mediatek.leprofiles.GattUuid;
import com.mediatek.leprofiles.ProfileServer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Alert Notification server (0x1811) with the characteristics its specification requires:
 * Supported New Alert Category (0x2A47), New Alert (0x2A46), Supported Unread Alert Category
 * (0x2A48), Unread Alert Status (0x2A45) and the Alert Notification Control Point (0x2A44). The one
 * alert source it watches is incoming calls (category 3, from the phone-state broadcast): each
 * ringing call goes as a New Alert (category, count 1, the caller's number) to every watch that
 * enabled new alerts for calls through the control point (command 0 enables, 2 disables, for
 * category 3 or 0xFF, all).
 */
public class AnpGattServerProxy extends ProfileServer {
    static final int CATEGORY_CALL = 3;
    static final int CATEGORY_ALL = 0xFF;
    /**
     * Bit mask of categories: 1 << 3 is 0x08, so the first byte sets bit 3 for calls, and the
     * second byte, for categories 8 to 15, is empty.
     */
    static final byte[] SUPPORTED_CATEGORIES = {1 << CATEGORY_CALL, 0};
    private static AnpGattServerProxy instance;
    private final BluetoothGattCharacteristic newAlert;
    /**
     * Copy-on-write, so the broadcast can iterate while GATT writes add or remove devices.
     */
    private final Set<BluetoothDevice> enabled = new CopyOnWriteArraySet<BluetoothDevice>();

    private final BroadcastReceiver phoneState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // When the broadcast gives no number, the alert is just the two header bytes; a
                // given number is encoded in the default charset.
                byte[] text = number == null ? new byte[0] : number.getBytes();
                // Example: a call from 555 gives {3, 1, '5', '5', '5'}, that is the category, the
                // count of new alerts, then the text.
                byte[] alert = new byte[2 + text.length];
                alert[0] = CATEGORY_CALL;
                alert[1] = 1;
                System.arraycopy(text, 0, alert, 2, text.length);
                for (BluetoothDevice device : enabled) {
                    // The value is set on the shared characteristic before each send; false asks
                    // for a notification rather than an indication.
                    newAlert.setValue(alert);
                    server.notifyCharacteristicChanged(device, newAlert, false);
                }
            }
        }
    };

    private AnpGattServerProxy(Context context) {
        super(GattUuid.of(0x1811));
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        addCharacteristic(GattUuid.of(0x2A47), read, BluetoothGattCharacteristic.PERMISSION_READ);
        // New Alert and Unread Alert Status only notify, each with a configuration descriptor that
        // the watch writes to subscribe.
        newAlert = withConfiguration(addCharacteristic(GattUuid.of(0x2A46), notify, 0));
        addCharacteristic(GattUuid.of(0x2A48), read, BluetoothGattCharacteristic.PERMISSION_READ);
        withConfiguration(addCharacteristic(GattUuid.of(0x2A45), notify, 0));
        addCharacteristic(GattUuid.of(0x2A44), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Registered on the application context once, when the singleton is built.
        context.getApplicationContext().registerReceiver(phoneState,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    private static BluetoothGattCharacteristic withConfiguration(BluetoothGattCharacteristic characteristic) {
        characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuid.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    public static synchronized AnpGattServerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new AnpGattServerProxy(context);
        }
        return instance;
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
            BluetoothGattCharacteristic characteristic) {
        // Answers every read with the same mask, whatever the characteristic, so both category
        // characteristics report calls only.
        respond(device, requestId, offset, SUPPORTED_CATEGORIES);
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        if (responseNeeded) {
            respond(device, requestId, offset, null);
        }
        // The control point's value is a command, then a category; a value under two bytes gives
        // -1 and changes nothing. Example: {0, 3} enables call alerts for this device and {2,
        // 0xFF} disables them.
        int category = value.length > 1 ? value[1] & 0xFF : -1;
        if (category == CATEGORY_CALL || category == CATEGORY_ALL) {
            // Other commands are acknowledged and then ignored.
            if (value[0] == 0) {
                enabled.add(device);
            } else if (value[0] == 2) {
                enabled.remove(device);
            }
        }
    }
}
