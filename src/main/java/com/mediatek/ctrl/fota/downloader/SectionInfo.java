/*
 * Index paired with a range triple, which starts null here.
 */
package com.mediatek.ctrl.fota.downloader;

class SectionInfo {
    IntTriple range;
    int index;
}
