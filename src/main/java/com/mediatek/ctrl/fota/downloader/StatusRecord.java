/*
 * Status record: a Header plus a pending field that starts at zero.
 */
package com.mediatek.ctrl.fota.downloader;

class StatusRecord {
	Header header = new Header();
	int    pending = 0 ;
}
