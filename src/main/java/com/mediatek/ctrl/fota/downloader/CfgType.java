/*
 * Config formats; the settings pass sets V1, V2, V3 or V3_1.
 */
package com.mediatek.ctrl.fota.downloader;

enum CfgType {

    CFGType_Invalid,
    CFGType_ALPHA3,
    CFGType_V1,
    CFGType_V2,
    CFGType_V3,
    CFGType_V3_1,
    CFGType_End

}
