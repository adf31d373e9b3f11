/*
 * Holds a data packet together with its CommUtil reference.
 */
package com.mediatek.ctrl.fota.downloader;

class SessionHolder {

    final CommUtil commUtil;
    DataPacket data;

    SessionHolder(CommUtil commUtil) {
        this.commUtil = commUtil;
    }

}
