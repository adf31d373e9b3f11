/*
 * Callback with one method that takes the watch's name as text.
 */
package com.mediatek.wearable;

/**
 * Receives the name the watch answers after a rename.
 */
public interface DeviceNameListener {
    void notifyDeviceName(String name);
}
