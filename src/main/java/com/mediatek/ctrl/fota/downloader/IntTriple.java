/*
 * Three plain int fields grouped together, each starting at 0.
 */
package com.mediatek.ctrl.fota.downloader;

class IntTriple {
    int first;
    int second;
    int third;
}
