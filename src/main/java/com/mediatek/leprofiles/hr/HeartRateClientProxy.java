/*
 * Heart Rate client on SubscribedClient: the singleton names the service and measurement
 * characteristic, register and unregister pass straight through, and deliver decodes the rate for
 * the listener.
 */
package com.mediatek.leprofiles.hr;

import com.mediatek.leprofiles.GattUuid;
import com.mediatek.leprofiles.SubscribedClient;

/**
 * Heart Rate client: subscribes to the watch's Heart Rate Measurement (0x180D, 0x2A37), whose flags
 * byte's bit 0 says whether the rate that follows is 8 or 16 bits (little-endian).
 */
public class HeartRateClientProxy extends SubscribedClient<HRListener> {
    private static HeartRateClientProxy instance;

    private HeartRateClientProxy() {
        super(GattUuid.of(0x180D), GattUuid.of(0x2A37), false);
    }

    public static synchronized HeartRateClientProxy getInstance() {
        if (instance == null) {
            instance = new HeartRateClientProxy();
        }
        return instance;
    }

    public void registerHRListener(HRListener listener) {
        register(listener);
    }

    public void unregisterHReListener() {
        unregister();
    }

    @Override
    protected void deliver(HRListener listener, byte[] value) {
        // Low byte of the rate, masked unsigned so 200 stays 200; flags 0x00 followed by 0x48
        // gives 72.
        int rate = value[1] & 0xFF;
        if ((value[0] & 0x01) != 0) {
            // 16-bit format: flags 0x01 followed by 0x2C, 0x01 gives 0x012C, 300 bpm; other flag
            // bits and any fields after the rate are ignored.
            rate |= (value[2] & 0xFF) << 8;
        }
        listener.onHeartRateChange(rate);
    }
}
