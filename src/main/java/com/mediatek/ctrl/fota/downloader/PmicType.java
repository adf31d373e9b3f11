/*
 * PMIC kinds; the settings pass sets only MT6321, MT6327 or MT6329.
 */
package com.mediatek.ctrl.fota.downloader;

enum PmicType {
    PMIC_Dev_Invalid,
    PMIC_MT6321,
    PMIC_MT6327,
    PMIC_MT6329,
    PMIC_MT7205,
    PMIC_Dev_End
}
