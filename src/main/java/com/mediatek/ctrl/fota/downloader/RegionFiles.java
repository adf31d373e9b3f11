/*
 * List of image paths; files starts null with count 0, and the parser grows it to exactly count
 * entries.
 */
package com.mediatek.ctrl.fota.downloader;

class RegionFiles {

    final CommUtil commUtil;
    int count;
    String[] files;

    RegionFiles(CommUtil commUtil) {
        this.commUtil = commUtil;
        this.count = 0;
    }

}
