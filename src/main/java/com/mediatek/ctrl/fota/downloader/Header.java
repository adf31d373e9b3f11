/*
 * Common size, type and magicVer header, embedded in image, status and table records.
 */
package com.mediatek.ctrl.fota.downloader;

class Header {
	short size ;
	short type ;
	int   magicVer     ;
}
