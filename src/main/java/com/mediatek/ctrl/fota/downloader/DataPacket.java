/*
 * Holds a byte payload and an int sequence number, tied to a CommUtil.
 */
package com.mediatek.ctrl.fota.downloader;

class DataPacket {
    final CommUtil commUtil;
    byte[] payload;
    int sequence;

    DataPacket(final CommUtil commUtil) {
        super();
        this.commUtil = commUtil;
    }
}
