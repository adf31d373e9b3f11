/*
 * Settings filled by the config settings pass; the constructor creates the memory and flash
 * records and leaves ready false.
 */
package com.mediatek.ctrl.fota.downloader;

class CfgSettings {

    final CommUtil commUtil;
    boolean ready;
    CfgType cfgType;
    PmicType pmicType;
    MemoryInfo memoryInfo;
    FlashInfo flashInfo;
    CommUtil.BBCHIP_TYPE chipType;

    CfgSettings(CommUtil commUtil) {
        this.commUtil = commUtil;
        this.ready = false;
        this.memoryInfo = new MemoryInfo(commUtil);
        this.flashInfo = new FlashInfo(commUtil);
    }

}
