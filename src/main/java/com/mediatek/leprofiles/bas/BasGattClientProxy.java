/*
 * Battery Level client built on SubscribedClient: the singleton names the service and
 * characteristic, register and unregister pass straight through to the base class, and deliver
 * turns each received value into a percentage for the listener.
 */
package com.mediatek.leprofiles.bas;

import com.mediatek.leprofiles.GattUuid;
import com.mediatek.leprofiles.SubscribedClient;

/**
 * Battery Service client: reads and subscribes to the watch's Battery Level (0x180F, 0x2A19).
 */
public class BasGattClientProxy extends SubscribedClient<BatteryChangeListener> {
    private static BasGattClientProxy instance;

    private BasGattClientProxy() {
        super(GattUuid.of(0x180F), GattUuid.of(0x2A19), true);
    }

    public static synchronized BasGattClientProxy getInstance() {
        if (instance == null) {
            instance = new BasGattClientProxy();
        }
        return instance;
    }

    public void registerBatteryChangeListener(BatteryChangeListener listener) {
        register(listener);
    }

    public void unregisterBatteryChangeListener() {
        unregister();
    }

    @Override
    protected void deliver(BatteryChangeListener listener, byte[] value) {
        // Masks the first byte to 0 to 255, so a raw 0x64 reaches the listener as 100 and bytes
        // above 0x7F never arrive negative.
        listener.onBatteryLevelChange(value[0] & 0xFF);
    }
}
