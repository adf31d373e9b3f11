/*
 * Memory record; the settings pass sets version 5, 6 or 7 and counts flash entries.
 */
package com.mediatek.ctrl.fota.downloader;

class MemoryInfo {

    final CommUtil commUtil;
    int version;
    int flashCount;
    StatusCodes memoryType;

    MemoryInfo(CommUtil commUtil) {
        this.commUtil = commUtil;
    }

}
