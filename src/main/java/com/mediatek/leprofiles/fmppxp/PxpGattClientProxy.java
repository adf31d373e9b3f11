/*
 * Proximity monitoring runs on a main-looper Handler: the sampler Runnable asks the GATT for RSSI
 * at the configured rate, onReadRemoteRssi turns each answer into a path loss, feeds any pending
 * calibration and raises range events on crossings, and a delayed disconnectAlert raises the
 * disconnected event. Configuration, connection callbacks and sample handling are synchronized on
 * the instance and share the smoothing, range and calibration state. event routes every transition
 * to the customer processor or, when alerts are on, to rangeAlertNotifyUxAndInformRemote.
 */
package com.mediatek.leprofiles.fmppxp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mediatek.leprofiles.BlePxpFmpConstants;
import com.mediatek.leprofiles.GattUuid;
import com.mediatek.leprofiles.LeClient;
import com.mediatek.leprofiles.PxpFmStatusRegister;
import com.mediatek.wearable.WearableManager;

import java.util.UUID;

/**
 * Proximity client. It writes the watch's Link Loss level (0x1803) from the parameters, reads the
 * watch's RSSI sampleRate times a second, polishes each sample (kept within the polisher's max and
 * min, then smoothed: each new sample moves the value by fine times the difference), and compares
 * the path loss (the watch's Tx Power, 0x1804, less that value) with the threshold: above it the
 * watch is out of range, at or below it back in range. A link down for disconnectInterval seconds
 * gives the disconnected alert. With alerts enabled each state goes through
 * rangeAlertNotifyUxAndInformRemote, unless a customer event processor is set, which then gets
 * the state and decides. Parameters whose use nothing shows (tcs, the oblique angle alert) are kept
 * as given.
 */
