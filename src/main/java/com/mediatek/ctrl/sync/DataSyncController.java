/*
 * Process-wide channel for command type 8 that frames each payload with its decimal length, so the
 * watch knows where the bytes end.
 */
package com.mediatek.ctrl.sync;

import android.content.Context;

import com.mediatek.wearable.Controller;

/**
 * Sends data to the watch on command type 8, each message its byte count and a space, then the
 * bytes: a preview frame of 3000 bytes goes as "3000 " and the frame.
 */
public class DataSyncController extends Controller {
    private static final String TAG = "DataSyncController";
    private static DataSyncController instance;

    private DataSyncController() {
        super(TAG, 8);
    }

    /**
     * The controller needs no context of its own; the link is WearableManager's.
     */
    public static synchronized DataSyncController getInstance(Context context) {
        // The context is unused; the first call builds the instance and every later call returns
        // it.
        if (instance == null) {
            instance = new DataSyncController();
        }
        return instance;
    }

    public void sendPreviewData(byte[] data) {
        send(data.length + " ", data, false, false, 0);
    }
}
