package com.mediatek.ctrl.fota.downloader;

/**
 * Each record type builds its own instance at construction.
 */
class Header {
	short majorVersion ;
	short minorVersion ;
	int   address      ;
}
