/*
 * Shared int constants: 0 is the parser's success status, 1 to 7 are the codes UsbEventReceiver
 * passes to the download callback, followed by four region address tags, a block size of 0x1000
 * (4096) and a magic number. Fields of an interface are implicitly public static final.
 */
package com.mediatek.ctrl.fota.downloader;

interface StatusCodes {

    final int STATUS_SUCCESS                =   0;
    final int STATUS_DETACHED               =   1;
    final int STATUS_FAILED                 =   2;
    final int STATUS_SUCCESS_G              =   3;
    final int STATUS_NO_DEVICE              =   4;
    final int STATUS_NO_FEATURE             =   5;
    final int STATUS_MISMATCH               =   6;
    final int STATUS_WRONG_LOAD             =   7;

    final int ADDR_BOOT          = 0x1000;
    final int ADDR_CBR           = 0x1001;
    final int ADDR_MAIN          = 0x1002;
    final int ADDR_EXTRA         = 0x1003;

    final int BLOCK_SIZE         = 0x1000;
    final int MAGIC_NUMBER       = 0x42424242; 
}
