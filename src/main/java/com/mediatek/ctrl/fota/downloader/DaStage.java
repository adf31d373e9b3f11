/*
 * Drives the host side of a byte-level command protocol with the DA, using the send and receive
 * helpers inherited from CommUtil. syncWithDa waits for the sync byte, checks the version and chip
 * type, sends a start sequence and a payload in 36-byte blocks, and then reads the DA's
 * fixed-layout flash and RAM report field by field. writeBootLoader decodes each boot loader's
 * headers, sends their profiles, and streams the data in 4096-byte packets. prepareAndWrite
 * decodes the main region's headers and then runs checkCbrInfo, sendImageInfo, eraseMauiInfo and
 * writeImageData in that order, stopping at the first nonzero result. Most steps follow one
 * pattern: send, read one byte, and on a byte other than ackByte read a 4-byte DA code and return
 * it.
 */
package com.mediatek.ctrl.fota.downloader;

import android.util.Log;

/**
 * Host side of the DA command sequences. All members are static and share buffers such as
 * replyByte and the unchangedBlocks field, so only one sequence may run at a time. Methods
 * return 0 on success, a fixed local code naming the step that failed, or an error code sent by
 * the DA, passed through unchanged.
 */
class DaStage extends CommUtil {

    private static final String TAG = "Downloader/DAStage";

    /**
     * Sent whole in syncWithDa right after the single bytes 0x05, 0xFE, 0x00, 0x08 and 0x00, and
     * before the single byte 0x02.
     */
    static byte[] initBytes = {0x70, 0x07, (byte) 0xff, (byte)0xff};
    /**
     * Each of these one-byte arrays is written whole to open one command: downloadBlCmd and
     * formatHbCmd in writeBootLoader, readRomInfoCmd in readRomInfo, writeMemCmd in sendDaParams,
     * checkStatusCmd in sendCheckStatus, eraseMauiInfoCmd in eraseMauiInfo, setSpeedCmd in
     * sendSpeedSetting, featureInfoCmd in readFeatureInfo, setMemBlockCmd in sendImageInfo and
     * writeCmd in writeImageData. The (byte) casts are needed for values above 0x7F, which do not
     * fit a signed byte literal.
     */
    static byte[] downloadBlCmd = { 0x51 };
    static byte[] readRomInfoCmd = { 0x52 };
    static byte[] writeMemCmd = { 0x53 };
    static byte[] formatHbCmd = { 0x55 };
    static byte[] checkStatusCmd = { 0x56 };
    static byte[] eraseMauiInfoCmd = { 0x5B };
    static byte[] setSpeedCmd = { (byte) 0xdb };
    static byte[] featureInfoCmd = { (byte) 0xb6 };
    static byte[] setMemBlockCmd = { (byte) 0xd3 };
    static byte[] writeCmd = { (byte) 0xd5 };
    /**
     * Used in writeImageData after DA error 3065: the host keeps reading single bytes for as long
     * as they equal this value.
     */
    static byte[] busyStatusByte = { (byte) 0xe1 };
    /**
     * Received after each accepted packet in writeImageData and writeBootLoader. The host sends it
     * in writeImageData to restart reception after a retry. writeBootLoader also accepts it as the
     * header-block reply that the log calls an update, as opposed to a first download.
     */
    static byte[] contCharByte = { 0x69 };
    /**
     * Compared with each entry's totalSize in the final checksum pass of writeImageData; entries
     * of this type get no checksum exchange.
     */
    static char skipFileType = 0x0500;
    /**
     * Limit on consecutive rejected packets within one image in writeImageData.
     */
    static final int maxRetries = 3;
    /**
     * First byte of sendHandshake.
     */
    static byte[] handshakeCmd = { (byte) 0xd9 };

    static TableRecord cbrInfo = new TableRecord();
    // number of unchanged data blocks reported by the DA
    static char unchangedBlocks = 0;

    /**
     * Returned by writeImageData when the DA rejects the 16-bit checksum of a whole image.
     */
    static final int DL_DEV_CHKSUM_ERR = 4009;
    /**
     * Returned by sendHandshake and sendSpeedSetting for every kind of failure, so their callers
     * cannot tell a failed send from a refused reply.
     */
    static final int DL_DEV_DA_NOT_ACK = 4012;

