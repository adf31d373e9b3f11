/*
 * Callback with one method, taking a DeviceInfo whose values follow DeviceInfo.COLUMNS.
 */
package com.mediatek.wearable;

/**
 * Receives the watch's device info, from the watch or from the cache.
 */
public interface DeviceInfoListener {
    void notifyDeviceInfo(DeviceInfo deviceInfo);
}
