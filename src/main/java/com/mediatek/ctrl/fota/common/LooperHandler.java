/*
 * Handles messages on the loop of the thread it belongs to. For the unable-to-get-type message, it
 * reports type 5 to each callback of that thread's operator and then clears the operator's busy
 * flag. Other message codes do nothing.
 */
package com.mediatek.ctrl.fota.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class LooperHandler extends Handler {
    final LooperThread looper;

    LooperHandler(LooperThread looper) {
        this.looper = looper;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case FotaOperator.MSG_FOTA_TYPE_UNABLE_TO_GET:
            Log.d("[FOTA_UPDATE][FotaOperator]",
                    "[handleMessage] MSG_FOTA_TYPE_UNABLE_TO_GET");
            for (IFotaOperatorCallback item : looper.operator.callbacks) {
                item.onFotaTypeReceived(5);
            }
            // Cleared only after every callback has been told.
            looper.operator.busy = false;
            break;
        default:
            break;
        }
    }
};
