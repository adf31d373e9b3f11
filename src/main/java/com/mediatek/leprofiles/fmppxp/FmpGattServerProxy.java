/*
 * Hosts the phone-side Immediate Alert service: the constructor adds one write-without-response
 * characteristic, each write from the watch is acknowledged when asked and its first byte passed
 * to alert, and a disconnect sends level 0. alert picks the customized alerter when one is set,
 * else the built-in vibrator, so setCustomizedAlerter can switch the target at any time.
 */
package com.mediatek.leprofiles.fmppxp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Vibrator;

import com.mediatek.leprofiles.ProfileServer;

/**
 * Find Me server: the phone's Immediate Alert (0x1802, Alert Level 0x2A06). A level the watch
 * writes alerts the user through the customized alerter, or else by vibrating; 0 and the watch's
 * disconnect stop the alert.
 */
public class FmpGattServerProxy extends ProfileServer {
    /**
     * Vibrator pattern with no initial wait, 500 ms on and 500 ms off; vibrate repeats it from
     * index 0 until cancel is called.
     */
    private static final long[] VIBRATION = {0, 500, 500};
    private static FmpGattServerProxy instance;
    private final Context context;
    /**
     * Volatile so a change made by setCustomizedAlerter is seen by alert on whatever thread runs
     * the callbacks; null selects vibratingAlerter.
     */
    private volatile FmpServerAlerter customizedAlerter;

    private final FmpServerAlerter vibratingAlerter = new FmpServerAlerter() {
        @Override
        public void onAlertLevelChange(int level) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (level > 0) {
                vibrator.vibrate(VIBRATION, 0);
            } else {
                vibrator.cancel();
            }
        }
    };

    private FmpGattServerProxy(Context context) {
        super(FmpGattClientProxy.IMMEDIATE_ALERT);
        // Keeps the application context, so the singleton does not hold on to the caller's
        // component; only the context of the first getInstance call is used.
        this.context = context.getApplicationContext();
        addCharacteristic(FmpGattClientProxy.ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    public static synchronized FmpGattServerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new FmpGattServerProxy(context);
        }
        return instance;
    }

    public void setCustomizedAlerter(FmpServerAlerter alerter) {
        customizedAlerter = alerter;
    }

    private void alert(int level) {
        // Reads the field once into a local, so a concurrent reset to null between the check and
        // the call cannot cause a NullPointerException.
        FmpServerAlerter alerter = customizedAlerter;
        (alerter != null ? alerter : vibratingAlerter).onAlertLevelChange(level);
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        // The acknowledgement goes out before the characteristic is checked, so every write that
        // asks for a response is answered.
        if (responseNeeded) {
            respond(device, requestId, offset, null);
        }
        if (FmpGattClientProxy.ALERT_LEVEL.equals(characteristic.getUuid()) && value.length > 0) {
            // value[0] is a signed byte widened to int: 0x02 gives level 2, while 0x80 and above
            // arrive negative, which the vibrating alerter handles like 0.
            alert(value[0]);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            alert(0);
        }
    }
}
