/*
 * Serves the phone's 12- or 24-hour setting to the watch: the singleton registers one read-only
 * characteristic in its service, and every read request is answered with a byte computed when the
 * read arrives, so a change to the phone's setting shows on the next read.
 */
package com.mediatek.leprofiles.timeformat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.format.DateFormat;

import com.mediatek.leprofiles.ProfileServer;

import java.util.UUID;

/**
 * Time format server, a service of the library's own: service
 * 7a1c0101-2f6b-4c8e-9d3a-5b0e6f1d2c41, whose characteristic 7a1c0102-2f6b-4c8e-9d3a-5b0e6f1d2c41
 * reads one byte, 24 or 12, from the phone's time format setting.
 */
public class TimeFormatProxy extends ProfileServer {
    public static final UUID TIME_FORMAT_SERVICE = UUID.fromString("7a1c0101-2f6b-4c8e-9d3a-5b0e6f1d2c41");
    public static final UUID TIME_FORMAT = UUID.fromString("7a1c0102-2f6b-4c8e-9d3a-5b0e6f1d2c41");
    private static TimeFormatProxy instance;
    private final Context context;

    private TimeFormatProxy(Context context) {
        super(TIME_FORMAT_SERVICE);
        // Keeps the application context, so the singleton does not hold the caller's component;
        // only the first getInstance call's context is used.
        this.context = context.getApplicationContext();
        addCharacteristic(TIME_FORMAT, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
    }

    public static synchronized TimeFormatProxy getInstance(Context context) {
        if (instance == null) {
            instance = new TimeFormatProxy(context);
        }
        return instance;
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
            BluetoothGattCharacteristic characteristic) {
        // The answer does not depend on which characteristic was read, since TIME_FORMAT is the
        // only one added.
        respond(device, requestId, offset, new byte[] {(byte) (DateFormat.is24HourFormat(context) ? 24 : 12)});
    }
}
