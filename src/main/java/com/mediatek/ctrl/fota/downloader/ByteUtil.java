package com.mediatek.ctrl.fota.downloader;

/**
 * Static number and byte array conversions. Byte order differs per method, so check both sides
 * before pairing an encoder with a decoder.
 */
class ByteUtil {

    	public static final int FLAG_ONE = 1;
	public static final int FLAG_TWO = 2;
	public static final int FLAG_FOUR = 4;

	/**
	 * long convert to byte array (Big-Endian)
	 * 
	 * @param num
	 * @return byte[]
	 */
	public static byte[] longToBytes8(long num) {
		byte[] byteNum = new byte[8];
		for (int ix = 0; ix < 8; ++ix) {

			// offset runs 56, 48, ..., 0, so byte 0 holds the top byte: 0x0102 gives 00 00 00 00
			// 00 00 01 02.
			int offset = 64 - (ix + 1) * 8;
			byteNum[ix] = Long.valueOf((num >> offset) & 0xff).byteValue();
		}
		return byteNum;
	}
	/**
	 * byte array convert to long (Little-Endian)
	 * 
	 * @param byteNum
	 * @return long
	 */
	public static long bytesToLong(byte[] byteNum) {

		long num = 0;
		// Starts at index 7, so byte 0 ends lowest, the reverse of longToBytes8. Needs at least 8
		// bytes; extra bytes are ignored.
		for (int ix = 7; ix >= 0; --ix) {
			num <<= 8;
			num |= (byteNum[ix] & 0xff);
		}

		return num;
	}

	/**
	 * Change the low 32 bits of a long to a 4-byte Big-Endian array.
	 * 
	 * @param num long type data
	 * @return byte array
	 */
	public static byte[] longToBytes4(long num) {
		byte[] byteNum = new byte[4];
		for (int ix = 0; ix < byteNum.length; ++ix) {

			// Only the low 32 bits are written; higher bits of num are dropped.
			int offset = 32 - (ix + 1) * 8;
			byteNum[ix] = Long.valueOf((num >> offset) & 0xff).byteValue();
		}
		return byteNum;
	}
	/**
	 * byte array convert to int
	 * 
	 * Both a 2-byte and a 4-byte array are read as Big-Endian;
	 * other lengths give 0.
	 * 
	 * @param byteNum The byte data source
	 * @return int
	 */
	public static int bytesToInt(byte[] byteNum) {
		int rst = 0;
		int ix0 = 0; //most significant
		int ix1 = 0; //second most significant
		int ix2 = 0;
		int ix3 = 0; //least significant
		if (byteNum.length == 4) {
			ix0 = byteNum[0] & 0xff;
			ix1 = byteNum[1] & 0xff;
			ix2 = byteNum[2] & 0xff;
			ix3 = byteNum[3] & 0xff;
		} else if (byteNum.length == 2) {
			ix2 = byteNum[0] & 0xff;
			ix3 = byteNum[1] & 0xff;
		}

		// The result is signed: FF FF FF FF gives -1.
		rst = ix0 << 24 | ix1 << 16 | ix2 << 8 | ix3;
		return rst;
	}
	/**
	 * byte array convert to int
	 * 
	 * If the flag is true,use Big-Endian,else use Little-Endian.
	 * 
	 * @param byteNum The byte data source
	 * @param flag Whether use big or little by Endian
	 * @return int
	 */
	public static int bytesToIntOrdered(byte[] byteNum, boolean flag) {
		int rst = 0;
		int ix0 = 0;
		int ix1 = 0;
		int ix2 = 0;
		int ix3 = 0;
		if (byteNum.length == 4) {
			ix0 = byteNum[0] & 0xff;
			ix1 = byteNum[1] & 0xff;
			ix2 = byteNum[2] & 0xff;
			ix3 = byteNum[3] & 0xff;
		} else if (byteNum.length == 2) {
			ix2 = byteNum[0] & 0xff;
			ix3 = byteNum[1] & 0xff;
		}
		if (flag) {
			rst = ix0 << 24 | ix1 << 16 | ix2 << 8 | ix3;
		} else if (byteNum.length == 2) {
			// {0x01,0x02} gives 0x0201.
			rst = ix3 << 8 | ix2;
		} else {
			rst = ix3 << 24 | ix2 << 16 | ix1 << 8 | ix0;
		}
		return rst;
	}
	/**
	 * short convert to byte array
	 * 
	 * @param num The short data
	 * @return byte array
	 */
	public static byte[] shortToBytes(short num) {
		byte[] byteNum = new byte[2];
		for (int ix = 0; ix < byteNum.length; ++ix) {

			int offset = 16 - (ix + 1) * 8;
			// The 0xff mask drops the sign that the shift keeps.
			byteNum[ix] = Integer.valueOf((num >> offset) & 0xff).byteValue();
		}
		return byteNum;
	}
	/**
	 * byte array convert to short
	 * 
	 * Use Big-Endian.
	 * 
	 * @param byteNum The source of byte
	 * @return short
	 */
	public static short bytesToShort(byte[] byteNum) {
		short rst = 0;
		short ix1 = 0;
		short ix0 = 0;

		// Needs at least two bytes; only the first two are read.
		ix0 = (short) (byteNum[0] & 0xff);
		ix1 = (short) (byteNum[1] & 0xff);
		ix0 <<= 8;

		rst = (short) (ix0 | ix1);
		return rst;
	}
	/**
	 * byte array convert to short
	 * 
	 * If the flag is true,use Big-Endian,else use Little-Endian.
	 * 
	 * @param byteNum The byte data source
	 * @param flag Whether use big or little by Endian
	 * @return short
	 */
	public static short bytesToShortOrdered(byte[] byteNum, boolean flag) {
		short rst = 0;
		short ix1 = 0;
		short ix0 = 0;

		ix0 = (short) (byteNum[0] & 0xff);
		ix1 = (short) (byteNum[1] & 0xff);
		if (flag) {
			ix0 <<= 8;
		} else {
			// Little-endian: {0x01,0x02} gives 0x0201.
			ix1 <<= 8;
		}
		rst = (short) (ix0 | ix1);
		return rst;
	}

