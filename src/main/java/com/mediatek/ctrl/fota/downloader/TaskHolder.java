/*
 * Holds a data packet together with its CommUtil reference.
 */
package com.mediatek.ctrl.fota.downloader;

class TaskHolder {

    final CommUtil commUtil;
    DataPacket data;

    TaskHolder(CommUtil commUtil) {
        this.commUtil = commUtil;
    }

}
