/*
 * Image record: a Header plus state, codes, addresses, limit, size, offset, checksum, page size
 * and name.
 */
package com.mediatek.ctrl.fota.downloader;

class ImageRecord {
	Header header = new Header();
	int state = 0;
	short length = 0;
	char  typeCode;
	char  subCode;

	int address;
	int limit;
	int imageSize;
	int baseAddress;
	int offset;
	int checksum;
	int pageSize;
	String name;
}
