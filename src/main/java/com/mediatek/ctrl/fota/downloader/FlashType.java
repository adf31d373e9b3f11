/*
 * Flash kinds; the settings pass picks serial NOR, NAND or NOR.
 */
package com.mediatek.ctrl.fota.downloader;

enum FlashType {

    FLASHType_Invalid,
    FLASHType_NAND,
    FLASHType_NOR,
    FLASHType_SERIAL_NOR_FLASH,
    FLASHType_EMMC,
    FLASHType_SPI_NAND,
    FLASHType_End

}
