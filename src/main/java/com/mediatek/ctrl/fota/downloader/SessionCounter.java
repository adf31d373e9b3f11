/*
 * Count paired with the session holder given at construction.
 */
package com.mediatek.ctrl.fota.downloader;

class SessionCounter {

    final SessionHolder holder;
    int count;

    SessionCounter(SessionHolder holder) {
        this.holder = holder;
    }

}
