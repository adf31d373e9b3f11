/*
 * A mutable record of one partition: its name, type, offset, total size, and a buffer with a
 * length, bound to a CommUtil.
 */
package com.mediatek.ctrl.fota.downloader;

class PartitionEntry {
    final CommUtil commUtil;
    int len;
    byte[] buf;
    long offset;
    long totalSize;
    String name;
    CommUtil.PartitionType partitionType;

    PartitionEntry(final CommUtil commUtil) {
        super();
        this.commUtil = commUtil;

        // Only name and partitionType differ from Java's field defaults. The other assignments
        // restate them.
        this.len = 0;
        this.buf = null;
        this.offset = 0;
        this.totalSize = 0;
        this.name = "";
        this.partitionType = CommUtil.PartitionType.RESERVED;
    }
}