	/**
	 * Double type data convert to byte array
	 * 
	 * @param num double
	 * @return byte array
	 */
	public static byte[] doubleToBytes(double num) {
		return longToBytes8(Double.doubleToLongBits(num));
	}

	/**
	 * Byte array convert to double (Big-Endian, as doubleToBytes writes it)
	 * 
	 * @param byteNum byte array
	 * @return double
	 */
	public static double bytesToDouble(byte[] byteNum) {
		return Double.longBitsToDouble(java.nio.ByteBuffer.wrap(byteNum).getLong());
	}
	/**
	 * Float type data convert to byte array
	 * 
	 * @param num float
	 * @return byte array
	 */
	public static byte[] floatToBytes(float num) {
		return longToBytes4(Float.floatToIntBits(num));
	}

	public static float bytesToFloat(byte[] byteNum) {
		// Only a 4-byte array gives a full float; this matches the big-endian bytes from
		// floatToBytes.
		return Float.intBitsToFloat(bytesToInt(byteNum));
	}


	/**
	 * Byte convert to int
	 * @param num
	 * @return
	 */
	public static int byteToInt(byte num) {
		return (num & 0xff);
	}
	
	/**
	* Convert bytes to hex.
	*/
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sbr = new StringBuilder();
		sbr.append("0x");
		// Null or empty input gives null, not "0x".
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		for (int i = 0; i < bytes.length; i++) {
			String str = Integer.toHexString(bytes[i] & 0xff);
			// Pads single digits so each byte takes two characters: {0x0A} gives 0x0a.
			if (str.length() < 2) {
				sbr.append(0);
			}
			sbr.append(str);
		}
		return sbr.toString();
	}

	public static String bytesToHexOrdered(byte[] bytes, boolean flag) {
		StringBuilder sbr = new StringBuilder();
		sbr.append("0x");
		if (bytes == null || bytes.length <= 0) {
			return null;
		}

		if (flag) {
			for (int i = 0; i < bytes.length; i++) {
				String str = Integer.toHexString(bytes[i] & 0xff);
				if (str.length() < 2) {
					sbr.append(0);
				}
				sbr.append(str);
			}
		} else {
			for (int i = bytes.length - 1; i >= 0; i--) {
				String str = Integer.toHexString(bytes[i] & 0xff);
				sbr.append(" ");
				if (str.length() < 2) {
					sbr.append(0);
				}
				sbr.append(str);
			}
		}
		return sbr.toString();
	}
	/**
	 * convert hex to bytes
	 * @param hex
	 * @return bytes array
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex == null || hex.equals("")) {
			return null;
		}
		// Upper-casing lets lowercase digits match the lookup string.
		hex = hex.toUpperCase();
		// An odd trailing character is ignored: "ABC" gives the single byte 0xAB.
		int len = hex.length() / 2;
		byte[] result = new byte[len];
		char[] chars = hex.toCharArray();
		for (int i = 0; i < len; i++) {
			int tmp = i * 2;
			result[i] = (byte) (hexCharToByte(chars[tmp]) << 4 | hexCharToByte(chars[tmp + 1]));
		}
		return result;
	}
	/**
	 * convert hex char to byte
	 * @param hexChar
	 * @return byte
	 */
	private static byte hexCharToByte(char hexChar) {
		// Any character other than 0-9 or A-F yields -1.
		return (byte) "0123456789ABCDEF".indexOf(hexChar);
	}
}