    /**
     * Runs the opening exchange and returns 0 once the whole DA report has been read. It returns
     * 4004 if the sync or version read fails, 1 if no sync byte arrives within 10 s, 4003 for a
     * wrong version, and 1016 for an unknown chip. Codes 601 to 609 cover the start sequence,
     * codes from sendDataBlocks cover fileProj, 610 to 613 cover the NAND step, and 614 to 671
     * cover the report fields. Report values are only logged; none is stored or returned.
     */
    static int syncWithDa(PartitionEntry fileProj, PartitionEntry dataPacket, int projLen) {
        int ret;
        // Compared against start, which is taken once before the loop, so the 10 s limit covers
        // the whole wait for the sync byte rather than each read.
        int durationTimeout = 10000;
        byte buf[] = new byte[1];
        byte retbyte[] = new byte[1];

        try {
            // A fixed 300 ms pause before the first read; an interrupt only prints the stack trace
            // and the method carries on.
            Thread.sleep(300);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        Long start = System.currentTimeMillis();
        for (;;) {
            Long ts;

            Log.d(TAG, "Get SYNC_CHAR ");

            // Bytes other than syncCharByte are thrown away. A result other than 1 or -1 falls
            // through to the 10 s timeout check, which returns 1.
            ret = ReceiveDataFromDevice(retbyte, 0);
            if (ret == 1) {
                if (retbyte[0] == syncCharByte[0]) {
                    Log.d(TAG, "response = SYNC_CHAR(0xC0) ");
                    break;
                } else {
                    continue;
                }
            } else if (ret == -1) {
                Log.d(TAG, "response != SYNC_CHAR int ret=0");
                return 4004;
            }
            ts = System.currentTimeMillis();
            if ((ts - start) >= durationTimeout) {
                Log.d(TAG, "[ERROR] Wait DA response timeout!!\n");
                return 1;
            }
        }

        // The two version bytes follow the sync byte directly. They must be 0x03 then 0x02, in
        // that order, or 4003 is returned.
        byte[] version = new byte[2];

        ret = ReceiveDataFromDevice(version, version.length, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] Wait DA response timeout!!\n");
            ret = 4004;
            return ret;
        }
        Log.d(TAG, "[ERROR] version is !!" + ByteUtil.bytesToHex(version));

        if (version[0] != 0x03 || version[1] != 0x02) {
            Log.d(TAG, "[ERROR] version is wrong!!\n");
            ret = 4003;
            return ret;
        }

        // wait for the BB chip type
        byte[] result = new byte[1];
        ret = ReceiveDataFromDevice(result, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 601");

            ret = 601;
            return ret;
        }
        // The chip byte is masked to 0..255 so that values above 0x7F compare as positive against
        // the BBCHIP_TYPE constants. Only MT6260, MT6261, MT6280 and MT6250 are accepted; any
        // other value gives 1016.
        short daReturnBB = (short) (result[0] & 0xff);

        Log.d(TAG, "DA return BB:" + daReturnBB);

        if (daReturnBB != BBCHIP_TYPE.MT6260 && daReturnBB != BBCHIP_TYPE.MT6261
                && daReturnBB != BBCHIP_TYPE.MT6280 && daReturnBB != BBCHIP_TYPE.MT6250) {
            Log.d(TAG, "S_UNKNOWN_TARGET_BBCHIP \n");

            return 1016;
        }

        // From here the host answers with nackByte and then a fixed run of writes. Each write has
        // its own code, 602 through 609, so the failing step can be read from the result alone.
        ret = SendDataToDevice(nackByte, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 602");

            ret = 602;
            return ret;
        }

        // buf is a one-byte scratch array that is rewritten before each send; the bytes go out in
        // the order 0x05, 0xFE, 0x00, 0x08, 0x00.
        buf[0] = 0x05;
        ret = SendDataToDevice(buf, 0);
        if (ret == -1) {
            return 603;
        }
        buf[0] = (byte) 0xFE;
        ret = SendDataToDevice(buf, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 604");

            ret = 604;
            return ret;
        }
        buf[0] = 0x00;

        ret = SendDataToDevice(buf, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 605");

            ret = 605;
            return ret;
        }

        buf[0] = 0x08;
        ret = SendDataToDevice(buf, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 606");

            ret = 606;
            return ret;
        }

        buf[0] = 0x00;
        ret = SendDataToDevice(buf, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 607");

            ret = 607;
            return ret;
        }

        // start DA
        ret = SendDataToDevice(initBytes, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 608");

            ret = 608;
            return ret;
        }

        // 0x02 is the last single byte before the payload. The log then reports NOR/SF detection,
        // and fileProj is sent in blocks.
        buf[0] = 0x02;
        ret = SendDataToDevice(buf, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 609");

            ret = 609;
            return ret;
        }

        Log.d(TAG, "DA starts to detect NOR/SF flash \n");

        // Block size for both payloads. sendDataBlocks sends only whole blocks, so a fileProj.len
        // of 360 gives 10 blocks and a len of 370 still gives 10.
        int dplen = 36;
        // A nonzero result from sendDataBlocks (300 to 304) is returned unchanged here, whereas a
        // failure of the NAND payload below is reported as 612.
        ret = sendDataBlocks(fileProj, dplen);
        if (ret != 0) {
            return ret;
        }

        byte[] flashType = new byte[4];

        // This byte selects the NAND path. ackByte makes the host send projLen and dataPacket
        // and then read 4 bytes; any other byte is dropped, and the report follows directly.
        ret = ReceiveDataFromDevice(retbyte, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 610");

            ret = 610;
            return ret;
        }

        if (retbyte[0] == ackByte[0]) {
            Log.d(TAG, "DA starts to detect NAND flash \n");

            // projLen goes out as 4 bytes through longToBytes4 before the NAND payload. It is a
            // separate argument and is not compared with dataPacket.len.
            ret = SendDataToDevice(ByteUtil.longToBytes4(projLen), 0);
            if (ret == -1) {
                Log.d(TAG, "[ERROR] return 611");

                ret = 611;
                return ret;
            }
            // The NAND payload uses the same 36-byte blocks; any failure code from sendDataBlocks
            // is replaced by 612.
            ret = sendDataBlocks(dataPacket, dplen);
            if (ret != 0) {
                ret = 612;
                return ret;
            }

            ret = ReceiveDataFromDevice(flashType, 0);
            if (ret == -1) {
                Log.d(TAG, "[ERROR] return 613");

                ret = 613;
                return ret;
            }
        }

        Log.d(TAG, "Get DA report from target. \n");

        // NOR flash report
        Log.d(TAG, "get nor flash report................................");

        // The report is a fixed sequence of fields, each read with an exact length: 4 bytes for
        // status words and sizes, 2 bytes for ids and device codes, 1 byte for some chip selects.
        // The reads must follow the DA's order, because a read of the wrong length shifts every
        // later field. Each field has its own failure code, counting up from 614.
        byte[] m_nor_ret = new byte[4];
        ret = ReceiveDataFromDevice(m_nor_ret, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 614");

            ret = 614;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_ret :" + ByteUtil.bytesToHex(m_nor_ret));

        byte[] sf_nor_chip_select = new byte[2];
        // sf_nor_chip_select is reused later as a two-byte scratch buffer, first for the NAND IO
        // interface and address cycle pair and then for the external RAM type and chip select
        // pair.
        ret = ReceiveDataFromDevice(sf_nor_chip_select, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 615");

            ret = 615;
            return ret;
        }
        Log.d(TAG,
                "DA_REPORT_T: m_nor_chip_select: "
                        + ByteUtil.bytesToHex(sf_nor_chip_select));

        byte[] nor_flash_id = new byte[2];
        ret = ReceiveDataFromDevice(nor_flash_id, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 616");

            ret = 616;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_id: " + ByteUtil.bytesToHex(nor_flash_id));

        byte[] m_nor_flash_size = new byte[4];
        ret = ReceiveDataFromDevice(m_nor_flash_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 617");

            ret = 617;
            return ret;
        }

        Log.d(TAG, "DA_REPORT_T: m_nor_flash_size: " + ByteUtil.bytesToHex(m_nor_flash_size));

        byte[] nor_flash_size_die1 = new byte[4];
        ret = ReceiveDataFromDevice(nor_flash_size_die1, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 618");

            ret = 618;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_size_die1: " + ByteUtil.bytesToHex(nor_flash_size_die1));

        byte[] nor_flash_dev_code1 = new byte[2];
        ret = ReceiveDataFromDevice(nor_flash_dev_code1, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 619");

            ret = 619;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_dev_code_1: " + ByteUtil.bytesToHex(nor_flash_dev_code1));


        byte[] nor_flash_dev_code2 = new byte[2];
        ret = ReceiveDataFromDevice(nor_flash_dev_code2, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 620");

            ret = 620;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_dev_code_2: " + ByteUtil.bytesToHex(nor_flash_dev_code2));


        byte[] nor_flash_dev_code3 = new byte[2];
        ret = ReceiveDataFromDevice(nor_flash_dev_code3, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 621");

            ret = 621;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_dev_code_3: " + ByteUtil.bytesToHex(nor_flash_dev_code3));


        byte[] nor_flash_dev_code4 = new byte[2];
        ret = ReceiveDataFromDevice(nor_flash_dev_code4, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 622");

            ret = 622;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_dev_code_4: " + ByteUtil.bytesToHex(nor_flash_dev_code4));


        byte[] nor_flash_otp_status = new byte[4];
        ret = ReceiveDataFromDevice(nor_flash_otp_status, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 623");

            ret = 623;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_otp_status: " + ByteUtil.bytesToHex(nor_flash_otp_status));


        byte[] nor_flash_otp_size = new byte[4];
        ret = ReceiveDataFromDevice(nor_flash_otp_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 624");

            ret = 624;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_otp_size: " + ByteUtil.bytesToHex(nor_flash_otp_size));


        // second die
        byte[] nor_flash_id_die2 = new byte[2];

        // The second-die block repeats the first die's layout with the same lengths: a 2-byte id,
        // a 4-byte size, four 2-byte device codes, then a 4-byte OTP status and a 4-byte OTP size.
        ret = ReceiveDataFromDevice(nor_flash_id_die2, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 625");

            ret = 625;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_id_die2: " + ByteUtil.bytesToHex(nor_flash_id_die2));


        byte[] nor_flash_size_die2 = new byte[4];
        ret = ReceiveDataFromDevice(nor_flash_size_die2, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 626");

            ret = 626;
            return ret;
        }

        Log.d(TAG, "DA_REPORT_T: m_nor_flash_size_die2: " + ByteUtil.bytesToHex(nor_flash_size_die2));

        byte[] nor_flash_dev_code_die2_1 = new byte[2];
        ret = ReceiveDataFromDevice(nor_flash_dev_code_die2_1, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 627");

            ret = 627;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_dev_code_1_die2: " + ByteUtil.bytesToHex(nor_flash_dev_code_die2_1));


        byte[] nor_flash_dev_code_die2_2 = new byte[2];
        ret = ReceiveDataFromDevice(nor_flash_dev_code_die2_2, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 628");

            ret = 628;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_dev_code_2_die2: " + ByteUtil.bytesToHex(nor_flash_dev_code_die2_2));


        byte[] nor_flash_dev_code_die2_3 = new byte[2];
        ret = ReceiveDataFromDevice(nor_flash_dev_code_die2_3, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 629");

            ret = 629;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_dev_code_3_die2: " + ByteUtil.bytesToHex(nor_flash_dev_code_die2_3));


        byte[] nor_flash_dev_code_die2_4 = new byte[2];
        ret = ReceiveDataFromDevice(nor_flash_dev_code_die2_4, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 630");

            ret = 630;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_dev_code_4_die2: " + ByteUtil.bytesToHex(nor_flash_dev_code_die2_4));

        byte[] nor_flash_otp_status_die2 = new byte[4];
        ret = ReceiveDataFromDevice(nor_flash_otp_status_die2, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 631");

            ret = 631;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_otp_status_die2: " + ByteUtil.bytesToHex(nor_flash_otp_status_die2));

        byte[] nor_flash_otp_size_die2 = new byte[4];
        ret = ReceiveDataFromDevice(nor_flash_otp_size_die2, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 632");

            ret = 632;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nor_flash_otp_size_die2: " + ByteUtil.bytesToHex(nor_flash_otp_size_die2));

        // NAND flash report
        Log.d(TAG, "get nand flash report..................................");

        // The NAND part starts with a 4-byte status, then a single chip-select byte, then a 2-byte
        // id and a 4-byte size, followed by four 2-byte device codes.
        byte[] m_nand_ret = new byte[4];
        ret = ReceiveDataFromDevice(m_nand_ret, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 633");

            ret = 633;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_ret: " + ByteUtil.bytesToHex(m_nand_ret));

        byte[] nand_chip_select = new byte[1];
        ret = ReceiveDataFromDevice(nand_chip_select, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 634");

            ret = 634;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_chip_select: " + ByteUtil.bytesToHex(nand_chip_select));


        byte[] nand_flash_id = new byte[2];
        ret = ReceiveDataFromDevice(nand_flash_id, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 635");

            ret = 635;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_flash_id: " + ByteUtil.bytesToHex(nand_flash_id));


        byte[] m_nand_flash_size = new byte[4];
        ret = ReceiveDataFromDevice(m_nand_flash_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 636");

            ret = 636;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_flash_size: " + ByteUtil.bytesToHex(m_nand_flash_size));


        byte[] nand_flash_dev_code1 = new byte[2];
        ret = ReceiveDataFromDevice(nand_flash_dev_code1, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 637");

            ret = 637;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_flash_dev_code_1: " + ByteUtil.bytesToHex(nand_flash_dev_code1));


        byte[] nand_flash_dev_code2 = new byte[2];
        ret = ReceiveDataFromDevice(nand_flash_dev_code2, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 638");

            ret = 638;
            return ret;
        }

        Log.d(TAG, "DA_REPORT_T: m_nand_flash_dev_code_2: " + ByteUtil.bytesToHex(nand_flash_dev_code2));


        byte[] nand_flash_dev_code3 = new byte[2];
        ret = ReceiveDataFromDevice(nand_flash_dev_code3, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 639");

            ret = 639;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_flash_dev_code_3: " + ByteUtil.bytesToHex(nand_flash_dev_code3));


        byte[] nand_flash_dev_code4 = new byte[2];
        ret = ReceiveDataFromDevice(nand_flash_dev_code4, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 640");

            ret = 640;
            return ret;
        }

        Log.d(TAG, "DA_REPORT_T: m_nand_flash_dev_code_4: " + ByteUtil.bytesToHex(nand_flash_dev_code4));


        // second NAND info
        Log.d(TAG, " add second NAND info.................");
        // A second set of four 2-byte NAND device codes follows, then page size, spare size and
        // pages per block, 2 bytes each.
        byte[] nand_flash_dev_code1_part2 = new byte[2];
        ret = ReceiveDataFromDevice(nand_flash_dev_code1_part2, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 641");

            ret = 641;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_flash_dev_code_1_part2: " + ByteUtil.bytesToHex(nand_flash_dev_code1_part2));


        byte[] nand_flash_dev_code2_part2 = new byte[2];
        ret = ReceiveDataFromDevice(nand_flash_dev_code2_part2, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 642");

            ret = 642;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_flash_dev_code_2_part2: " + ByteUtil.bytesToHex(nand_flash_dev_code2_part2));


        byte[] nand_flash_dev_code3_part2 = new byte[2];
        ret = ReceiveDataFromDevice(nand_flash_dev_code3_part2, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 643");

            ret = 643;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_flash_dev_code_3_part2: " + ByteUtil.bytesToHex(nand_flash_dev_code3_part2));


        byte[] nand_flash_dev_code4_part2 = new byte[2];
        ret = ReceiveDataFromDevice(nand_flash_dev_code4_part2, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 644");

            ret = 644;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_flash_dev_code_4_part2: " + ByteUtil.bytesToHex(nand_flash_dev_code4_part2));


        byte[] nand_pagesize = new byte[2];
        ret = ReceiveDataFromDevice(nand_pagesize, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 645");
            ret = 645;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_pagesize: " + ByteUtil.bytesToHex(nand_pagesize));


        byte[] nand_sparesize = new byte[2];
        ret = ReceiveDataFromDevice(nand_sparesize, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 646");

            ret = 646;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_sparesize: " + ByteUtil.bytesToHex(nand_sparesize));


        byte[] nand_pagesperblock = new byte[2];
        ret = ReceiveDataFromDevice(nand_pagesperblock, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 647");

            ret = 647;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_nand_pages_per_block: " + ByteUtil.bytesToHex(nand_pagesperblock));


        // IO interface and address cycle, one byte each
        ret = ReceiveDataFromDevice(sf_nor_chip_select, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 648");
            ret = 648;

            return ret;
        }
        // Each byte is masked with 0xFF so that it logs as 0..255 rather than as a negative
        // number.
        Log.d(TAG, "DA_REPORT_T: m_nand_io_interface: " + (sf_nor_chip_select[0] & 0xFF));
        Log.d(TAG, "DA_REPORT_T: m_nand_addr_cycle: " + (sf_nor_chip_select[1] & 0xFF));

        Log.d(TAG, "detect EMMC for SV5..........................");
        // eMMC part: a 4-byte status, a 1-byte manufacturer id, 6 product-name bytes and a 1-byte
        // partitioned flag. Then come 4-byte values for boot1, boot2, one further word, gp1 to gp4
        // and the user area.
        byte[] emmc_ret = new byte[4];
        ret = ReceiveDataFromDevice(emmc_ret, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 649");

            ret = 649;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_emmc_ret: " + ByteUtil.bytesToHex(emmc_ret));


        int TMP = 1;
        byte[] emmc_manufacture_id = new byte[TMP];
        ret = ReceiveDataFromDevice(emmc_manufacture_id, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 650");

            ret = 650;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_emmc_manufacture_id: " + ByteUtil.bytesToHex(emmc_manufacture_id));

        byte[] emmc_product_name = new byte[6];

        Log.d(TAG, "ReceiveDataFromDevice m_emmc_product_name");
        // The product name is read with an explicit length of 6 and is not logged; its failure
        // code 651 is returned without a log line.
        ret = ReceiveDataFromDevice(emmc_product_name, emmc_product_name.length,
                0);
        if (ret == -1) {
            ret = 651;
            return ret;
        }

        byte[] emmc_partitioned = new byte[1];
        ret = ReceiveDataFromDevice(emmc_partitioned, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 652");
            ret = 652;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_emmc_partitioned: " + ByteUtil.bytesToHex(emmc_partitioned));

        byte[] emmc_boot1_size = new byte[4];
        ret = ReceiveDataFromDevice(emmc_boot1_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 653");
            ret = 653;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_emmc_boot1_size: " + ByteUtil.bytesToHex(emmc_boot1_size));

        byte[] emmc_boot2_size = new byte[4];
        ret = ReceiveDataFromDevice(emmc_boot2_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 654");
            ret = 654;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_emmc_boot2_size: " + ByteUtil.bytesToHex(emmc_boot2_size));

        // A 4-byte word sits between the boot partition sizes and the gp sizes; it is logged and
        // otherwise skipped.
        byte[] com_recv_dword = new byte[4];
        ret = ReceiveDataFromDevice(com_recv_dword, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 655");
            ret = 655;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: com_recv_dword: " + ByteUtil.bytesToHex(com_recv_dword));

        byte[] emmc_gp1_size = new byte[4];
        ret = ReceiveDataFromDevice(emmc_gp1_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 656");
            ret = 656;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_emmc_gp1_size: " + ByteUtil.bytesToHex(emmc_gp1_size));

        byte[] emmc_gp2_size = new byte[4];
        ret = ReceiveDataFromDevice(emmc_gp2_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 657");
            ret = 657;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_emmc_gp2_size: " + ByteUtil.bytesToHex(emmc_gp2_size));

        byte[] emmc_gp3_size = new byte[4];
        ret = ReceiveDataFromDevice(emmc_gp3_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 658");
            ret = 658;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_emmc_gp3_size: " + ByteUtil.bytesToHex(emmc_gp3_size));

        byte[] emmc_gp4_size = new byte[4];
        ret = ReceiveDataFromDevice(emmc_gp4_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 659");
            ret = 659;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_emmc_gp4_size: " + ByteUtil.bytesToHex(emmc_gp4_size));

        byte[] emmc_ua_size = new byte[4];
        ret = ReceiveDataFromDevice(emmc_ua_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 660");
            ret = 660;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_emmc_ua_size: " + ByteUtil.bytesToHex(emmc_ua_size));


        // Internal RAM report
        Log.d(TAG, "Internal RAM report....................");
        // Internal RAM gives a 4-byte status and a 4-byte size. External RAM then gives a 4-byte
        // status, a type byte, a chip-select byte and a 4-byte size.
        byte[] int_sram_ret = new byte[4];
        ret = ReceiveDataFromDevice(int_sram_ret, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 661");

            ret = 661;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_int_sram_ret: " + ByteUtil.bytesToHex(int_sram_ret));

        byte[] int_sram_size = new byte[4];
        ret = ReceiveDataFromDevice(int_sram_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 662");

            ret = 662;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_int_sram_size: " + ByteUtil.bytesToHex(int_sram_size));

        Log.d(TAG, "External RAM report...........");
        byte[] ext_ram_ret = new byte[4];
        ret = ReceiveDataFromDevice(ext_ram_ret, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 663");

            ret = 663;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_ext_ram_ret: " + ByteUtil.bytesToHex(ext_ram_ret));


        // external RAM type and chip select, one byte each
        ret = ReceiveDataFromDevice(sf_nor_chip_select, 2, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 664");

            ret = 664;
            return ret;
        }

        Log.d(TAG, "DA_REPORT_T: m_ext_ram_type: " + (sf_nor_chip_select[0] & 0xFF));
        Log.d(TAG, "DA_REPORT_T: m_ext_ram_chip_select: " + (sf_nor_chip_select[1] & 0xFF));

        byte[] ext_ram_size = new byte[4];
        ret = ReceiveDataFromDevice(ext_ram_size, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 665");

            ret = 665;
            return ret;
        }
        Log.d(TAG, "DA_REPORT_T: m_ext_ram_size: " + ByteUtil.bytesToHex(ext_ram_size));


        Log.d(TAG, "for SV5 read SF_DetectionTable.............");
        // The 12 single bytes read here into nand_chip_select are neither stored nor logged; each
        // overwrites the one before. A failure at any of them returns 666.
        for (int i = 0; i < 12; i++) {
            ret = ReceiveDataFromDevice(nand_chip_select, 1, 0);
            if (ret == -1) {
                Log.d(TAG, "[ERROR] return 666");

                ret = 666;
                return ret;
            }
        }

        // This closing report byte is logged but not compared with ackByte, so any value lets the
        // method go on.
        ret = ReceiveDataFromDevice(nand_chip_select, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 667");

            ret = 667;
            return ret;
        }
        Log.d(TAG, "read ACK for check all data is sent: " + ByteUtil.bytesToHex(nand_chip_select));

        Log.d(TAG, "Get DA report done. \n");

        Log.d(TAG, "Wait for DA to scan flash content.......");

        // After the report the DA scans the flash. The first byte must be ackByte. Code 669 is
        // returned both when that byte is wrong and when the download_status read fails.
        ret = ReceiveDataFromDevice(retbyte, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 668");

            ret = 668;
            return ret;
        }
        if (retbyte[0] != ackByte[0]) {
            Log.d(TAG, "response != ack. \n");

            ret = 669;
            return ret;
        }
        byte[] download_status = new byte[4];
        ret = ReceiveDataFromDevice(download_status, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 669");

            ret = 669;
            return ret;
        }
        Log.d(TAG, "Get Ddownload_status....... " + ByteUtil.bytesToHex(download_status));

        byte[] DA_boot_style = new byte[4];
        ret = ReceiveDataFromDevice(DA_boot_style, 4, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 670");

            ret = 670;
            return ret;
        }
        Log.d(TAG, "Get boot_style....... " + ByteUtil.bytesToHex(DA_boot_style));


        // soc_check_result is the last byte of the exchange. It is logged, and its value does not
        // change the result of 0.
        byte[] soc_check_result = new byte[1];

        ret = ReceiveDataFromDevice(soc_check_result, 0);
        if (ret == -1) {
            Log.d(TAG, "[ERROR] return 671");

            ret = 671;
            return ret;
        }
        Log.d(TAG, "Get soc_check_result....... " + ByteUtil.bytesToHex(soc_check_result));


        Log.d(TAG, "Sync with DA is done. \n");

        return 0;
    }

    /**
     * Sends checkStatusCmd and reads one reply byte into the shared replyByte. ackByte gives 0.
     * Any other byte is followed by a 4-byte DA code, which is converted with bytesToInt and
     * returned as is, so a DA code of 0 also reads as success. Local codes are 380 for the send
     * and 381 and 382 for the two reads.
     */
    static int sendCheckStatus() {
        int ret;

        ret = SendDataToDevice(checkStatusCmd, 0);
        if (ret == -1) {
            Log.d(TAG, "return 380. \n");

            ret = 380;
            return ret;
        }

        ret = ReceiveDataFromDevice(replyByte, 0);
        if (ret == -1) {
            Log.d(TAG, "return 381. \n");

            ret = 381;
            return ret;
        }
        if (replyByte[0] != ackByte[0]) {
            byte ackBuf[] = new byte[4];
            ret = ReceiveDataFromDevice(ackBuf, 4, 0);
            if (ret == -1) {
                Log.d(TAG, "return 382. \n");

                ret = 382;
                return ret;
            }

            int ack = ByteUtil.bytesToInt(ackBuf);
            return ack;
        }

        return 0;
    }

    /**
     * Sends eraseMauiInfoCmd and reads three 4-byte addresses. A rom address of 0 ends the method
     * with 0 before anything more is read. Otherwise a fourth address and one status byte follow.
     * ackByte must be followed by a second ackByte; a different second byte gives 496. A first
     * byte other than ackByte ends the method with 0 and nothing further is read. Codes 4062 and
     * 490 to 496 mark the failing step.
     */
    static int eraseMauiInfo() {
        int ret;
        int target_MauiInfo_addr;
        int target_rom_addr;
        int target_blk_addr;

        Log.d(TAG, "Send DA_ERASE_MAUI_INFO 0x." + Integer.toHexString(eraseMauiInfoCmd[0]));

        ret = SendDataToDevice(eraseMauiInfoCmd, 0);
        if (ret == -1) {
            ret = 4062;
            return ret;
        }

        // ackBuf is reused for the first three words; each value is converted right after its
        // read, before the next read overwrites the buffer.
        byte ackBuf[] = new byte[4];
        ret = ReceiveDataFromDevice(ackBuf, 4, 0);
        if (ret == -1) {
            ret = 490;
            return ret;
        }
        target_MauiInfo_addr = ByteUtil.bytesToInt(ackBuf);

        Log.d(TAG, "get the target_MauiInfo_addr: 0x" + Integer.toHexString(target_MauiInfo_addr));

        ret = ReceiveDataFromDevice(ackBuf, 4, 0);
        if (ret == -1) {
            ret = 491;
            return ret;
        }
        target_rom_addr = ByteUtil.bytesToInt(ackBuf);

        Log.d(TAG, "get the target_rom_addr: 0x" + Integer.toHexString(target_rom_addr));

        ret = ReceiveDataFromDevice(ackBuf, 4, 0);
        if (ret == -1) {
            ret = 492;
            return ret;
        }
        target_blk_addr = ByteUtil.bytesToInt(ackBuf);

        Log.d(TAG, "get the target_blk_addr: 0x" + Integer.toHexString(target_blk_addr));

        if (target_rom_addr == 0) {
            Log.d(TAG, "Target address is zero. Do nothing!\n");

            return 0;
        }

        int pc_rom_addr;
        byte pcRomAddrBuf[] = new byte[4];
        ret = ReceiveDataFromDevice(pcRomAddrBuf, 4, 0);
        if (ret == -1) {
            ret = 493;
            return ret;
        }
        pc_rom_addr = ByteUtil.bytesToInt(pcRomAddrBuf);
        Log.d(TAG, "get the pc_rom_addr: 0x" + Integer.toHexString(pc_rom_addr));

        ret = ReceiveDataFromDevice(replyByte, 0);
        if (ret == -1) {
            ret = 494;
            return ret;
        } else if (replyByte[0] == ackByte[0]) {
            ret = ReceiveDataFromDevice(replyByte, 0);
            if (ret == -1) {
                ret = 495;
                return ret;
            }
            if (replyByte[0] != ackByte[0]) {
                ret = 496;
                return ret;
            } else {
                Log.d(TAG, "ERASE DONE!");
            }
        }

        return 0;

    }


    /**
     * Sends writeMemCmd, then five 4-byte values in argument order, then the spare-per-sector
     * value through the (value, 1, 0) overload, then pc_ip_buf_addr as 4 bytes. Local codes 1 and
     * 4 to 13 name the failing send or read. A reply other than ackByte is followed by a 4-byte
     * read through the int overload; once that read succeeds the result is still 0, so only
     * transport failures give a nonzero result.
     */
    static int sendDaParams(int dm_nor_addr, int dm_nor_but_size,
            int dm_nand_addr, int dm_nand_buf_size, int i_buf_siz_shift,
            char dm_nand_spare_per_sector, int pc_ip_buf_addr) {

        int ret;
        int i = 0;

        ret = SendDataToDevice(writeMemCmd, 0);
        if (ret == -1) {
            return 1;
        }

        ret = SendDataToDevice(dm_nor_addr, 0, 4);
        if (ret == -1) {
            return 4;
        }

        ret = SendDataToDevice(dm_nor_but_size, 0, 4);
        if (ret == -1) {
            return 5;
        }

        ret = SendDataToDevice(dm_nand_addr, 0, 4);
        if (ret == -1) {
            return 6;
        }

        ret = SendDataToDevice(dm_nand_buf_size, 0, 4);
        if (ret == -1) {
            return 7;
        }

        ret = SendDataToDevice(i_buf_siz_shift, 0, 4);
        if (ret == -1) {
            return 8;
        }

        ret = SendDataToDevice(dm_nand_spare_per_sector, 1, 0);
        if (ret == -1) {
            return 10;
        }

        ret = SendDataToDevice(pc_ip_buf_addr, 0, 4);
        if (ret == -1) {
            return 11;
        }

        ret = ReceiveDataFromDevice(replyByte, 0);
        if (ret == -1) {
            return 12;
        }

        if (replyByte[0] != ackByte[0]) {
            ret = ReceiveDataFromDevice(i, 0, 4, 0);
            if (ret == -1) {
                return 13;
            }
        }

        return 0;
    }

    /**
     * Sends the memory block layout of the images to the DA (SV5_CMD_SetMemBlock).
     */
    static int sendImageInfo(RegionTable region, char unchangedBlocks) {
        int i, ret = 0;
        int imgSize[] = new int[20];
        int formatTime, retry = 0;
        byte ackBuf[] = new byte[1];

        // The command is followed by nackByte and then the entry count through the (value, 1, 0)
        // overload. Each entry then sends its begin address, end address and image type as 4-byte
        // values, and must be acked before the next entry is sent.
        ret = SendDataToDevice(setMemBlockCmd, 0);
        if (ret == -1) {
            ret = 470;
            return ret;
        }

        ret = SendDataToDevice(nackByte, 0);
        if (ret == -1) {
            ret = 471;
            return ret;
        }
        ret = SendDataToDevice(region.count, 1, 0);
        if (ret == -1) {
            ret = 472;
            return ret;
        }

        for (i = 0; i < region.count; i++) {

            // addresses are taken modulo 128 MB
            int beginAddr = (int) (region.entries[i].offset % 134217728L);
            // endAddr is inclusive. For example, offset 0x08100000 reduces to 0x00100000, and with
            // len 0x2000 the range sent is 0x00100000 to 0x00101FFF. The image type sent is
            // totalSize cast to int.
            int endAddr = beginAddr + region.entries[i].len - 1;
            int imageType = (int) region.entries[i].totalSize;
            imgSize[i] = endAddr - beginAddr;

            Log.d(TAG, "send MEM_BEGIN_ADDR: 0x" + Integer.toHexString(beginAddr));

            ret = SendDataToDevice(beginAddr, 0, 4);
            if (ret == -1) {
                ret = 473;
                return ret;
            }
            Log.d(TAG, "send MEM_END_ADDR: 0x" + Integer.toHexString(endAddr));

            ret = SendDataToDevice(endAddr, 0, 4);
            if (ret == -1) {
                ret = 474;
                return ret;
            }
            Log.d(TAG, "send IMAGE_TYPE: 0x" + Integer.toHexString(imageType));
            ret = SendDataToDevice(imageType, 0, 4);
            if (ret == -1) {
                ret = 475;
                return ret;
            }

            ret = ReceiveDataFromDevice(ackBuf, 1, 0);
            if (ret == -1) {
                ret = 476;
                return ret;
            }
            if (ackByte[0] != ackBuf[0]) {
                byte[] daRet = new byte[4];
                ret = ReceiveDataFromDevice(daRet, 4, 0);
                if (ret == -1) {
                    ret = 477;
                    return ret;
                }
                // retry holds the DA's 4-byte code here, which is returned unchanged; the
                // remaining entries are not sent.
                retry = ByteUtil.bytesToInt(daRet);
                return retry;
            }
        }

        // The byte after the last entry is the DA's count of unchanged blocks. It goes into the
        // static field, not into the parameter of the same name, which this method never reads.
        // prepareAndWrite passes the field to writeImageData after this call, so writeImageData
        // receives the new value.
        ret = ReceiveDataFromDevice(ackBuf, 1, 0);
        if (ret == -1) {
            ret = 478;
            return ret;
        }
        DaStage.unchangedBlocks = (char) (ackBuf[0] & 0xFF);

        Log.d(TAG, "UNCHANED_DATA_BLOCKS= 0x"
                        + Integer.toHexString(DaStage.unchangedBlocks));

        // ackByte starts the format wait. Any other byte skips the wait and goes straight to the
        // closing byte read, and the method still returns 0.
        ret = ReceiveDataFromDevice(replyByte, 0);
        if (ret == -1) {
            ret = 479;
            return ret;
        } else if (replyByte[0] == ackByte[0]) {
            // wait for the DA to format each image and report progress
            int total_format_progress = 0;
            // Integer division spreads 10 progress points over the images: 3 images give 3 points
            // each, and more than 10 images give 0, so progress stays at 43.
            int percent = 10 / region.count;

            for (int bin_index = 0; bin_index < region.count; ++bin_index) {

                byte formatTimeBuf[] = new byte[4];
                ret = ReceiveDataFromDevice(formatTimeBuf, 4, 0);
                if (ret == -1) {
                    ret = 480;
                    return ret;
                }
                formatTime = ByteUtil.bytesToInt(formatTimeBuf);
                Log.d(TAG, "bin index = " + bin_index + " format time = "
                        + formatTime);

                // For each image the DA sends a 4-byte step count and then one byte per step;
                // those byte values are not checked. Each step adds percent*m/formatTime to the
                // total. With percent 3 and formatTime 4 the steps add 0, 0, 1 and 2, giving 3 for
                // that image, and progress is reported as 43 plus the running total.
                for (int m = 0; m < formatTime; ++m) {
                    Log.d(TAG, "Wait bin[" + bin_index + "] format time " + m
                        + "/" + formatTime);

                    total_format_progress = total_format_progress
                        + (percent * m / formatTime);
                    Log.d(TAG, "Wait bin[" + bin_index + "] format time " + m
                            + "format_progress:" + total_format_progress);
                    ret = ReceiveDataFromDevice(replyByte, 0);
                    if (ret == -1) {
                        ret = 481;
                        return ret;
                    }

                    UpdateProgress(43 + total_format_progress);
                }
            }
        }
        // A final byte closes the command; only its read is checked, not its value.
        ret = ReceiveDataFromDevice(replyByte, 0);
        if (ret == -1) {
            ret = 482;
            return ret;
        }

        return 0;
    }

    /**
     * Streams every entry of region to the DA in packets of packet_len bytes, then verifies each
     * image by checksum. Setup is writeCmd, an ack, a single byte 1, packet_len as 4 bytes, a wait
     * scaled by unchangedBlocks, and two more acks. Each packet is ackByte, then data, then a
     * 2-byte checksum; contCharByte accepts it and other replies lead to retry handling. Local
     * codes run from 550 to 573, and any DA code read after a non-ack byte is returned unchanged.
     */
    static int writeImageData(RegionTable region, int packet_len,
            char unchangedBlocks) {

        int ret;
        int totalImageSize = 0;
        int sentTotal = 0;
        int imageSize;
        byte checksumBuf[] = new byte[2];
        byte retryBuf[];

        Log.d(TAG, "Send DA_WRITE_CMD 0x" + Integer.toHexString(writeCmd[0]));

        ret = SendDataToDevice(writeCmd, 0);
        if (ret == -1) {
            ret = 550;
            return ret;
        }

        // receiveChecked is called with a length of 1, and its boolean result replaces the -1 test
        // used with ReceiveDataFromDevice.
        if (!receiveChecked(replyByte, 1)) {
            ret = 551;
            return ret;
        }
        // On a reply other than ackByte, the 4-byte DA code is read with the two-argument overload
        // into a fresh array and returned. The same pattern repeats after each later status byte.
        if (replyByte[0] != ackByte[0]) {
            final byte[] daRet = new byte[4];
            ret = ReceiveDataFromDevice(daRet, 0);
            if (ret == -1) {
                ret = 552;
                return ret;
            } else {
                int daRetInt = ByteUtil.bytesToInt(daRet);
                ret = daRetInt;
                return ret;
            }
        }

        ret = SendDataToDevice(new byte[] {(byte) 1}, 0);
        if (ret == -1) {
            ret = 553;
            return ret;
        }

        Log.d(TAG, "Packet Length: " + packet_len);
        ret = SendDataToDevice(packet_len, 0, 4);
        if (ret == -1) {
            ret = 554;
            return ret;
        }

        Log.d(TAG, "wait for DA to save unchanged data");

        // The value set by sendImageInfo comes from one byte, 0..255, so the product stays within
        // int range. For example, 10 blocks give 32*1024*7*10/100000 = 22 ms of sleep and 255
        // blocks give 584 ms; 0 blocks skip the wait.
        if (unchangedBlocks > 0) {
            // time for the DA to program the unchanged blocks: blocks x 32K words x 70 ns
            int timeout = 32 * 1024 * 7 * unchangedBlocks / 100000;
            Log.d(TAG, "Sleep(" + timeout + " ms)= UNCHANED_DATA_BLOCKS("
                    + (unchangedBlocks & 0xFF)  + ")x32KWx70ns.");
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!receiveChecked(replyByte, 1)) {
            ret = 555;
            return ret;
        }
        if (replyByte[0] != ackByte[0]) {
            final byte[] daRet = new byte[4];
            ret = ReceiveDataFromDevice(daRet, 0);
            if (ret == -1) {
                ret = 556;
                return ret;
            } else {
                int daRetInt = ByteUtil.bytesToInt(daRet);
                ret = daRetInt;
                return ret;
            }
        }

        if (!receiveChecked(replyByte, 1)) {
            ret = 557;
            return ret;
        }
        if (replyByte[0] != ackByte[0]) {
            final byte[] daRet = new byte[4];
            ret = ReceiveDataFromDevice(daRet, 0);
            if (ret == -1) {
                ret = 558;
                return ret;
            } else {
                int daRetInt = ByteUtil.bytesToInt(daRet);
                ret = daRetInt;
                return ret;
            }
        }

        // Progress jumps to 70 before the data transfer; the packet loop then moves it from 70
        // toward 95.
        UpdateProgress(70);

        for (int i = 0; i < region.count; i++) {
            // totalImageSize sums len over all entries so that the progress formula covers the
            // whole transfer. An entry with len 0 adds nothing and sends no packets.
            totalImageSize += region.entries[i].len;
        }

        Log.d(TAG, "TotalImageSize = " + totalImageSize + "  0x"
                + Integer.toHexString(totalImageSize));

        int packetsIndex;
        // pieceBuf is allocated once at packet_len and reused. Only its first size bytes are sent,
        // so bytes left over from a longer earlier packet never go out.
        byte pieceBuf[] = new byte[packet_len];
        for (int i = 0; i < region.count; i++) {
            packetsIndex = -1;
            imageSize = region.entries[i].len;
            int offset = 0;
            int retryCount = 0;

            Log.d(TAG, "imageSize = " + imageSize + "  0x"
                    + Integer.toHexString(imageSize));
            while (offset < imageSize) {
                packetsIndex++;
                short checksum = 0;
                int size;

                // The last packet of an image is shorter: a len of 10000 with packet_len 4096
                // sends 4096, 4096 and 1808 bytes.
                if (packet_len > imageSize - offset) {
                    size = imageSize - offset;
                } else {
                    size = packet_len;
                }

                ret = SendDataToDevice(ackByte, 0);
                if (ret == -1) {
                    Log.d(TAG, "Fail to Send ACK !!");

                    ret = 559;
                    return ret;
                }

                // The checksum adds the packet's bytes as unsigned values into a short, wrapping
                // at 16 bits, and is sent high byte first. For example, bytes 0xFF and 0x01 sum to
                // 0x0100 and go out as 0x01, 0x00.
                for (int z = 0; z < size; ++z) {
                    checksum += region.entries[i].buf[offset + z] & 0xFF;
                }
                System.arraycopy(region.entries[i].buf, offset,
                        pieceBuf, 0, size);
                // A failed send of the data or of the checksum is only logged; the reply read that
                // follows decides whether the packet is accepted, retried or aborted.
                ret = SendDataToDevice(pieceBuf, 0, size, 0);
                if (ret == -1) {
                    Log.d(TAG, "Fail to Send Packet Frame !!\n");

                }
                Log.d(TAG, "checksum =  0x" + Integer.toHexString(checksum) + " index="
                        + packetsIndex);

                checksumBuf[0] = (byte) ((checksum >> 8) & 0xFF);
                checksumBuf[1] = (byte) (checksum & 0xFF);
                ret = SendDataToDevice(checksumBuf, 0);
                if (ret == -1) {
                    Log.d(TAG, "Fail to Send Packet checksum !!");

                }

                // count tallies failed reads in the busy wait and starts at 0 for each packet
                // reply.
                byte errorCodeAll[] = new byte[4];
                int count = 0;
                ret = ReceiveDataFromDevice(replyByte, 0);
                if (ret == -1) {
                    Log.d(TAG, "Fail to Read CONT_CHAR !!");

                    ret = 560;
                    return ret;
                } else if (contCharByte[0] == replyByte[0]) {
                    retryCount = 0;
                } else {
                    ret = ReceiveDataFromDevice(errorCodeAll, 4, 0);
                    if (ret == -1) {
                        Log.d(TAG, "Fail to Read Error code from DA !!");

                        ret = 561;
                        return ret;
                    }
                    int errorCode = ByteUtil.bytesToInt(errorCodeAll);

                    // Codes 3061 to 3064 go straight to the retry handling. 3065 first waits until
                    // a byte other than busyStatusByte arrives. Any other code is returned and
                    // ends the transfer.
                    switch (errorCode) {
                    case 3061:
                    case 3062:
                    case 3063:
                    case 3064:
                        break;
                    case 3065: {
                        // wait while the DA reports busy
                        byte busyBuf[] = new byte[1];
                        do {
                            // A failed read leaves busyBuf as it was, so after a failure the loop
                            // goes on only if the previous byte was busyStatusByte. A failure on
                            // the very first read leaves the zero from allocation, which ends the
                            // wait.
                            ret = ReceiveDataFromDevice(busyBuf, 1);
                            if (ret == -1) {
                                Log.d(TAG, "fail, Err " + count);
                                // 40000 failed 1 ms reads: the DA is gone, as in receiveChecked.
                                if (++count >= 40000) {
                                    ret = 563;
                                    return ret;
                                }
                            }
                        } while (busyStatusByte[0] == busyBuf[0]);
                        break;
                    }
                    default:
                        Log.d(TAG, "(%d): abort transmission!" + errorCode);
                        ret = errorCode;
                        return ret;

                    }

                    // too many retries: tell the DA to stop
                    if (maxRetries <= retryCount) {
                        retryBuf = nackByte;
                        Log.d(TAG, "Retry(%u): send NACK(0x%02X) to wakeup DA "
                                + "to stop!" + retryCount + nackByte[0]);

                        // When the limit is reached the host sends nackByte and returns 562,
                        // whether or not that send succeeds.
                        ret = SendDataToDevice(nackByte, 0);
                        if (ret == -1) {
                            Log.d(TAG, "Retry(" + retryCount + "): " + offset
                                    + " bytes sent.");
                        }
                        ret = 562;
                        return ret;
                    }

                    // The count is raised after the limit check and is kept per image. With
                    // maxRetries at 3, the first three rejected packets in a row go on to the
                    // retry handshake; the fourth sends nackByte and returns 562. An accepted
                    // packet resets the count.
                    ++retryCount;
                    Log.d(TAG, "Retry: " + retryCount + " start to re-transmit."
                            + errorCode);
                    Log.d(TAG, "Retry(" + retryCount + "): wait for DA clean it's RX buffer");

                    // After counting the retry, the host waits for ackByte and then sends
                    // contCharByte. continue restarts the loop at the same offset, so the same
                    // packet is built and sent again with a fresh checksum.
                    if (!receiveChecked(replyByte, 1)) {
                        ret = 563;
                        return ret;
                    }
                    if (ackByte[0] != replyByte[0]) {
                        Log.d(TAG, "Retry(" + retryCount + "): wrong ack(0x%02X) return!");

                        ret = 564;
                        return ret;
                    }

                    retryBuf = contCharByte;
                    Log.d(TAG, "send CONT_CHAR to wakeup DA to start "
                            + "recieving again.");

                    ret = SendDataToDevice(contCharByte, 0);
                    if (ret == -1) {
                        Log.d(TAG, "Fail to Send CONT_CHAR !!");

                        ret = 565;
                        return ret;
                    }

                    Log.d(TAG, "Retry(" + retryCount + "): re-transmission this frame, offset(%lu)."
                            + offset);
                    continue;
                }

                // sentTotal spans all images, so progress is 70 + 25*sentTotal/totalImageSize,
                // truncated; sending half of the total gives 82.
                offset += size;
                sentTotal += size;
                UpdateProgress((int) (70.0F + 25.0F * ((float) sentTotal / totalImageSize)));

            }
            Log.d(TAG, "Image[" + i + "]: " + offset + " bytes sent");

            // A fixed 300 ms pause follows each image, including the last one.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "wait for DA to write all data to flash");

        // The first byte after the data is read without checking its value; the next two must each
        // be ackByte, or a DA code follows.
        if (!receiveChecked(replyByte, 1)) {
            ret = 566;
            return ret;
        }
        Log.d(TAG, "wait for DA to perform unchanged data recovery.\n");

        if (!receiveChecked(replyByte, 1)) {
            ret = 567;
            return ret;
        } else if (replyByte[0] != ackByte[0]) {
            final byte[] daRet = new byte[4];
            ret = ReceiveDataFromDevice(daRet, 0);
            if (ret == -1) {
                ret = 568;
                return ret;
            } else {
                int daRetInt = ByteUtil.bytesToInt(daRet);
                ret = daRetInt;
            }
            return ret;
        }

        Log.d(TAG, "wait for DA to perform ProcessInfo.");
        if (!receiveChecked(replyByte, 1)) {
            ret = 569;
            return ret;
        }
        if (replyByte[0] != ackByte[0]) {
            final byte[] da_ret = new byte[4];
            ret = ReceiveDataFromDevice(da_ret, 0);
            if (ret == -1) {
                ret = 570;
                return ret;
            } else {
                int daRetInt = ByteUtil.bytesToInt(da_ret);
                Log.d(TAG, "DA ProcessInfo fail, da_ret = " + daRetInt);
                ret = daRetInt;
                return ret;
            }
        }
        Log.d(TAG, "verify image checksum. for normal chip");
        // Each image whose totalSize differs from skipFileType gets checksum16 over its whole len,
        // the same sum as the per-packet checksums, sent as 2 bytes. A reply other than ackByte is
        // followed by the DA's 2-byte checksum, which is logged, and DL_DEV_CHKSUM_ERR is
        // returned. The first mismatch ends the pass.
        for (int i = 0; i < region.count; ++i) {
            if (region.entries[i].totalSize != skipFileType) {
                short checksumOnExt = checksum16(region.entries[i].buf, region.entries[i].len);
                Log.d(TAG, "Verifying " +  region.entries[i].name);
                ret = SendDataToDevice(checksumOnExt, 0, 2);
                if (ret == -1) {
                    ret = 571;
                    return ret;
                }

                if (!receiveChecked(replyByte, 1)) {
                    Log.d(TAG, "Get checksum from DA failed !!");
                    ret = 572;
                    return ret;
                }
                if (replyByte[0] != ackByte[0]) {
                    byte checksumOnFlash[] = new byte[2];
                    Log.d(TAG, "Checksum mismatched! res = 0x"
                            + Integer.toHexString(replyByte[0]));

                    ret = ReceiveDataFromDevice(checksumOnFlash, 0);
                    if (ret == -1) {
                        ret = 573;
                        return ret;
                    }
                    Log.d(TAG, "[ERROR]checksumOnFlash = "
                            + ByteUtil.bytesToHex(checksumOnFlash));

                    ret = DL_DEV_CHKSUM_ERR;
                    return ret;
                } else {
                    Log.d(TAG, "Checksum matched image index = " + i);
                }
            }
        }
        Log.d(TAG, "write data OK\n");

        return 0;

    }

    /**
     * Adds buf[0] through buf[len-1] as unsigned values into a short, so the sum wraps modulo
     * 65536. For example, bytes 0x80, 0x80, 0x80 give 0x0180, and 300 bytes of 0xFF give 76500 -
     * 65536 = 0x2AD4. A len of 0 returns 0.
     */
    static short checksum16(byte buf[], int len) {
        short chkSum = 0;
        int i = 0;
        for (int z =0 ; z < len; ++z) {
            chkSum += (buf[i + z] & 0xFF);
        }
        return chkSum;
    }

    /**
     * Calls readRomInfo with all-zero arguments and branches on the result. A nonzero result other
     * than 3152 is returned. For 3152 with a nonzero start, sendDaParams gets start, 0, end, end,
     * 16, 0 and the chip type, and its result is returned if nonzero. A result of 0 requires chip
     * type 0 (else 3166) and start and end both 0 (else 3158). The chip type is magicVer shifted
     * right by 24, so 0x12345678 gives 0x12; the shift keeps the sign, so a set top bit gives a
     * negative value.
     */
    static int checkCbrInfo(TableRecord readCbrInfo) {

        int ret;
        int cbr_normal_region_block_index;

        ret =
                readRomInfo(0, 0, 0, 0, 0, 0,
                             (char) 1, 0);
        if (ret != 0) {
            cbr_normal_region_block_index = readCbrInfo.end;
            int cbrSpareBlockNum = readCbrInfo.start;
            int bbchipType = (readCbrInfo.header.magicVer) >> 24;
            if (ret != 3152) {
                return ret;
            }
            if (cbrSpareBlockNum != 0) {
                ret =
                    sendDaParams(cbrSpareBlockNum, 0, cbr_normal_region_block_index,
                            readCbrInfo.end, 16, (char) 0,
                            bbchipType);
                if (ret != 0) {
                    return ret;
                }
            }
        } else {
            // check bbchip type matched or not.
            int bbchipType = (readCbrInfo.header.magicVer) >> 24;
            if (bbchipType != 0) {
                return 3166;
            }
            // check CBR block index and number are matched or not
            if (readCbrInfo.start != 0 || readCbrInfo.end != 0) {
                return 3158;
            }
        }
        return 0;
    }

    /**
     * Sends featureInfoCmd and targetImageIndex as 4 bytes, then reads a 4-byte flag. A nonzero
     * flag, which the log reports as empty target flash, returns 0 at once. A zero flag is
     * followed by two 4-byte reads through the int overload before returning 0. Codes 950 to 954
     * mark the failed step.
     */
    static int readFeatureInfo(PartitionEntry dl_material_file, int targetImageIndex) {
        int ret;
        int isFeaturesEmpty = 0;
        int targetCFINoosn = 0;
        int targetCFISosn = 0;

        ret = SendDataToDevice(featureInfoCmd, 0);
        if (ret == -1) {
            ret = 950;
            return ret;
        }
        ret = SendDataToDevice(targetImageIndex, 0, 4);
        if (ret == -1) {
            ret = 951;
            return ret;
        }

        byte[] featuresEmpty = new byte[4];
        ret = ReceiveDataFromDevice(featuresEmpty, 4, 0);
        if (ret == -1) {
            ret = 952;
            return ret;
        }
        isFeaturesEmpty = ByteUtil.bytesToInt(featuresEmpty);
        if (isFeaturesEmpty != 0) {
            Log.d(TAG, "Feature info(%d) not found, target flash is empty " + targetImageIndex);

            return 0;
        }

        ret = ReceiveDataFromDevice(targetCFINoosn, 0, 4, 0);
        if (ret == -1) {
            ret = 953;
            return ret;
        }

        ret = ReceiveDataFromDevice(targetCFISosn, 0, 4, 0);
        if (ret == -1) {
            ret = 954;
            return ret;
        }

        return 0;
    }

    /**
     * Sends readRomInfoCmd. A reply other than ackByte is followed by a 4-byte DA code, which is
     * returned, or 4007 if that read fails; checkCbrInfo gives the code 3152 its own branch. After
     * ackByte, six 4-byte words, one byte and one more 4-byte word are read in that order, and 0
     * is returned. The values go into locals only, so the caller sees just the code; reading every
     * field leaves the stream at the DA's next reply.
     */
    static int readRomInfo(int fdm_nor, int fdm_nor_buf_size, int fdm_nand,
            int aDmNandBufSize, int fdm_nand_buf_sh,
            int fdm_nand_spare_per_sector, char f_spare_len, int pc_ip_buf_addr) {

        int ret;
        ret = SendDataToDevice(readRomInfoCmd, 0);
        if (ret == -1) {
            ret = 940;
            return ret;
        }

        ret = ReceiveDataFromDevice(replyByte, 0);
        if (ret == -1) {
            ret = 941;
            return ret;
        }
        if (replyByte[0] != ackByte[0]) {
            final byte[] da_ret = new byte[4];
            ret = ReceiveDataFromDevice(da_ret, 4, 0);
            if (ret == -1) {
                ret = 4007;
                return ret;
            } else {
                ret = ByteUtil.bytesToInt(da_ret);
            }
            return ret;
        }

        final byte[] dm_nor = new byte[4];
        ret = ReceiveDataFromDevice(dm_nor, 4, 0);
        if (ret == -1) {
            ret = 942;
            return ret;
        }
        int fdmNor = ByteUtil.bytesToInt(dm_nor);

        final byte[] dm_nor_buf_size = new byte[4];
        ret = ReceiveDataFromDevice(dm_nor_buf_size, 4, 0);
        if (ret == -1) {
            ret = 943;
            return ret;
        }
        int fdmNorBufSize = ByteUtil.bytesToInt(dm_nor_buf_size);

        final byte[] dm_nand = new byte[4];
        ret = ReceiveDataFromDevice(dm_nand, 4, 0);
        if (ret == -1) {
            ret = 944;
            return ret;
        }
        int fdmNand = ByteUtil.bytesToInt(dm_nand);

        final byte[] m_nand_buf_size = new byte[4];
        ret = ReceiveDataFromDevice(m_nand_buf_size, 4, 0);
        if (ret == -1) {
            ret = 945;
            return ret;
        }
        int fdmNandBufSize = ByteUtil.bytesToInt(m_nand_buf_size);

        final byte[] nand_buf_sh = new byte[4];
        ret = ReceiveDataFromDevice(nand_buf_sh, 4, 0);
        if (ret == -1) {
            ret = 946;
            return ret;
        }
        int fdmNandBufSh = ByteUtil.bytesToInt(nand_buf_sh);

        final byte[] pc_io_buf_addr = new byte[4];
        ret = ReceiveDataFromDevice(pc_io_buf_addr, 4, 0);
        if (ret == -1) {
            ret = 947;
            return ret;
        }
        int fdmNandSpareSper =
                ByteUtil.bytesToInt(pc_io_buf_addr);

        byte spare_len[] = new byte[1];
        ret = ReceiveDataFromDevice(spare_len, 0);
        if (ret == -1) {
            ret = 948;
            return ret;
        }
        char fnandSpareLen = (char) ByteUtil.bytesToShort(pc_io_buf_addr);

        final byte[] nand_buf_start = new byte[4];
        ret = ReceiveDataFromDevice(nand_buf_start, 4, 0);
        if (ret == -1) {
            ret = 949;
            return ret;
        }
        int fbufferstart = ByteUtil.bytesToInt(nand_buf_start);

        return 0;
    }

    // does nothing and always reports success
    static int skipWrite(RegionTable region, int percent) {
        return 0;
    }

    /**
     * For each entry whose totalSize equals FILE_INFO, walks the chained headers in its buffer,
     * decoding each into file_info, until one of type CBR_INFO is found and copied into
     * cbr_version_info. It then runs checkCbrInfo, sendImageInfo, eraseMauiInfo and writeImageData
     * in that order and returns the first nonzero result. sendImageInfo must come before
     * writeImageData because it sets the unchangedBlocks field that writeImageData is given.
     */
    static int prepareAndWrite(RegionTable region,
            int perfect_packet_len) {
        int ret;
        // FILE_INFO and CBR_INFO are boxed, but each == below compares them with a primitive
        // field, so they are unboxed and compared as numbers.
        Integer FILE_INFO = 256;
        Integer CBR_INFO = 526;
        byte wordBuf[] = new byte[4];
        byte shortBuf[] = new byte[2];
        ImageRecord file_info = new ImageRecord();
        // A single cbr_version_info serves all entries. If several FILE_INFO entries hold a
        // CBR_INFO header, the last one found wins; if none does, checkCbrInfo gets the record as
        // constructed.
        TableRecord cbr_version_info = new TableRecord();

        for (int i = 0; i < region.count; ++i) {

            int offset = 0;
            int multi_gfh_loop = 0;

            Log.d(TAG,
                    "main_region_images.region_images[i].gfh_file_type:"
                            + region.entries[i].totalSize);

            if (region.entries[i].totalSize == FILE_INFO) {

                // walk the GFH headers until the CBR info header is found
                do {

                    // Fields are read at fixed offsets from the header start: +0, +4, +6, +20,
                    // +24, +26 and +27, then 4-byte fields every 4 bytes from +28 to +52. The
                    // buffer must therefore hold 56 bytes past offset.
                    System.arraycopy(region.entries[i].buf, offset,
                            wordBuf, 0, 4);
                    // Every field is decoded with bytesToIntOrdered or bytesToShortOrdered and the
                    // flag false, so all header fields use the same byte order.
                    file_info.header.magicVer =
                            ByteUtil.bytesToIntOrdered(
                                    wordBuf, false);

                    Log.d(TAG, "file_info:m_gfh_hdr.m_magic_ver "
                            + ByteUtil.bytesToHexOrdered(
                                    wordBuf, false));

                    System.arraycopy(region.entries[i].buf, offset + 4,
                            shortBuf, 0, 2);
                    file_info.header.size =
                            ByteUtil.bytesToShortOrdered(
                                    shortBuf, false);
                    Log.d(TAG, "file_info:m_gfh_hdr.m_size "
                            + ByteUtil.bytesToHexOrdered(
                                    shortBuf, false));

                    System.arraycopy(region.entries[i].buf, offset + 6,
                            shortBuf, 0, 2);
                    file_info.header.type =
                            ByteUtil.bytesToShortOrdered(
                                    shortBuf, false);
                    Log.d(TAG, "file_info:m_gfh_hdr.m_type "
                            + ByteUtil.bytesToHexOrdered(
                                    shortBuf, false));

                    System.arraycopy(region.entries[i].buf,
                            offset + 20,
                            wordBuf, 0, 4);
                    file_info.state =
                            ByteUtil.bytesToIntOrdered(
                                    wordBuf, false);
                    Log.d(TAG, "file_info:m_file_ver "
                            + ByteUtil.bytesToHexOrdered(
                                    wordBuf, false));

                    System.arraycopy(region.entries[i].buf,
                            offset + 24, shortBuf, 0, 2);
                    file_info.length =
                            ByteUtil.bytesToShortOrdered(
                                    shortBuf, false);
                    Log.d(TAG, "file_info:m_file_type "
                            + ByteUtil.bytesToHexOrdered(
                                    shortBuf, false));

                    file_info.typeCode =
                            (char) region.entries[i].buf[offset +26];

                    Log.d(TAG,"index="+i+"file_info:m_flash_dev "+ region.entries[i].buf[offset + 26]);

                    file_info.subCode =
                            (char) region.entries[i].buf[offset + 27];

                    Log.d(TAG,"index="+i+"file_info: m_sig_type" + region.entries[i].buf[offset + 27] );

                    System.arraycopy(region.entries[i].buf,
                            offset + 28,
                            wordBuf, 0, 4);
                    file_info.address =
                            ByteUtil.bytesToIntOrdered(
                                    wordBuf, false);
                    Log.d(TAG, "file_info: m_load_addr "
                            + ByteUtil.bytesToHexOrdered(
                                    wordBuf, false));

                    System.arraycopy(region.entries[i].buf,
                            offset + 32,
                            wordBuf, 0, 4);
                    file_info.imageSize =
                            ByteUtil.bytesToIntOrdered(
                                    wordBuf, false);
                    Log.d(TAG, "file_info: m_file_len "
                            + ByteUtil.bytesToHexOrdered(
                                    wordBuf, false));

                    System.arraycopy(region.entries[i].buf,
                            offset + 36,
                            wordBuf, 0, 4);
                    file_info.baseAddress =
                            ByteUtil.bytesToIntOrdered(
                                    wordBuf, false);
                    Log.d(TAG, "file_info: m_max_size "
                            + ByteUtil.bytesToHexOrdered(
                                    wordBuf, false));

                    System.arraycopy(region.entries[i].buf,
                            offset + 40,
                            wordBuf, 0, 4);
                    file_info.limit =
                            ByteUtil.bytesToIntOrdered(
                                    wordBuf, false);
                    Log.d(TAG, "file_info: m_content_offset "
                            + ByteUtil.bytesToHexOrdered(
                                    wordBuf, false));

                    System.arraycopy(region.entries[i].buf,
                            offset + 44,
                            wordBuf, 0, 4);
                    file_info.offset =
                            ByteUtil.bytesToIntOrdered(
                                    wordBuf, false);
                    Log.d(TAG, "file_info: m_sig_len "
                            + ByteUtil.bytesToHexOrdered(
                                    wordBuf, false));

                    System.arraycopy(region.entries[i].buf,
                            offset + 48,
                            wordBuf, 0, 4);
                    file_info.pageSize =
                            ByteUtil.bytesToIntOrdered(
                                    wordBuf, false);
                    Log.d(TAG, "file_info: m_jump_offset "
                            + ByteUtil.bytesToHexOrdered(
                                    wordBuf, false));

                    System.arraycopy(region.entries[i].buf,
                            offset + 52,
                            wordBuf, 0, 4);
                    file_info.checksum =
                            ByteUtil.bytesToIntOrdered(
                                    wordBuf, false);
                    Log.d(TAG, "file_info: m_attr "
                            + ByteUtil.bytesToHexOrdered(
                                    wordBuf, false));

                    /* CBR_INFO */
                    if (file_info.header.type == CBR_INFO) {

                        // For a CBR_INFO header the first 8 bytes are decoded again into
                        // cbr_version_info.header, and the words at +8, +12, +16 and +20 go to
                        // start, end, count and size. checkCbrInfo later reads start, end and the
                        // top byte of magicVer.
                        System.arraycopy(region.entries[i].buf,
                                offset + 0,
                                wordBuf, 0, 4);
                        cbr_version_info.header.magicVer =
                                ByteUtil.bytesToIntOrdered(
                                        wordBuf,
                                        false);
                        Log.d(TAG,
                                "cbrVersionInfo: m_gfh_hdr.m_magic_ver "
                                        + ByteUtil
                                                .bytesToHexOrdered(
                                                        wordBuf,
                                                        false));

                        System.arraycopy(region.entries[i].buf,
                                offset + 4,
                                shortBuf, 0, 2);
                        cbr_version_info.header.size =
                                ByteUtil.bytesToShortOrdered(
                                        shortBuf, false);
                        Log.d(TAG,
                                "cbrVersionInfo: m_gfh_hdr.m_size "
                                        + ByteUtil.bytesToHexOrdered(
                                                shortBuf,
                                                false));

                        System.arraycopy(region.entries[i].buf,
                                offset + 6,
                                shortBuf, 0, 2);
                        cbr_version_info.header.type =
                                ByteUtil.bytesToShortOrdered(
                                        shortBuf, false);
                        Log.d(TAG,
                                "cbrVersionInfo: m_gfh_hdr.m_type "
                                        + ByteUtil.bytesToHexOrdered(
                                                shortBuf,
                                                false));

                        System.arraycopy(region.entries[i].buf,
                                offset + 8,
                                wordBuf, 0, 4);
                        cbr_version_info.start =
                                ByteUtil.bytesToIntOrdered(
                                        wordBuf,
                                        false);
                        Log.d(TAG,
                                "cbrVersionInfo.m_cbr_normal_block_num "
                                        + ByteUtil.bytesToHexOrdered(
                                                wordBuf,
                                                false));

                        System.arraycopy(region.entries[i].buf,
                                offset + 12,
                                wordBuf, 0, 4);
                        cbr_version_info.end =
                                ByteUtil.bytesToIntOrdered(
                                        wordBuf,
                                        false);
                        Log.d(TAG,
                                "cbrVersionInfo.m_cbr_spare_block_num "
                                        + ByteUtil.bytesToHexOrdered(
                                                wordBuf,
                                                false));

                        System.arraycopy(region.entries[i].buf,
                                offset + 16,
                                wordBuf, 0, 4);
                        cbr_version_info.count =
                                ByteUtil.bytesToIntOrdered(
                                        wordBuf,
                                        false);
                        Log.d(TAG,
                                "cbrVersionInfo.m_cbr_normal_region_size "
                                        + ByteUtil.bytesToHexOrdered(
                                                wordBuf,
                                                false));

                        System.arraycopy(region.entries[i].buf,
                                offset + 20,
                                wordBuf, 0, 4);
                        cbr_version_info.size =
                                ByteUtil.bytesToIntOrdered(
                                        wordBuf,
                                        false);
                        Log.d(TAG,
                                "cbrVersionInfo.m_cbr_spare_region_size "
                                        + ByteUtil.bytesToHexOrdered(
                                                wordBuf,
                                                false));

                        // break leaves only the header walk; the for loop goes on to the next
                        // entry.
                        break;
                    }

                    // The next header starts header.size bytes further on. The walk examines at
                    // most ten headers: if the tenth is not CBR_INFO, the method returns 410. A
                    // header.size of 0 re-reads the same header each time, which also ends in 410.
                    offset =
                            offset + file_info.header.size;
                    if (multi_gfh_loop == 9) {
                        ret = 410;
                        return ret;
                    }
                    ++multi_gfh_loop;
                } while (true);
            }
        }

        Log.d(TAG, "get_CBRinfo...");
        ret = checkCbrInfo(cbr_version_info);
        if (ret != 0) {
            return ret;
        }

        Log.d(TAG, "SV5_CMD_SetMemBlock...");

        ret = sendImageInfo(region, unchangedBlocks);
        if (ret != 0) {
            return ret;
        }

        Log.d(TAG, "SV5_CMD_ERASE_MAUI_INFO...");

        ret = eraseMauiInfo();
        if (ret != 0) {
            return ret;
        }

        ret = writeImageData(region, perfect_packet_len,
                unchangedBlocks);
        if (ret != 0) {
            return ret;
        }

        return 0;
    }

    // CMD_DownloadBootLoader
    static int writeBootLoader(RegionTable region, boolean flag) {
        int ret;

        // Fixed packet size. It is sent to the DA as a 4-byte value and also caps each data packet
        // in the send loop.
        int perfect_packet_len = 4096;
        byte[] finishStatus = new byte[4];
        int bl_count;
        int BL_INFO = 1;
        int offset;
        int offset2;
        int multi_gfh_loop;

        ImageRecord[] bl_full_hdr = new ImageRecord[4];
        StatusRecord[] bl_cbr_profile = new StatusRecord[4];
        byte[] wordBuf = new byte[4];
        byte[] shortBuf = new byte[2];

        // At most four boot loaders fit the fixed-size arrays below; more than four gives 800
        // before anything is sent.
        if (region.count > 4) {
            ret = 800;
            return ret;
        }

        for (int i = 0; i < region.count; ++i) {
            multi_gfh_loop = 0;
            offset = 0;
            offset2 = 0;

            /* Initialize BL_full_hdr structure */
            bl_full_hdr[i] = new ImageRecord();
            // The first header of each entry is decoded at the same offsets as in prepareAndWrite.
            // Of these fields, length, address, imageSize, baseAddress, limit and checksum are
            // sent later in the profile.
            System.arraycopy(region.entries[i].buf,
                    offset + 0,
                    wordBuf, 0, 4);
            bl_full_hdr[i].header.magicVer =
                    ByteUtil.bytesToIntOrdered(
                            wordBuf, false);
            Log.d(TAG, "index=" + i + "file_info:m_gfh_hdr.m_magic_ver "
                    + ByteUtil.bytesToHexOrdered(wordBuf,
                            false));

            System
                    .arraycopy(region.entries[i].buf,
                            offset + 4,
                            shortBuf, 0, 2);
            bl_full_hdr[i].header.size =
                    ByteUtil.bytesToShortOrdered(shortBuf,
                            false);
            Log.d(TAG, "index=" + i + "file_info:m_gfh_hdr.m_size "
                    + ByteUtil.bytesToHexOrdered(shortBuf,
                            false));

            System
                    .arraycopy(region.entries[i].buf,
                            offset + 6,
                            shortBuf, 0, 2);
            bl_full_hdr[i].header.type =
                    ByteUtil.bytesToShortOrdered(shortBuf,
                            false);
            Log.d(TAG, "index=" + i + "file_info:m_gfh_hdr.m_type "
                    + ByteUtil.bytesToHexOrdered(shortBuf,
                            false));

            System.arraycopy(region.entries[i].buf,
                    offset + 20,
                    wordBuf, 0, 4);
            bl_full_hdr[i].state =
                    ByteUtil.bytesToIntOrdered(wordBuf,
                            false);
            Log.d(TAG, "index=" + i + "file_info:m_file_ver "
                    + ByteUtil.bytesToHexOrdered(
                            wordBuf, false));

            System.arraycopy(region.entries[i].buf,
                    offset + 24,
                    shortBuf, 0, 2);
            bl_full_hdr[i].length =
                    ByteUtil.bytesToShortOrdered(shortBuf, false);
            Log.d(TAG, "index=" + i + "file_info:m_file_type "
                    + ByteUtil.bytesToHexOrdered(shortBuf, false));

            bl_full_hdr[i].typeCode =
                    (char) region.entries[i].buf[offset + 26];
            Log.d(TAG, "index=" + i + "file_info:m_flash_dev "
                    + region.entries[i].buf[offset + 26]);

            bl_full_hdr[i].subCode =
                    (char) region.entries[i].buf[offset + 27];
            Log.d(TAG,
                    "index=" + i + "file_info: m_sig_type"
                            + region.entries[i].buf[offset + 27]);

            System.arraycopy(region.entries[i].buf,
                    offset + 28,
                    wordBuf, 0, 4);
            bl_full_hdr[i].address =
                    ByteUtil.bytesToIntOrdered(wordBuf,
                            false);
            Log.d(TAG, "index=" + i + "file_info: m_load_addr "
                    + ByteUtil.bytesToHexOrdered(wordBuf,
                            false));

            System.arraycopy(region.entries[i].buf,
                    offset + 32,
                    wordBuf, 0, 4);
            bl_full_hdr[i].imageSize =
                    ByteUtil.bytesToIntOrdered(wordBuf,
                            false);
            Log.d(TAG, "index=" + i + "file_info: m_file_len "
                    + ByteUtil.bytesToHexOrdered(wordBuf,
                            false));

            System.arraycopy(region.entries[i].buf,
                    offset + 36,
                    wordBuf, 0, 4);
            bl_full_hdr[i].baseAddress =
                    ByteUtil.bytesToIntOrdered(wordBuf,
                            false);
            Log.d(TAG, "index=" + i + "file_info: m_max_size "
                    + ByteUtil.bytesToHexOrdered(wordBuf,
                            false));

            System.arraycopy(region.entries[i].buf,
                    offset + 40,
                    wordBuf, 0, 4);
            bl_full_hdr[i].limit =
                    ByteUtil.bytesToIntOrdered(wordBuf,
                            false);
            Log.d(TAG, "index=" + i + "file_info: m_content_offset "
                    + ByteUtil.bytesToHexOrdered(wordBuf,
                            false));

            System.arraycopy(region.entries[i].buf,
                    offset + 44,
                    wordBuf, 0, 4);
            bl_full_hdr[i].offset =
                    ByteUtil.bytesToIntOrdered(wordBuf,
                            false);
            Log.d(TAG, "index=" + i + "file_info: m_sig_len "
                    + ByteUtil.bytesToHexOrdered(wordBuf,
                            false));

            System.arraycopy(region.entries[i].buf,
                    offset + 48,
                    wordBuf, 0, 4);
            bl_full_hdr[i].pageSize =
                    ByteUtil.bytesToIntOrdered(wordBuf,
                            false);
            Log.d(TAG, "index=" + i + "file_info: m_jump_offset "
                    + ByteUtil.bytesToHexOrdered(wordBuf,
                            false));

            System.arraycopy(region.entries[i].buf,
                    offset + 52,
                    wordBuf, 0, 4);
            bl_full_hdr[i].checksum =
                    ByteUtil.bytesToIntOrdered(wordBuf,
                            false);
            Log.d(TAG, "index=" + i + "file_info: m_attr "
                    + ByteUtil.bytesToHexOrdered(wordBuf,
                            false));

            // walk the GFH headers until the BL info header is found
            do {
                // A new StatusRecord is made for each header examined; the one kept is the BL_INFO
                // header, whose word at +8 is later sent as the attribute. As in the CBR walk, at
                // most ten headers are checked before 801 is returned.
                bl_cbr_profile[i] = new StatusRecord();
                System.arraycopy(region.entries[i].buf,
                        offset2 + 0,
                        wordBuf, 0, 4);
                bl_cbr_profile[i].header.magicVer =
                        ByteUtil.bytesToIntOrdered(
                                wordBuf,
                                false);
                System.arraycopy(region.entries[i].buf,
                        offset2 + 4,
                        shortBuf, 0, 2);
                bl_cbr_profile[i].header.size =
                        ByteUtil.bytesToShortOrdered(
                                shortBuf, false);
                System.arraycopy(region.entries[i].buf,
                        offset2 + 6,
                        shortBuf, 0, 2);
                bl_cbr_profile[i].header.type =
                        ByteUtil.bytesToShortOrdered(
                                shortBuf, false);
                System.arraycopy(region.entries[i].buf,
                        offset2 + 8,
                        wordBuf, 0, 4);
                bl_cbr_profile[i].pending =
                        ByteUtil.bytesToIntOrdered(
                                wordBuf,
                                false);

                if (bl_cbr_profile[i].header.type == BL_INFO) {
                    break;
                }
                offset2 =
                        offset2 + bl_cbr_profile[i].header.size;
                if (multi_gfh_loop == 9) {
                    ret = 801;
                    return ret;
                }
                ++multi_gfh_loop;
            } while (true);

        }
        // bl_count is the number of entries decoded above. It is sent to the DA and bounds both
        // the profile loop and the data loop.
        bl_count = region.count;

        Log.d(TAG, "da_write_boot_loader:: send Format HB command: 0x"
                        + Integer.toHexString(formatHbCmd[0]));
        // formatHbCmd opens the boot-loader exchange. Header decoding happens before it, so codes
        // 800 and 801 stop the method before the DA receives any byte.
        ret = SendDataToDevice(formatHbCmd, 0);
        if (ret == -1) {
            ret = 802;
            return ret;
        }

        Log.d(TAG, "da_write_boot_loader:: send Flash Dev");
        Log.d(TAG, "Set flash type: SF");
        // flash_dev_buff holds the single byte 7. It is sent after formatHbCmd, again after the
        // packet size, and once in each boot loader's profile.
        int flash_dev = 7;
        byte flash_dev_buff[] =
                { (byte) flash_dev };

        ret = SendDataToDevice(flash_dev_buff, 0);
        if (ret == -1) {
            ret = 803;
            return ret;
        }
        Log.d(TAG,
                "da_write_boot_loader  "
                        + Integer.toHexString(flash_dev));
        final byte ackBuf[] = new byte[1];
        ret = ReceiveDataFromDevice(ackBuf, 0);
        if (ret == -1) {
            ret = 804;
            return ret;
        }
        Log.d(TAG,
                "da_write_boot_loader com_recv_byte response  0x"
                        + Integer.toHexString(ackBuf[0]));

        // A byte other than ackByte after the format step is followed by a 4-byte value that is
        // only logged as a warning; the download carries on instead of returning.
        if (ackBuf[0] != ackByte[0]) {
            byte[] device_info = new byte[4];
            ret = ReceiveDataFromDevice(device_info, 0);
            if (ret == -1) {
                ret = 805;
                return ret;
            } else {
                Log.d(TAG, "[WARNING]Format HB error!!!" + ByteUtil.bytesToInt(device_info));
            }
        }

        // downloadBlCmd must be acked, or the 4-byte DA code is returned. The same check follows
        // the flash device type below.
        ret = SendDataToDevice(downloadBlCmd, 0);
        if (ret == -1) {
            ret = 806;
            return ret;
        }
        Log.d(TAG, "da_write_boot_loader::DA_DOWNLOAD_BLOADER_CMD: 0x" + Integer.toHexString(downloadBlCmd[0]));
        Log.d(TAG, "da_write_boot_loader::  check code region access right..");
        ret = ReceiveDataFromDevice(ackBuf, 0);
        if (ret == -1) {
            ret = 807;
            return ret;
        }
        Log.d(TAG,
                "da_write_boot_loader DA_DOWNLOAD_BLOADER_CMD response 0x"
                        + Integer.toHexString(ackBuf[0]));

        if (ackBuf[0] != ackByte[0]) {
            final byte[] da_ret = new byte[4];
            ret = ReceiveDataFromDevice(da_ret, 0);
            if (ret == -1) {
                ret = 808;
                return ret;
            } else {
                ret = ByteUtil.bytesToInt(da_ret);
            }
            return ret;
        }

        Log.d(TAG, "da_write_boot_loader:: send PACKET SIZE "
                + perfect_packet_len);
        ret = SendDataToDevice(perfect_packet_len, 0, 4);
        if (ret == -1) {
            ret = 809;
            return ret;
        }

        Log.d(TAG, "da_write_boot_loader send Flash Device Type  0x"
                + Integer.toHexString(flash_dev));
        ret = SendDataToDevice(flash_dev_buff, 0);
        if (ret == -1) {
            ret = 810;
            return ret;
        }
        ret = ReceiveDataFromDevice(ackBuf, 0);
        if (ret == -1) {
            ret = 811;
            return ret;
        }
        Log.d(TAG, "da_write_boot_loader  check Flash Device Type... response  0x"
                + Integer.toHexString(ackBuf[0]));

        if (ackBuf[0] != ackByte[0]) {
            final byte[] da_ret = new byte[4];
            ret = ReceiveDataFromDevice(da_ret, 0);
            if (ret == -1) {
                ret = 812;
                return ret;
            } else {
                ret = ByteUtil.bytesToInt(da_ret);
            }
            return ret;
        }

        Log.d(TAG, "da_write_boot_loader:: check Header Block..");
        if (!receiveChecked(ackBuf, 1)) {
            ret = 813;
            return ret;
        }

        Log.d(TAG, "da_write_boot_loader check Header Block response 0x"
                        + Integer.toHexString(ackBuf[0]));

        // ackByte means a first download and contCharByte an update; both continue. Any other
        // byte is followed by a 4-byte DA code, which is returned.
        if (ackBuf[0] == ackByte[0]) {
            Log.d(TAG, "da_write_boot_loader:: 1st download ...\n");
        } else if (ackBuf[0] != contCharByte[0]) {
            final byte[] da_ret = new byte[4];
            ret = ReceiveDataFromDevice(da_ret, 0);
            if (ret == -1) {
                ret = 814;
                return ret;
            } else {
                ret = ByteUtil.bytesToInt(da_ret);
            }
            return ret;
        } else {
            Log.d(TAG, "da_write_boot_loader:: updating ... \n");
        }

        Log.d(TAG, "da_write_boot_loader: send BL Numers  " + bl_count);
        // The number of boot loaders goes out as 4 bytes through longToBytes4.
        ret = SendDataToDevice(ByteUtil.longToBytes4(bl_count), 0);
        if (ret == -1) {
            ret = 815;
            return ret;
        }

        Log.d(TAG, "da_write_boot_loader ask DA to format HB  0x"
                        + Integer.toHexString(ackByte[0]));

        // ackByte and then nackByte go out as two one-byte steps, logged as format HB and
        // check HB.
        byte[] da_format_hb_cmd = new byte[] {ackByte[0]};
        ret = SendDataToDevice(da_format_hb_cmd, 0);
        if (ret == -1) {
            ret = 816;
            return ret;
        }
        da_format_hb_cmd[0] = nackByte[0];
        Log.d(TAG, "da_write_boot_loader ask DA to check HB exist or not 0x"
                + Integer.toHexString(da_format_hb_cmd[0]));

        ret = SendDataToDevice(da_format_hb_cmd, 0);
        if (ret == -1) {
            ret = 817;
            return ret;
        }

        ret = ReceiveDataFromDevice(ackBuf, 0);
        if (ret == -1) {
            ret = 818;
            return ret;
        }
        Log.d(TAG, "da_write_boot_loader  DA check HB... response 0x"
                + Integer.toHexString(ackBuf[0]));

        if (ackBuf[0] != ackByte[0]) {
            final byte[] da_ret = new byte[4];
            ret = ReceiveDataFromDevice(da_ret, 0);
            if (ret == -1) {
                ret = 819;
                return ret;
            } else {
                ret = ByteUtil.bytesToInt(da_ret);
            }
            return ret;
        }

        // Each boot loader's profile goes out in a fixed order: ackByte, flash device, 2-byte
        // length, load address, boundary, attribute and baseAddress. Then come a zero byte, limit,
        // four zero bytes, imageSize, two more zero bytes and the checksum field, followed by one
        // ack. Codes 816 to 819 reuse the values of the earlier HB steps.
        for (int i = 0; i < bl_count; ++i) {

            Log.d(TAG, "da_write_boot_loader : send BL[index]="+ i + "  BL_EXIST_MAGIC: 0x"
                            + Integer.toHexString(ackByte[0]));

            ret = SendDataToDevice(ackByte, 0);
            if (ret == -1) {
                ret = 816;
                return ret;
            }

            Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): send BL[index]=" + i + " BL_DEV :0x"
                            + Integer.toHexString(flash_dev));

            ret = SendDataToDevice(flash_dev_buff, 0);
            if (ret == -1) {
                ret = 817;
                return ret;
            }

            Log.d(TAG, "da_write_boot_loader send BL[index]=" + i + " BL_TYPE :0x"
                            + Integer.toHexString(bl_full_hdr[i].length));

            ret = SendDataToDevice(bl_full_hdr[i].length, 0, 2);
            if (ret == -1) {
                ret = 818;
                return ret;
            }
            Log.d(TAG, "da_write_boot_loader send BL[index]=" + i + " BL_TYPE :"
                            + bl_full_hdr[i].length);

            Log.d(TAG, "da_write_boot_loader:: send BL - BL_BEGIN_DEV_ADDR(load addr): 0x"
                            + Integer.toHexString(bl_full_hdr[i].address));

            ret = SendDataToDevice(bl_full_hdr[i].address, 0, 4);
            if (ret == -1) {
                ret = 819;
                return ret;
            }

            // no maximum size: the boundary is load address + file length
            if (bl_full_hdr[i].baseAddress == -1) {
                Log.d(TAG,
                        "da_write_boot_loader:: send BL[%d] - BL_BOUNDARY_DEV_ADDR(load addr+file_len) 0x"
                                        + Integer.toHexString(bl_full_hdr[i].address
                                                + bl_full_hdr[i].imageSize));

                // Example: an address of 0x1000 with imageSize 0x800 gives a boundary of 0x1800;
                // with baseAddress 0x4000 the else branch sends 0x5000 instead.
                ret =
                        SendDataToDevice(bl_full_hdr[i].address + bl_full_hdr[i].imageSize, 0,
                                         4);
                if (ret == -1) {
                    ret = 820;
                    return ret;
                }
            } else {
                Log.d(TAG,
                        "da_write_boot_loader:: send BL[%d] - BL_BOUNDARY_DEV_ADDR(load addr+file_len :0x"
                                + Integer.toHexString(bl_full_hdr[i].address
                                        + bl_full_hdr[i].baseAddress));

                ret =
                        SendDataToDevice(bl_full_hdr[i].address + bl_full_hdr[i].baseAddress,
                                         0, 4);
                if (ret == -1) {
                    ret = 821;
                    return ret;
                }
            }

            Log.d(TAG, "da_write_boot_loader::: send BL[%d] - BL_ATTRIBUTE: 0x"
                            + Integer.toHexString(bl_cbr_profile[i].pending));

            ret = SendDataToDevice(bl_cbr_profile[i].pending, 0, 4);
            if (ret == -1) {
                ret = 822;
                return ret;
            }

            Log.d(TAG, "da_write_boot_loader:::  send BL[%d] - BL_MAX_SIZE: 0x"
                            + Integer.toHexString(bl_full_hdr[i].baseAddress));

            ret = SendDataToDevice(bl_full_hdr[i].baseAddress, 0, 4);
            if (ret == -1) {
                ret = 823;
                return ret;
            }

            Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): send BL[%d] - AC_C enable (0)" + i);
            // isEnabled stays a single zero byte and is sent three times: here and for the two
            // fields after BL_SIZE.
            byte isEnabled[] = new byte[1];
            ret = SendDataToDevice(isEnabled, 0);
            if (ret == -1) {
                ret = 824;
                return ret;
            }

            Log.d(TAG,
                    "DA_cmd::CMD_DownloadBootLoader(): send BL[%d] - AC Final Offset (0) = FILE_CONTENT_OFFSET (0x%08X) + AC Offset (0). 0x"
                            + Integer.toHexString(bl_full_hdr[i].limit + 0));

            ret = SendDataToDevice(bl_full_hdr[i].limit + 0, 0, 4);
            if (ret == -1) {
                ret = 825;
                return ret;
            }

            Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): send BL[%d] - AC Length (0)." + i);
            // Four zero bytes, sent as one write.
            byte disable_encryption_cert[] = new byte[4];
            ret = SendDataToDevice(disable_encryption_cert, 0);
            if (ret == -1) {
                ret = 826;
                return ret;
            }

            Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): send BL[%d] - BL_SIZE 0x"
                            + Integer.toHexString(bl_full_hdr[i].imageSize));

            ret = SendDataToDevice(bl_full_hdr[i].imageSize, 0, 4);
            if (ret == -1) {
                ret = 827;
                return ret;
            }

            Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): send BL[%d] - BL_RESERVED_BLOCK(0)." + i);

            ret = SendDataToDevice(isEnabled, 0);
            if (ret == -1) {
                ret = 828;
                return ret;
            }

            Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): send BL[%d] - BL_ALIGN_TYPE(0)." + i);

            ret = SendDataToDevice(isEnabled, 0);
            if (ret == -1) {
                ret = 829;
                return ret;
            }

            Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): send BL[%d] - BL_FILEINFO_ATTR: 0x"
                            + Integer.toHexString(bl_full_hdr[i].checksum));

            ret = SendDataToDevice(bl_full_hdr[i].checksum, 0, 4);
            if (ret == -1) {
                ret = 830;
                return ret;
            }

            Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): wait for ACK.");
            ret = ReceiveDataFromDevice(ackBuf, 0);
            if (ret == -1) {
                ret = 831;
                return ret;
            }
            if (ackBuf[0] != ackByte[0]) {
                final byte[] ack_buf = new byte[4];
                ret = ReceiveDataFromDevice(ack_buf, 0);
                if (ret == -1) {
                    ret = 835;
                    return ret;
                } else {
                    ret = ByteUtil.bytesToInt(ack_buf);
                }
                return ret;
            }
            Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): ACK 0x"
                            + Integer.toHexString(ackBuf[0]));
        }
        Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): Set BL Profiles - wait for ACK.");

        // Two more acks close the profile phase, logged as profile set and self-update check; a
        // non-ack byte at either one returns the DA code.
        ret = ReceiveDataFromDevice(ackBuf, 0);
        if (ret == -1) {
            ret = 838;
            return ret;
        }
        if (ackBuf[0] != ackByte[0]) {
            final byte[] da_ret = new byte[4];
            ret = ReceiveDataFromDevice(da_ret, 0);
            if (ret == -1) {
                ret = 814;
                return ret;
            } else {
                ret = ByteUtil.bytesToInt(da_ret);
            }
            return ret;
        }
        Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): Set BL Profiles - ACK! 0x"
                        + Integer.toHexString(ackBuf[0]));

        Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): BL Self Update Check - wait for ACK.");

        ret = ReceiveDataFromDevice(ackBuf, 0);
        if (ret == -1) {
            ret = 835;
            return ret;
        }
        if (ackBuf[0] != ackByte[0]) {
            final byte[] da_ret = new byte[4];
            ret = ReceiveDataFromDevice(da_ret, 0);
            if (ret == -1) {
                ret = 814;
                return ret;
            } else {
                ret = ByteUtil.bytesToInt(da_ret);
            }
            return ret;
        }
        Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): BL Self Update Check - ACK 0x"
                        + Integer.toHexString(ackBuf[0]));

        int total_boot_region_index = bl_count;

        // send the boot loaders packet by packet
        for (int i = 0; i < total_boot_region_index; ++i) {
            // Each boot loader is sent in packets of up to 4096 bytes, so a len of 10000 gives
            // 4096, 4096 and 1808. offset advances only after contCharByte arrives.
            offset = 0;
            while (offset < region.entries[i].len) {
                short checksum_value = 0;
                int cmp_len;
                if (perfect_packet_len > region.entries[i].len
                        - offset) {
                    cmp_len =
                            region.entries[i].len - offset;
                } else {
                    cmp_len = perfect_packet_len;
                }

                // Each packet is framed as ackByte, the data taken straight from the entry
                // buffer, and then the 2-byte checksum.
                ret = SendDataToDevice(ackByte, 0);
                if (ret == -1) {
                    ret = 837;
                    return ret;
                }

                ret =
                        SendDataToDevice(region.entries[i].buf,
                                offset,
                                cmp_len, 0);
                if (ret == -1) {
                    ret = 838;
                    return ret;
                }

                // sum of the signed packet bytes
                for (int z = 0; z < cmp_len; ++z) {
                    checksum_value += region.entries[i].buf[offset + z];
                }
                // The sum uses signed bytes, unlike writeImageData, so 0xFF and 0x01 add to -1 + 1
                // = 0. It is sent through ByteUtil.shortToBytes.
                ret = SendDataToDevice(ByteUtil.shortToBytes(checksum_value), 0);
                if (ret == -1) {
                    ret = 839;
                    return ret;
                }

                // wait for CONT_CHAR before the next packet
                long start = System.currentTimeMillis();
                // 0x96 is handled like nackByte: either one stops the download with 840. A
                // failed read retries at once, and other bytes are ignored.
                byte[] tmp = { (byte) 0x96 };
                while (true) {
                    // The 10 s limit restarts for every packet, since start is taken after that
                    // packet's checksum is sent. A failed read loops again at once, so the limit
                    // also ends a run of failed reads, with 842.
                    long ts = System.currentTimeMillis();
                    if ((ts - start) >= 10000) {
                        Log.d(TAG, "[ERROR] Wait DA response timeout in write BLs!!");
                        ret = 842;
                        return ret;
                    }

                    ret = ReceiveDataFromDevice(ackBuf, 0);
                    if (ret == -1) {
                        continue;
                    }
                    if (ackBuf[0] == contCharByte[0]) {
                        offset += cmp_len;
                        break;
                    }

                    if (ackBuf[0] == nackByte[0]
                            || ackBuf[0] == tmp[0]) {
                        ret = 840;
                        return ret;
                    }
                }

            }

            // Integer division: with 3 boot loaders 8/3 is 2, so progress goes 33, 35, 37; with a
            // single one it goes straight to 39.
            UpdateProgress(31 + 8 / total_boot_region_index * (i + 1));
        }

        Log.d(TAG, "DA_cmd::CMD_DownloadBootLoader(): wait for post-process of download bootloader.\n");
        // The final byte must be ackByte, after which a 4-byte status is read and only logged; any
        // other byte leads to the DA code being returned.
        if (!receiveChecked(ackBuf, 1)) {
            ret = 841;
            return ret;
        }
        Log.d(TAG, "da_write_boot_loader download finish response is 0x"
                        + Integer.toHexString(ackBuf[0]));

        if (ackBuf[0] != ackByte[0]) {
            final byte[] da_ret = new byte[4];
            ret = ReceiveDataFromDevice(da_ret, 0);
            if (ret == -1) {
                ret = 814;
                return ret;
            } else {
                ret = ByteUtil.bytesToInt(da_ret);
            }
            return ret;
        } else {
            ret = ReceiveDataFromDevice(finishStatus, 4, 0);
            if (ret == -1) {
                ret = 843;
                return ret;
            } else {
                Log.d(TAG, "da_write_boot_loader download finish response status is  "
                        + ByteUtil.bytesToHex(finishStatus));
            }
        }

        return 0;
    }

    // sends the image in blocks of da_buf_size_bytes, waiting for an ack after each
    static int sendDataBlocks(PartitionEntry img, int da_buf_size_bytes) {
        int ret;
        // Only whole blocks are sent: len 100 with 36-byte blocks gives 2 blocks (72 bytes), and
        // the remaining 28 bytes are not sent. A block size of zero throws ArithmeticException.
        // The block count goes out first as 4 bytes and must be acked with ackByte before any
        // data.
        int rep_count = img.len / da_buf_size_bytes;
        byte ackbyte[] = new byte[1];

        ret = SendDataToDevice(ByteUtil.longToBytes4(rep_count), 0);
        if (ret == -1) {
            ret = 300;
            return ret;
        }

        if (!receiveChecked(ackbyte, 1)) {
            ret = 301;
            return ret;
        }

        if (ackbyte[0] != ackByte[0]) {
            return 302;
        }

        // outbuf is reused for every block and sent whole. Each block must be acked with ackByte;
        // any other byte returns 302, the same code as a rejected count.
        byte[] outbuf = new byte[da_buf_size_bytes];

        for (int index = 0; index < rep_count; ++index) {
            // Block index times block size is the source offset, so block 2 of 36-byte blocks
            // starts at byte 72 of img.buf.
            System.arraycopy(img.buf, index * da_buf_size_bytes, outbuf, 0,
                             da_buf_size_bytes);

                ret = SendDataToDevice(outbuf, 0);
                if (ret == -1) {
                    ret = 303;
                    return ret;
                }

                if (!receiveChecked(ackbyte, 1)) {
                    ret = 304;
                    return ret;
                } else {
                    if (ackbyte[0] != ackByte[0]) {
                        return 302;
                    }
                }

        }

        return 0;
    }

    /**
     * Sends handshakeCmd and expects an ack, then sends four zero bytes, after which both
     * ackByte and nackByte are accepted. Every failure, whether a send, a receive or a wrong
     * byte, returns DL_DEV_DA_NOT_ACK.
     */
    static int sendHandshake() {
        int ret;
        byte da_dis_dec_cert[] = new byte[4];

        ret = SendDataToDevice(handshakeCmd, 0);
        if (ret == -1) {
            return DL_DEV_DA_NOT_ACK;
        }

        if (!receiveChecked(replyByte, 1)) {
            return DL_DEV_DA_NOT_ACK;
        } else {
            if (replyByte[0] != ackByte[0]) {
                return DL_DEV_DA_NOT_ACK;
            }
        }

        ret = SendDataToDevice(da_dis_dec_cert, 0);
        if (ret == -1) {
            return DL_DEV_DA_NOT_ACK;
        }

        if (!receiveChecked(replyByte, 1)) {
            return DL_DEV_DA_NOT_ACK;
        } else {
            if (replyByte[0] != ackByte[0] && replyByte[0] != nackByte[0]) {
                return DL_DEV_DA_NOT_ACK;
            }
        }

        return 0;
    }

    /**
     * Sends setSpeedCmd, the speed as 2 bytes and four zero bytes, then requires ackByte. Unlike
     * the last step of sendHandshake, nackByte is not accepted here. Any failure returns
     * DL_DEV_DA_NOT_ACK.
     */
    static int sendSpeedSetting(short speed) {

        int ret;
        byte emptyCert[] = new byte[4];

        ret = SendDataToDevice(setSpeedCmd, 0);
        if (ret == -1) {
            return DL_DEV_DA_NOT_ACK;
        }

        ret = SendDataToDevice(speed, 0, 2);
        if (ret == -1) {
            return DL_DEV_DA_NOT_ACK;
        }

        ret = SendDataToDevice(emptyCert, 0);
        if (ret == -1) {
            return DL_DEV_DA_NOT_ACK;
        }

        ret = ReceiveDataFromDevice(replyByte, 0);
        if (ret == -1) {
            return DL_DEV_DA_NOT_ACK;
        } else {
            if (replyByte[0] != ackByte[0]) {
                return DL_DEV_DA_NOT_ACK;
            }
        }

        return 0;
    }
}
