/*
 * Callback contract for received bytes, fractional progress and connection state changes.
 */
package com.mediatek.ctrl.fota.common;

/**
 * The data callback.
 */
interface FotaDataCallback {
    void onDataReceived(byte[] data);

    void onProgress(float progress);

    void onConnectionStateChange(int state);
}
