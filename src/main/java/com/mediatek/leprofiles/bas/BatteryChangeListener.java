/*
 * BasGattClientProxy.deliver calls it with the first value byte read unsigned.
 */
package com.mediatek.leprofiles.bas;

/**
 * Receives the watch's battery level, in percent.
 */
public interface BatteryChangeListener {
    void onBatteryLevelChange(int level);
}