public class PxpGattClientProxy extends LeClient {
    static final UUID LINK_LOSS = GattUuid.of(0x1803);
    static final UUID TX_POWER = GattUuid.of(0x1804);
    static final UUID TX_POWER_LEVEL = GattUuid.of(0x2A07);
    /** RSSI samples a calibration averages. */
    static final int CALIBRATION_SAMPLES = 5;
    private static PxpGattClientProxy instance;
    private final Context context;
    /**
     * Main-looper handler that holds both the sampling chain and the pending disconnect alert, so
     * both run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean alertEnabled;
    boolean tcs;
    private int threshold;
    private int alertLevel;
    boolean obliqueAngleAlert;
    private int sampleRate;
    private int disconnectInterval;
    /**
     * The defaults clamp samples to -127..0 dBm, and with fine at 1 there is no smoothing: each
     * sample replaces the last value.
     */
    private int maxRssi = 0;
    private int minRssi = -127;
    private float fine = 1;
    private PxpEventProcessor processor;
    /**
     * Signed Tx Power Level read from the watch; it stays 0 until onCharacteristicRead has stored
     * it.
     */
    private int txPower;
    /**
     * Null means no sample since creation or the last disconnect; the next sample then starts the
     * average on its own.
     */
    private Float smoothed;
    /**
     * Range state that makes events fire only on crossings, not on every sample beyond the
     * threshold.
     */
    private boolean outOfRange;
    private boolean connected;
    /**
     * Non-null while a calibration is collecting samples; it also keeps the sampler rescheduling
     * when sampleRate is 0.
     */
    private CalibrateListener calibrateListener;
    private int calibrationSum;
    private int calibrationCount;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            BluetoothGatt gatt = WearableManager.getInstance().getBluetoothGatt();
            if (gatt != null && connected) {
                // No read without a link; the chain keeps rescheduling anyway, so sampling resumes
                // once the link is back.
                gatt.readRemoteRssi();
            }
            // The period is 1000 / sampleRate ms with integer division: 4 gives 250 ms, 3 gives
            // 333 ms, and a calibration with sampleRate 0 reads once a second.
            if (sampleRate > 0 || calibrateListener != null) {
                handler.postDelayed(this, 1000 / Math.max(1, sampleRate));
            }
        }
    };

    private final Runnable disconnectAlert = new Runnable() {
        @Override
        public void run() {
            event(BlePxpFmpConstants.STATE_DISCONNECTED_ALERT);
        }
    };

    private PxpGattClientProxy(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PxpGattClientProxy getInstance(Context context) {
        if (instance == null) {
            instance = new PxpGattClientProxy(context);
        }
        return instance;
    }

    public synchronized void setPxpParameters(boolean alertEnable, boolean tcs, int thresh,
            int alertLevel, boolean obliqueAngleAlert, int sampleRate, int disconnectInterval) {
        this.alertEnabled = alertEnable;
        this.tcs = tcs;
        this.threshold = thresh;
        this.alertLevel = alertLevel;
        this.obliqueAngleAlert = obliqueAngleAlert;
        this.sampleRate = sampleRate;
        this.disconnectInterval = disconnectInterval;
        // Clears the range state so a sample over the new threshold raises a fresh out-of-range
        // event.
        outOfRange = false;
        writeLinkLoss();
        restartSampling();
    }

    public synchronized void setRssiPolisherParameters(int maxRssi, int minRssi, float fine) {
        this.maxRssi = maxRssi;
        this.minRssi = minRssi;
        this.fine = fine;
    }

    public synchronized void setCustomerPxpEventProcessor(PxpEventProcessor processor) {
        this.processor = processor;
    }

    public void stopRemoteAlert() {
        rangeAlertNotifyUxAndInformRemote(BlePxpFmpConstants.STATE_NO_ALERT);
    }

    /**
     * Sets the proximity status, broadcasts ACTION_PXP_UPDATE_STATE with the watch's address and
     * the state, and sets the watch's Immediate Alert: 0 for STATE_NO_ALERT, else the alert level.
     */
    public void rangeAlertNotifyUxAndInformRemote(int state) {
        PxpFmStatusRegister.getInstance().setPxpAlertStatus(state);
        BluetoothDevice device = WearableManager.getInstance().getRemoteDevice();
        Intent intent = new Intent(BlePxpFmpConstants.ACTION_PXP_UPDATE_STATE);
        intent.putExtra(BlePxpFmpConstants.PXP_INTENT_ADDRESS, device == null ? null : device.getAddress());
        intent.putExtra(BlePxpFmpConstants.PXP_INTENT_STATE, state);
        context.sendBroadcast(intent);
        int level = state == BlePxpFmpConstants.STATE_NO_ALERT ? BlePxpFmpConstants.PXP_FMP_LEVEL_NO : alertLevel;
        write(FmpGattClientProxy.IMMEDIATE_ALERT, FmpGattClientProxy.ALERT_LEVEL, new byte[] {(byte) level});
    }

    /**
     * Averages the path loss of the next CALIBRATION_SAMPLES RSSI samples and reports it as the
     * threshold. best is kept as given.
     */
    public synchronized void calibrateAlertThreshold(CalibrateListener listener, long best) {
        // The listener set here both marks a calibration as running and keeps the sampler going; a
        // second call restarts the count and replaces the first listener, which is then never
        // called.
        calibrateListener = listener;
        calibrationSum = 0;
        calibrationCount = 0;
        restartSampling();
    }

    private void restartSampling() {
        // Removing before posting keeps a single sampling chain; without it every call would add
        // another chain and multiply the RSSI reads.
        handler.removeCallbacks(sampler);
        handler.post(sampler);
    }

    private void writeLinkLoss() {
        // Runs on every parameter change and every service discovery, so each new connection gets
        // the current Link Loss level.
        write(LINK_LOSS, FmpGattClientProxy.ALERT_LEVEL,
                new byte[] {(byte) (alertEnabled ? alertLevel : BlePxpFmpConstants.LINK_LOST_ALERT_NO)});
    }

    private void event(int state) {
        // A set processor gets every state, even with alerts disabled; with none set, states are
        // dropped unless alertEnabled is true.
        PxpEventProcessor current = processor;
        if (current != null) {
            current.onPxpEvent(state);
        } else if (alertEnabled) {
            rangeAlertNotifyUxAndInformRemote(state);
        }
    }

    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        connected = newState == BluetoothProfile.STATE_CONNECTED;
        if (connected) {
            handler.removeCallbacks(disconnectAlert);
        } else {
            // Drops the average so samples after a reconnect do not blend with values from before
            // the link went down.
            smoothed = null;
            // Multiplying by a long avoids int overflow; with disconnectInterval 10 the alert
            // fires after 10 s down, and a reconnect before that removes it.
            handler.postDelayed(disconnectAlert, disconnectInterval * 1000L);
        }
    }

    @Override
    public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Once services are known, reads Tx Power for the path loss, re-sends the link loss level
        // and restarts sampling, so each connection starts from the current settings.
        read(TX_POWER, TX_POWER_LEVEL);
        writeLinkLoss();
        restartSampling();
    }

    @Override
    public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        if (TX_POWER_LEVEL.equals(c.getUuid()) && c.getValue() != null) {
            // Tx Power Level is a signed dBm byte, so 0xFC is stored as -4.
            txPower = c.getValue()[0];
        }
    }

    @Override
    public synchronized void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Clamps to the polisher range: with the defaults, -140 becomes -127 and a positive
        // reading becomes 0.
        float polished = Math.max(minRssi, Math.min(maxRssi, rssi));
        // Exponential smoothing: with fine 0.5, smoothed -60 and polished -80 give -60 + 0.5 * -20
        // = -70.
        smoothed = smoothed == null ? polished : smoothed + fine * (polished - smoothed);
        // Path loss in dB: txPower -4 and smoothed -70 give -4 - (-70) = 66, rounded to the
        // nearest int.
        int pathLoss = Math.round(txPower - smoothed);
        if (calibrateListener != null) {
            calibrationSum += pathLoss;
            // Path losses 60, 62, 61, 63 and 64 sum to 310 and report 62; the field is cleared
            // before the call, so a calibration started from inside the callback is kept.
            if (++calibrationCount == CALIBRATION_SAMPLES) {
                CalibrateListener listener = calibrateListener;
                calibrateListener = null;
                listener.onCalibrateDone(Math.round((float) calibrationSum / CALIBRATION_SAMPLES));
            }
        }
        // With threshold 60, a path loss of 66 raises STATE_OUT_RANGE_ALERT once; later samples
        // stay silent until one at 60 or below raises STATE_NO_ALERT.
        if (!outOfRange && pathLoss > threshold) {
            outOfRange = true;
            event(BlePxpFmpConstants.STATE_OUT_RANGE_ALERT);
        } else if (outOfRange && pathLoss <= threshold) {
            outOfRange = false;
            event(BlePxpFmpConstants.STATE_NO_ALERT);
        }
    }
}
