/*
 * Raw image buffer with a count and offsets; the constructor starts with count 0 and both arrays
 * null.
 */
package com.mediatek.ctrl.fota.downloader;

class RawImageData {

    final CommUtil commUtil;
    int count;
    byte[] bytes;
    int[] offsets;

    RawImageData(CommUtil commUtil) {
        this.commUtil = commUtil;
        this.count = 0;
        this.bytes = null;
        this.offsets = null;
    }

}
