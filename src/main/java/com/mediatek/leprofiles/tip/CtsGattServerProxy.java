/*
 * Answers the watch's Current Time reads from the phone's clock: the constructor registers the one
 * read-only characteristic, and each read request builds the value from a fresh Calendar in the
 * default time zone.
 */
package com.mediatek.leprofiles.tip;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.mediatek.leprofiles.GattUuid;
import com.mediatek.leprofiles.ProfileServer;

import java.util.Calendar;

/**
 * Current Time server (0x1805): reads of Current Time (0x2A2B) are answered with the phone's time
 * in the characteristic's 10 bytes: year (little-endian), month, day, hours, minutes, seconds,
 * day of week (1 Monday to 7 Sunday), fractions of 1/256 second, adjust reason (0).
 */
public class CtsGattServerProxy extends ProfileServer {
    private static CtsGattServerProxy instance;

    private CtsGattServerProxy() {
        super(GattUuid.of(0x1805));
        addCharacteristic(GattUuid.of(0x2A2B), BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
    }

    /**
     * The context argument is not used.
     */
    public static synchronized CtsGattServerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new CtsGattServerProxy();
        }
        return instance;
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
            BluetoothGattCharacteristic characteristic) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar counts Sunday 1 to Saturday 7; (d + 5) % 7 + 1 maps Monday 2 to 1, Saturday 7
        // to 6 and Sunday 1 to 7.
        int dayOfWeek = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // Calendar.MONTH is zero-based, hence the + 1; milliseconds scale to 1/256 s, so 500 ms
        // gives 128 and 999 ms gives 255.
        respond(device, requestId, offset, new byte[] {(byte) year, (byte) (year >> 8),
            (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
            (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
            (byte) now.get(Calendar.SECOND), (byte) dayOfWeek,
            (byte) (now.get(Calendar.MILLISECOND) * 256 / 1000), 0});
    }
}
