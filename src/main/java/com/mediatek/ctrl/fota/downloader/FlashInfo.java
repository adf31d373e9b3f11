/*
 * Flash record set by the settings pass: version, entry count, type.
 */
package com.mediatek.ctrl.fota.downloader;

class FlashInfo {
    final CommUtil commUtil;
    int version;
    int flashCount;
    FlashType flashType;

    FlashInfo(CommUtil commUtil) {
        this.commUtil = commUtil;
    }
}
