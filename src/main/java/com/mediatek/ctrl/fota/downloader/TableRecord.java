/*
 * Table record: a Header, start, end, count and size values, and an int table.
 */
package com.mediatek.ctrl.fota.downloader;

class TableRecord {
	Header header = new Header();
	int start;
	int end;
	int count;
	int size;
	int[] table;	
}
