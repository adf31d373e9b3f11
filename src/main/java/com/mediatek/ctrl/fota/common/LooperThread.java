/*
 * Runs an Android message loop on its own thread, with a handler bound to that loop.
 */
package com.mediatek.ctrl.fota.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class LooperThread extends Thread {

    final static int TIMEOUT_MS = 10000;
    final static int RETRY_LIMIT = 100;
    final FotaOperator operator;
    public Handler mHandler;

    LooperThread(FotaOperator operator) {
        this.operator = operator;
    }

    public void quit() {
        Log.d("[FOTA_UPDATE][FotaOperator]", "[LooperThread][quit] enter");
        // myLooper() returns the looper of the calling thread, so this stops this loop only when
        // called on this thread itself.
        Looper.myLooper().quit();
    }

    @Override
    public void run() {
        Looper.prepare();
        // Built after prepare() and on this thread, so it binds to this loop; mHandler stays null
        // until run() reaches here.
        mHandler = new LooperHandler(this);
        Looper.loop();
    }
}
