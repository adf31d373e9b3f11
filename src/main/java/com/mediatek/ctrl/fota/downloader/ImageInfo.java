/*
 * Per-image attributes; flags and checksum start at 0, while address and imageSize start as null
 * Integer values.
 */
package com.mediatek.ctrl.fota.downloader;

class ImageInfo {
    IntTriple range = new IntTriple();
    String name;

    int flags = 0;
    Integer  checksum = 0;
    Integer  address;
    Integer  imageSize;

    int      loadAddress;
    int      dataSize;
    int      headerSize;
    int      blockCount;
    int      blockSize;
    int      alignment;
    int      signatureSize;
}
