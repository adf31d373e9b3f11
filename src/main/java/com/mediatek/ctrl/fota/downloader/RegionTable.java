/*
 * Table of partition entries that starts with count 0 and no array.
 */
package com.mediatek.ctrl.fota.downloader;

class RegionTable {

    final CommUtil commUtil;
    int count;
    PartitionEntry[] entries;

    RegionTable(CommUtil commUtil) {
        this.commUtil = commUtil;
        this.count = 0;
        this.entries = null;
    }

}
