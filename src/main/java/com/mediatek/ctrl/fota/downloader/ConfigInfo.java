/*
 * Holds the parsed platform id, which starts at 0, and three region file lists. The constructor
 * creates each list empty so the parser can append to them directly.
 */
package com.mediatek.ctrl.fota.downloader;

class ConfigInfo {

    final CommUtil commUtil;
    short platformId;
    RegionFiles bootRegion;
    RegionFiles cbrRegion;
    RegionFiles mainRegion;
    RawImageData rawData;

    ConfigInfo(CommUtil commUtil){
        this.commUtil = commUtil;
        this.platformId = 0;
        this.bootRegion = new RegionFiles(commUtil);
        this.cbrRegion = new RegionFiles(commUtil);
        this.mainRegion = new RegionFiles(commUtil);
        this.rawData = new RawImageData(commUtil);
    }

}
