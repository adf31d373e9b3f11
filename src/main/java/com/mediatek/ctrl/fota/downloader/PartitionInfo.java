/*
 * Partition fields with a range triple created up front; table starts null.
 */
package com.mediatek.ctrl.fota.downloader;

class PartitionInfo {
    IntTriple range = new IntTriple();
    int start;
    int end;
    int index;
    int size;
    int table[];
}
