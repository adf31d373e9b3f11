/*
 * Drives a device's boot ROM over a byte link, using the inherited SendDataToDevice and
 * ReceiveDataFromDevice calls. Commands and their arguments go through sendAndVerify, which
 * expects the device to echo each one back unchanged. readRegister16, writeRegister, readMemory
 * and writeMemory build on it, and the higher steps build on them: disabling the watchdog and
 * charge control, RTC key setup, remapping, chip identification, and uploading and jumping to the
 * download agent. Most steps return 0 on success, or a nonzero code that names the failed step.
 * They also share static state: the scratchBuffer status buffer and the chipCode and platformCode
 * values they set.
 */
package com.mediatek.ctrl.fota.downloader;

import android.util.Log;

import java.util.Arrays;

/**
 * Every member is static, so all callers share scratchBuffer and the chipCode and platformCode
 * values these methods set.
 */
class BootRomStage extends CommUtil {
    private static final String TAG = "Downloader/BootRomStage";

    // Handshake: every byte sent must be echoed back as its complement.
    static boolean connect() {
        // Bytes of the handshake sequence, sent one at a time in order; count is the index of the
        // next byte still waiting to be confirmed.
        byte[] send = {};
        byte[] send_data = new byte[1];
        byte[] expect_data = new byte[1];
        byte[] recv_data = new byte[1];

        long startTime = System.currentTimeMillis();
        int count = 0;
        // A short read or a wrong echo sets count back to 0, so the whole sequence has to be
        // echoed in one unbroken run. For example, if the third byte fails, sending starts again
        // from the first byte.
        while (count < send.length) {
            send_data[0] = send[count];
            // The cast keeps only the low 8 bits, so signed bytes still give the complement: 0x12
            // expects 0xED, and 0x80 (-128) gives 383, which truncates to 0x7F.
            expect_data[0] = (byte) (0xff - send_data[0]);
            // A failed send ends the handshake at once, while a failed or wrong receive only
            // restarts the sequence.
            if (SendDataToDevice(send_data, 0) != send_data.length) {
                Log.d(TAG, "send data: is not equal send.length:"
                        + send_data.length);
                return false;
            } else {
                if (ReceiveDataFromDevice(recv_data, 0) != recv_data.length) {
                    count = 0;
                } else if (recv_data[0] != expect_data[0]) {
                    count = 0;
                } else {
                    Log.d(TAG, "send data: is as expected data: "
                            + ByteUtil.bytesToHex(expect_data));
                    count++;
                }
            }
            // Progress climbs by one for each confirmed byte and falls back to 7 whenever the
            // sequence restarts.
            UpdateProgress(7 + count);
            // The 20-second limit is measured from the method's start, across all restarts, and is
            // checked once per exchange. A device that keeps answering wrongly therefore still
            // ends with false.
            if (System.currentTimeMillis() - startTime > 20 * 1000) {
                Log.d(TAG, "bootrom_connect() start command timeout.");
                return false;
            }
        }
        return true;
    }

    /**
     * One-byte command opcodes; each is sent first, through sendAndVerify, to open a command
     * sequence.
     */
    static byte[] CMD_WRITE16 = { (byte) 0xd2 };
    static byte[] CMD_WRITE32 = { (byte) 0xd4 };
    static byte[] CMD_READ32 = { (byte) 0xd1 };
    static byte[] CMD_READ16 = { (byte) 0xa2 };
    /**
     * Two-byte buffer shared by readMemory and jumpToDownloadAgent for status words that are
     * received and not inspected.
     */
    static byte[] scratchBuffer = new byte[2];

    /**
     * Four-byte register addresses, sent exactly as written with the most significant byte first.
     */
    static byte[] PLATFORM_CODE_ADDR = { (byte) 0x80, 0x00, 0x00, 0x08 };
    /**
     * The RTC registers share the upper bytes a0 71 and differ only in their low bytes.
     */
    static byte[] RTC_STATUS_ADDR = { (byte) 0xa0, 0x71, 0x00, 0x00 };
    static byte[] RTC_KEY1_ADDR = { (byte) 0xa0, 0x71, 0x00, 0x50 };
    static byte[] RTC_KEY2_ADDR = { (byte) 0xa0, 0x71, 0x00, 0x54 };
    static byte[] RTC_PWR_ADDR = { (byte) 0xa0, 0x71, 0x00, 0x08 };
    static byte[] RTC_PWR_CTRL_ADDR = { (byte) 0xa0, 0x71, 0x00, 0x0c };
    static byte[] RTC_LOCK_ADDR = { (byte) 0xa0, 0x71, 0x00, 0x10 };
    static byte[] RTC_WRITE_ADDR = { (byte) 0xa0, 0x71, 0x00, 0x74 };
    static byte[] RTC_MODE_ADDR = { (byte) 0xa0, 0x71, 0x00, 0x68 };
    static byte[] WATCHDOG_ADDR = { (byte) 0xa0, 0x03, 0x00, 0x00 };
    static byte[] REMAP_SETTING_ADDR = { (byte) 0xa0, 0x51, 0x00, 0x00 };
    static byte[] REMAP_6280_ADDR = { (byte) 0xa0, 0x18, 0x00, 0x70 };
    static byte[] CMD_SEND_DA = { (byte) 0xd7 };
    static byte[] CMD_JUMP_DA = { (byte) 0xd5 };
    static byte[] CMD_UNUSED = { (byte) 0xd9 };
    static byte[] CHARGE_CTRL_ADDR = { (byte) 0xa0, 0x70, 0x0a, 0x00 };
    static byte[] EMPTY_ADDR = {};

    static int disableWatchdog() {
        // Returns writeRegister's own code: 0, or 410–415 for the step that failed.
        return writeRegister(WATCHDOG_ADDR, watchdogValue);
    }

    /**
     * Writes one 16-bit value. It sends the opcode, the address and a count of one, takes a status
     * word, then sends the value and takes a second status word. Each returned code from 410 to
     * 415 marks how far the exchange got.
     */
    private static int writeRegister(byte[] address, byte[] value) {
        if (!sendAndVerify(CMD_WRITE16, 1)) {
            Log.d(TAG, "Error : return 410");
            return 410;
        }
        if (!sendAndVerify(address, 4)) {
            Log.d(TAG, "Error : return 411");
            return 411;
        }
        // Item count of one, big-endian, so exactly one 16-bit value follows.
        byte[] counter = { 0x00, 0x00, 0x00, 0x01 };
        if (!sendAndVerify(counter, 4)) {
            Log.d(TAG, "Error : return 412");
            return 412;
        }
        // Only a -1 from the receive is treated as failure; the two status bytes themselves are
        // not checked.
        byte[] ack = new byte[2];
        if (ReceiveDataFromDevice(ack, 0) == -1) {
            Log.d(TAG, "Error : return 413");
            return 413;
        }
        // The value is echoed like the other arguments, so it must be exactly two bytes for the
        // echo comparison to match what was written.
        if (!sendAndVerify(value, 2)) {
            Log.d(TAG, "Error : return 414");
            return 414;
        }
        if (ReceiveDataFromDevice(ack, 0) == -1) {
            Log.d(TAG, "Error : return 415");
            return 415;
        }
        return 0;
    }

    // Sends the data and checks that the device echoes it back unchanged.
    private static boolean sendAndVerify(byte[] sdata, int sdata_size) {
        // The echo buffer is sized from the array itself, so the comparison covers every byte
        // sent. sdata_size only selects the log label and whether the comparison runs at all.
        byte[] recvBuf = new byte[sdata.length];

        // A -1 from either the send or the receive counts as failure before any comparison.
        if (SendDataToDevice(sdata, 0) == -1)
            return (false);

        if (ReceiveDataFromDevice(recvBuf, 0) == -1)
            return (false);

        // Sizes 1, 2 and 4 all run the same full-array comparison; any other size skips it and
        // returns true once both transfers succeed.
        switch (sdata_size) {
        case 1:
            if (!Arrays.equals(sdata, recvBuf)) {
                Log.d(TAG, "UNSIGNED_CHAR:send data:"
                        + ByteUtil.bytesToHex(sdata)
                        + " is not same with recieved data:"
                        + ByteUtil.bytesToHex(recvBuf));
                return (false);
            }
            break;
        case 2:
            if (!Arrays.equals(sdata, recvBuf)) {
                Log.d(TAG, "UNSIGNED_SHORT: send data:"
                        + ByteUtil.bytesToHex(sdata)
                        + " is not same with recieved data:"
                        + ByteUtil.bytesToHex(recvBuf));
                return (false);
            }
            break;
        case 4:
            if (!Arrays.equals(sdata, recvBuf)) {
                Log.d(TAG, "UNSIGNED_INT: send data:"
                        + ByteUtil.bytesToHex(sdata)
                        + " is not same with recieved data:"
                        + ByteUtil.bytesToHex(recvBuf));
                return (false);
            }
            break;
        default:
            break;
        }
        return (true);
    }

    /**
     * Word-sized counterpart of writeRegister. It sends the write opcode, the address and a count,
     * reads a status word, sends data with a 4-byte echo check, then reads a final status word. It
     * returns false at the first failure.
     */
    private static boolean writeMemory(byte[] addr, byte[] data,
            int data_length) {
        byte[] counter = {};
        byte[] ack = new byte[2];

        if (!sendAndVerify(CMD_WRITE32, 1)) {
            Log.d(TAG, "Error : return 424");
            return (false);
        }
        if (!sendAndVerify(addr, 4)) {
            Log.d(TAG, "Error : return 425");
            return (false);
        }
        if (!sendAndVerify(counter, 4)) {
            Log.d(TAG, "Error : return 426");
            return (false);
        }
        if (ReceiveDataFromDevice(ack, 0) == -1) {
            Log.d(TAG, "Error : return 427");
            return (false);
        }
        if (!sendAndVerify(data, 4)) {
            Log.d(TAG, "Error : return 428");
            return (false);
        }
        if (ReceiveDataFromDevice(ack, 0) == -1)
            return (false);

        return (true);
    }

    /**
     * Reads wordCount 32-bit words. A status word comes before the data and another comes after
     * it, and both land in scratchBuffer and are discarded.
     */
    private static boolean readMemory(byte[] address,
            byte[] buffer, int wordCount) {
        if (!sendAndVerify(CMD_READ32, 1)) {
            Log.d(TAG, "Error : return 446");
            return false;
        }
        if (!sendAndVerify(address, 4)) {
            Log.d(TAG, "Error : return 447");
            return false;
        }

        byte[] length = {};

        if (!sendAndVerify(length, 4)) {
            Log.d(TAG, "Error : return 448");
            return false;
        }

        // This first status word has to be consumed before the data, or it would be read as the
        // first two data bytes.
        if (ReceiveDataFromDevice(scratchBuffer, 0) == -1) {
            Log.d(TAG, "Error : return 449");
            return false;
        }

        // Four bytes per word: wordCount 1 reads 4 bytes, and wordCount 3 reads 12.
        byte[] tmp = new byte[4 * wordCount];
        if (ReceiveDataFromDevice(tmp, 0) == -1) {
            Log.d(TAG, "Error : return 450");
            return false;
        }
        // hand the words read back to the caller
        System.arraycopy(tmp, 0, buffer, 0,
                Math.min(tmp.length, buffer.length));

        // The trailing status word is drained so the next command starts on a clean stream.
        if (ReceiveDataFromDevice(scratchBuffer, 0) == -1) {
            Log.d(TAG, "Error : return 451");
            return false;
        }
        return true;

    }

    /**
     * Runs two read-modify-write passes on 16-bit registers, forcing one bit in each. It returns
     * 1–4 to tell which read or write failed; the underlying 438–441 or 410–415 code is not passed
     * up.
     */
    static int disableChargeControl() {
        Log.d(TAG, "bootrom_disable_charge_control(): "
                + "Disable charge control Start");
        byte[] recvBuffer = new byte[2];
        int return_value = 0;
        if (0 != (return_value = readRegister16(EMPTY_ADDR, recvBuffer))) {
            return 1;
        }
        // The AND clears bit 14 and the OR sets it, so the net effect is to force bit 14 on and
        // keep every other bit: a read of 0x0003 writes back 0x4003.
        short recved_data = (short) (ByteUtil.bytesToShort(recvBuffer) & 0xBFFF | 0x4000);
        return_value = writeRegister(EMPTY_ADDR, ByteUtil.shortToBytes(recved_data));
        if (0 != return_value) {
            return 2;
        }

        if (0 != (return_value = readRegister16(CHARGE_CTRL_ADDR, recvBuffer))) {
            return 3;
        }
        // The same pattern for bit 4: a read of 0x0003 writes 0x0013, and a read of 0x0010 writes
        // 0x0010 unchanged.
        recved_data = (short) (ByteUtil.bytesToShort(recvBuffer) & 0xFFEF | 0x0010);
        return_value = writeRegister(CHARGE_CTRL_ADDR, ByteUtil.shortToBytes(recved_data));
        if (0 != return_value) {
            return 4;
        }

        Log.d(TAG, "bootrom_disable_charge_control(): "
                + "Disable charge control End");
        return 0;
    }

    static int setLongPressPwrKey() {
        // The two values differ only in bit 4 (0x0041 and 0x0051); the write sequence below
        // toggles that bit on, off and on again.
        byte[] pwrkTrue = { 0x00, 0x41 };
        byte[] pwrkFalse = { 0x00, 0x51 };
        byte[] recvBuffer = new byte[4];
        int ret = 0;
        Log.d(TAG, "bootrom_SetLongPressPWKEY(): Long Press PWKEY Start\n");

        // Reads one 32-bit word and tests bits 28–29 of it to choose whether the register writes
        // happen.
        if (!readMemory(new byte[] {}, recvBuffer, 1)) {
            Log.d(TAG, "Error : return " + 1);
            return 1;
        } else {
            Log.d(TAG, "bootrom_SetLongPressPWKEY(): EFUSE = "
                    + ByteUtil.bytesToHex(recvBuffer));
            int efuse_setting = ByteUtil.bytesToInt(recvBuffer);
            Log.d(TAG, "bootrom_SetLongPressPWKEY(): efuse_setting = "
                    + efuse_setting);
            // Only the patterns 01 and 10 in bits 28–29 take this branch. For example, 0x12345678
            // & 0x30000000 is 0x10000000, so it qualifies, while 00 or 11 in those bits skips all
            // three writes and still returns 0.
            if (((efuse_setting & 0x30000000) == 0x10000000)
                    || ((efuse_setting & 0x30000000) == 0x20000000)) {
                Log.d(TAG, "bootrom_SetLongPressPWKEY(): "
                        + "It's MT2501 and MT2502 chip\n");
                byte[] pwrkAddr = new byte[] { (byte) 0xa0, 0x70, 0x0f, 0x00 };
                // Order matters: the same register receives true, false, true, and a failure at
                // any write stops the sequence, returning 2, 3 or 4.
                if (0 != (ret = writeRegister(pwrkAddr, pwrkTrue))) {
                    Log.d(TAG, "Error : return " + 2);
                    return 2;
                }
                if (0 != (ret = writeRegister(pwrkAddr, pwrkFalse))) {
                    Log.d(TAG, "Error : return " + 3);
                    return 3;
                }
                if (0 != (ret = writeRegister(pwrkAddr, pwrkTrue))) {
                    Log.d(TAG, "Error : return " + 4);
                    return 4;
                }
            } else {
                Log.d(TAG, "bootrom_SetLongPressPWKEY(): "
                        + "No need to setup long press PWKEY to shutdown"
                        + " target, because it's MT6261 chip\n");
            }
        }

        Log.d(TAG, "bootrom_SetLongPressPWKEY(): Long Press PWKEY End\n");
        return 0;
    }

    static int readPlatformCode() {
        byte[] readBuffer = new byte[2];
        // On failure, readRegister16's 438–441 code is returned and platformCode keeps its
        // previous value.
        int retval = readRegister16(PLATFORM_CODE_ADDR, readBuffer);
        if (retval != 0) {
            return retval;
        }
        platformCode = ByteUtil.bytesToShort(readBuffer);
        Log.d(TAG, "bootrom_read_platform_code: " + platformCode);
        return retval;
    }

    /**
     * Reads one 16-bit register: the opcode, the address and a count of one are each echo-checked,
     * then the reply is received into the caller's buffer.
     */
    private static int readRegister16(byte[] address,
            byte[] buffer) {
        if (!sendAndVerify(CMD_READ16, 1)) {
            Log.d(TAG, "error: return 438 ");
            return 438;
        }
        if (!sendAndVerify(address, 4)) {
            Log.d(TAG, "error: return 439 ");
            return 439;
        }
        byte[] counter = { 0x00, 0x00, 0x00, 0x01 };
        if (!sendAndVerify(counter, 4)) {
            Log.d(TAG, "error: return 440 ");
            return 440;
        }
        // The caller's buffer sets how many bytes are read; every caller here passes a 2-byte
        // buffer.
        if (ReceiveDataFromDevice(buffer, 0) == -1) {
            Log.d(TAG, "error: return 441 ");
            return 441;
        }
        return 0;
    }

    // Each RTC access waits until the busy bit (bit 6) of the status register clears.
    static int waitForPowerKey() {
        // The same 2-byte zeroValue is written to the lock and the two power registers when the
        // keys do not match.
        byte[] recvBuffer = new byte[2];
        byte[] zeroValue = new byte[2];
        byte[] word_key1_buf = new byte[2];
        byte[] word_key2_buf = new byte[2];
        int key1_value = 0;
        int i = 0;
        boolean powerkey_matched = false;
        boolean ready = false;
        short int_data = 0;
        long start_cycle = 0;
        start_cycle = System.currentTimeMillis();
        // This is a do-while, so the status register is read at least once, and each later poll
        // loop below works the same way. A failed read returns at once rather than retrying;
        // otherwise the loop gives up after 10 seconds of seeing bit 6 set.
        do {
            if (0 != readRegister16(RTC_STATUS_ADDR, recvBuffer)) {
                Log.d(TAG, "error: return 492 ");
                return 492;
            }
            int_data = ByteUtil.bytesToShort(recvBuffer);
            if ((int_data & 1 << 6) == 0) {
                Log.d(TAG, "int_data 1=" + int_data);
                ready = true;
                break;
            }
        } while ((System.currentTimeMillis() - start_cycle) < (10 * 1000));
        if (!ready) {
            Log.d(TAG, "[ERROR]RTC polling timeout [492]");
            return 492;
        }
        // Both key registers are read only after the busy bit has cleared.
        if (0 != readRegister16(RTC_KEY1_ADDR, word_key1_buf)) {
            Log.d(TAG, "error: return 493 ");
            return 493;
        }
        if (0 != readRegister16(RTC_KEY2_ADDR, word_key2_buf)) {
            Log.d(TAG, "error: return 494 ");
            return 494;
        }
        key1_value = ByteUtil.bytesToInt(word_key1_buf);
        short key2_value = ByteUtil.bytesToShort(word_key2_buf);
        Log.d(TAG, "key1_value :" + key1_value);
        Log.d(TAG, "key2_value :" + key2_value);

        // Both keys must match. Anything else, such as one correct key, runs the full
        // reset-and-rewrite path below.
        if ((key1_value == 0xA357)
                && (key2_value == 0x67D2)) {
            powerkey_matched = true;
        } else {
            powerkey_matched = false;
        }

        Log.d(TAG, "powerkey_matched :" + (powerkey_matched ? 1 : 0));

        byte[] writeTrigger = { 0x00, 0x01 };

        // Zeroes the lock and both power registers, then writes 0x0001 to RTC_WRITE_ADDR. That
        // trigger write follows every group of RTC writes in this method, and each trigger is
        // followed by a wait on the busy bit.
        if (!powerkey_matched) {
            if (0 != writeRegister(RTC_LOCK_ADDR, zeroValue)) {
                Log.d(TAG, "error: return 495 ");
                return 495;
            }
            if (0 != writeRegister(RTC_PWR_ADDR, zeroValue)) {
                Log.d(TAG, "error: return 496 ");
                return 496;
            }
            if (0 != writeRegister(RTC_PWR_CTRL_ADDR, zeroValue)) {
                Log.d(TAG, "error: return 497 ");
                return 497;
            }
            if (0 != writeRegister(RTC_WRITE_ADDR, writeTrigger)) {
                Log.d(TAG, "error: return 498 ");
                return 498;
            }
        }

        if (!powerkey_matched) {
            ready = false;
            start_cycle = System.currentTimeMillis();
            do {
                if (0 != readRegister16(RTC_STATUS_ADDR, recvBuffer)) {
                    Log.d(TAG, "error: return 499 ");
                    return 499;
                }
                int_data = ByteUtil.bytesToShort(recvBuffer);

                if ((int_data & 1 << 6) == 0) {
                    Log.d(TAG, "int_data2 =" + int_data);
                    ready = true;
                    break;
                }
            } while ((System.currentTimeMillis() - start_cycle) < (10 * 1000));
            if (!ready) {
                Log.d(TAG, "[ERROR]RTC polling timeout [499]!!");
                return 499;
            }
        }

        if (!powerkey_matched) {
            // The byte pairs a3 57 and 67 d2 are the big-endian forms of the two values tested by
            // the match check above.
            byte[] key1Pattern = { (byte) 0xa3, 0x57 };
            byte[] key2Pattern = { 0x67, (byte) 0xd2 };
            if (0 != writeRegister(RTC_KEY1_ADDR, key1Pattern)) {
                Log.d(TAG, "error: return 450 ");
                return 450;
            }
            if (0 != writeRegister(RTC_KEY2_ADDR, key2Pattern)) {
                Log.d(TAG, "error: return 451 ");
                return 451;
            }
            if (0 != writeRegister(RTC_WRITE_ADDR, writeTrigger)) {
                Log.d(TAG, "error: return 452 ");
                return 452;
            }
        }

        if (!powerkey_matched) {
            ready = false;
            start_cycle = System.currentTimeMillis();
            do {
                if (0 != readRegister16(RTC_STATUS_ADDR, recvBuffer)) {
                    Log.d(TAG, "error: return 503 ");
                    return 503;
                }
                int_data = ByteUtil.bytesToShort(recvBuffer);

                if ((int_data & 1 << 6) == 0) {
                    Log.d(TAG, "int_data3 =" + int_data);
                    ready = true;
                    break;
                }
            } while ((System.currentTimeMillis() - start_cycle) < (10 * 1000));
            if (!ready) {
                Log.d(TAG, "[ERROR]RTC polling timeout [503]!!\n");
                return 503;
            }
        }

        Log.d(TAG, "586a run to here!!\n");
        // This and the following steps run whether or not the keys matched: two mode values go to
        // the same register in a fixed order, and each is followed by a trigger and a busy wait.
        byte[] firstModeValue = { 0x58, 0x6a };
        if (0 != writeRegister(RTC_MODE_ADDR, firstModeValue)) {
            Log.d(TAG, "error: return 504 ");
            return 504;
        }
        if (0 != writeRegister(RTC_WRITE_ADDR, writeTrigger)) {
            Log.d(TAG, "error: return 505 ");
            return 505;
        }
        ready = false;
        start_cycle = System.currentTimeMillis();
        do {
            if (0 != readRegister16(RTC_STATUS_ADDR, recvBuffer)) {
                Log.d(TAG, "error: return 506 ");
                return 506;
            }
            int_data = ByteUtil.bytesToShort(recvBuffer);
            if ((int_data & 1 << 6) == 0) {
                Log.d(TAG, "int_data4=" + int_data);
                ready = true;
                break;
            }
        } while ((System.currentTimeMillis() - start_cycle) < (10 * 1000));
        if (!ready) {
            Log.d(TAG, "[ERROR]RTC polling timeout [506]!!\n");
            return 506;
        }

        byte[] secondModeValue = { (byte) 0x91, 0x36 };
        if (0 != writeRegister(RTC_MODE_ADDR, secondModeValue)) {
            Log.d(TAG, "error: return 507 ");
            return 507;
        }
        if (0 != writeRegister(RTC_WRITE_ADDR, writeTrigger)) {
            Log.d(TAG, "error: return 508 ");
            return 508;
        }
        ready = false;
        start_cycle = System.currentTimeMillis();
        do {
            if (0 != readRegister16(RTC_STATUS_ADDR, recvBuffer)) {
                Log.d(TAG, "error: return 509 ");
                return 509;
            }
            int_data = ByteUtil.bytesToShort(recvBuffer);
            if ((int_data & 1 << 6) == 0) {
                Log.d(TAG, "int_data5=" + int_data);
                ready = true;
                break;
            }

        } while ((System.currentTimeMillis() - start_cycle) < (10 * 1000));
        if (!ready) {
            Log.d(TAG, "[ERROR]RTC polling timeout [509]!!\n");
            return 509;
        }

        // The last write goes to the status register that the polling loops read, followed by one
        // more trigger and wait. Only after that wait does the method return 0.
        byte[] statusValue = { 0x43, 0x0e };
        if (0 != writeRegister(RTC_STATUS_ADDR, statusValue)) {
            Log.d(TAG, "error: return 510 ");
            return 510;
        }
        if (0 != writeRegister(RTC_WRITE_ADDR, writeTrigger)) {
            Log.d(TAG, "error: return 511 ");
            return 511;
        }

        ready = false;
        start_cycle = System.currentTimeMillis();
        do {
            if (0 != readRegister16(RTC_STATUS_ADDR, recvBuffer)) {
                Log.d(TAG, "error: return 512 ");
                return 512;
            }
            int_data = ByteUtil.bytesToShort(recvBuffer);
            if ((int_data & 1 << 6) == 0) {
                Log.d(TAG, "int_data6=" + int_data);
                ready = true;
                break;
            }

        } while ((System.currentTimeMillis() - start_cycle) < (10 * 1000));
        if (!ready) {
            Log.d(TAG, "[ERROR]RTC polling timeout  [512]!!\n");
            return 512;
        }
        return 0;
    }

    /**
     * Sets the low two bits of a remap register through a 32-bit read-modify-write. It returns 1
     * if a read fails and 2 if a write fails, and the branch taken depends on bootMode first and
     * subChipCode second.
     */
    static int setRemap(int bootMode, int subChipCode) {
        byte[] recvBuffer = new byte[4];

        int ret = 0;
        byte[] REMAP_6280_MOD2_CLR = new byte[] { (byte) 0x80, 0x00, 0x00,
                0x20 };

        if (bootMode == 1) {
            if (!readMemory(REMAP_SETTING_ADDR, recvBuffer, 1)) {
                Log.d(TAG, "bootrom_SetRemap: return " + 1);
                return 1;
            }
            Log.d(TAG, "bootrom_SetRemap read setting!"
                    + ByteUtil.bytesToHex(recvBuffer));
            // Clearing bits 0–1 and then OR-ing 2 leaves the pattern 10 there and keeps the rest:
            // 0x0000000F becomes 0x0000000E, and 0x00000001 becomes 0x00000002.
            byte[] writeData = ByteUtil.longToBytes4((ByteUtil
                    .bytesToInt(recvBuffer) & 0xFFFFFFFC) | 0x00000002);
            Log.d(TAG, "bootrom_SetRemap write setting!"
                    + ByteUtil.bytesToHex(writeData));
            if (!writeMemory(REMAP_SETTING_ADDR, writeData, 1)) {
                Log.d(TAG, "bootrom_SetRemap: return " + 2);
                return 2;
            }
        } else {
            // Here the low bits become 11, for example 0x00000004 becomes 0x00000007. The 0x6280
            // case also clears two bits in a second register.
            if (subChipCode == 0x6280) {
                if (!readMemory(REMAP_6280_ADDR, recvBuffer, 1)) {
                    Log.d(TAG, "bootrom_SetRemap 0x6280: return " + 1);
                    return 1;
                }
                byte[] writeData = ByteUtil.longToBytes4((ByteUtil
                        .bytesToInt(recvBuffer) & 0xFFFFFFFC) | 0x00000003);
                if (!writeMemory(REMAP_6280_ADDR, writeData, 1)) {
                    Log.d(TAG, "bootrom_SetRemap 0x6280: return " + 2);
                    return 2;
                }
                // writeData is reused as the read target for the second register, so its earlier
                // contents are overwritten before use.
                if (!readMemory(REMAP_6280_MOD2_CLR, writeData, 1)) {
                    Log.d(TAG, "bootrom_SetRemap 0x6280: return " + 1);
                    return 1;
                }
                // The mask clears bits 24–25 and keeps the rest: 0x03000001 becomes 0x00000001.
                byte[] sendBuffer = ByteUtil.longToBytes4(ByteUtil
                        .bytesToInt(writeData) & 0xFCFFFFFF);
                if (!writeMemory(REMAP_6280_MOD2_CLR, sendBuffer, 1)) {
                    Log.d(TAG, "bootrom_SetRemap 0x6280: return " + 2);
                    return 2;
                }
            } else {
                if (!readMemory(REMAP_SETTING_ADDR, recvBuffer, 1)) {
                    Log.d(TAG, "bootrom_SetRemap !0x6280: return " + 1);
                    return 1;
                }
                byte[] writeData = ByteUtil.longToBytes4((ByteUtil
                        .bytesToInt(recvBuffer) & 0xFFFFFFFC) | 0x00000003);
                if (!writeMemory(REMAP_SETTING_ADDR, writeData, 1)) {
                    Log.d(TAG, "bootrom_SetRemap !0x6280: return " + 2);
                    return 2;
                }
            }
        }
        // ret is never reassigned, so reaching here always returns 0.
        return ret;
    }

    /**
     * Uploads the agent image. It announces the load address, the length and a signature length,
     * then streams the bytes in chunks of up to 1024 bytes while keeping a running XOR checksum.
     * It then compares that checksum with the one the device returns. Codes 543–552 mark the
     * failing step.
     */
    static int sendDownloadAgent(PartitionEntry da_bin_content) {
        Log.d(TAG, "bootrom_send_download_agent=============== !");
        byte[] send_data = new byte[1024];
        int send_length = 1024;
        long offset = 0;
        int length = 0;
        int pc_checksum = 0;
        byte[] expect_data = new byte[2];
        byte[] recvBuf = new byte[2];

        if (da_bin_content == null) {
            Log.d(TAG, "return 543 !");
            return 543;
        }
        if (!sendAndVerify(CMD_SEND_DA, 1)) {
            Log.d(TAG, "return 544 !");
            return 544;
        }
        if (!sendAndVerify(
                ByteUtil.longToBytes4(da_bin_content.offset),
                4)) {
            Log.d(TAG, "return 545 !");
            return 545;
        }
        if (!sendAndVerify(
                ByteUtil.longToBytes4(da_bin_content.len + 0),
                4)) {
            Log.d(TAG, "return 546 !");
            return 546;
        }
        // 0x00000100, that is 256, sent big-endian and echo-checked like the other arguments.
        byte[] sig_len = { 0x00, 0x00, 0x01, 0x00 };
        if (!sendAndVerify(sig_len, 4)) {
            Log.d(TAG, "return 547 !");
            return 547;
        }
        if (ReceiveDataFromDevice(recvBuf, 0) == -1) {
            Log.d(TAG, "return 548 !");
            return 548;
        }
        offset = 0;
        length = (int) da_bin_content.len;
        // send_length only ever shrinks, on the last chunk: a 2500-byte image goes out as 1024,
        // 1024 and 452 bytes.
        while (offset < length) {
            if (send_length > length - offset) {
                send_length = (int) (length - offset);
            }
            // checksum is the XOR of all big-endian 16-bit words sent
            for (int i = 0; i < send_length; i += 2) {
                // The copy advances two bytes at a time, reading buf at positions taken from the
                // running offset.
                send_data[i + 0] = da_bin_content.buf[(int) (offset + i + 0)];
                send_data[i + 1] = da_bin_content.buf[(int) (offset + i + 1)];
                pc_checksum ^= (((send_data[i + 0] << 8) & 0xff00) | (send_data[i + 1] & 0xff));
            }
            // Only the first send_length bytes of the 1024-byte buffer are sent, so stale bytes
            // from the previous chunk are not sent on a short final chunk.
            if (SendDataToDevice(send_data, send_length, 0) == -1) {
                Log.d(TAG, "return 549 !");
                return 549;
            }
            offset += send_length;
        }

        if (ReceiveDataFromDevice(expect_data, 0) == -1) {
            Log.d(TAG, "return 550 !");
            return 550;
        }
        int bromChecksum = ByteUtil.bytesToInt(expect_data);
        // The checksum's bytes are swapped before the compare: 0x1234 becomes 0x3412. Because the
        // value is built only from 16-bit words it never exceeds 0xffff, so the shift right leaves
        // just the high byte.
        pc_checksum = ((pc_checksum >> 8) | ((pc_checksum << 8) & 0xff00));
        if (pc_checksum != bromChecksum) {
            Log.d(TAG,
                    "[ERROR] : DA checksum mis-match, pc_checksun(0x%04x)"
                            + pc_checksum + "!= brom_checksum(0x%04x)\n"
                            + bromChecksum);
            Log.d(TAG, "return 551 !");
            return 551;
        }

        // The final status word is still read after a good checksum; a -1 there returns 552 even
        // though the upload matched.
        if (ReceiveDataFromDevice(recvBuf, 0) == -1) {
            Log.d(TAG, "return 552 !");
            return 552;
        }

        return 0;
    }

    /**
     * Sends the jump opcode and the agent's load address, then reads one status word into
     * scratchBuffer. It returns 566–568 for the failing step and 0 once the status arrives.
     */
    static int jumpToDownloadAgent(PartitionEntry da_bin_content) {
        Log.d(TAG, "bootrom_jump_to_download_agent");
        if (false == sendAndVerify(CMD_JUMP_DA, 1)) {
            Log.d(TAG, "return 566");
            return 566;
        }
        if (false == sendAndVerify(
                ByteUtil.longToBytes4(da_bin_content.offset),
                4)) {
            Log.d(TAG, "return 567");
            return 567;
        }
        if (ReceiveDataFromDevice(scratchBuffer, 0) == -1) {
            Log.d(TAG, "return 568");
            return 568;
        }
        return 0;
    }

    static int prepareDownloadAgent(PartitionEntry da_bin_content,
            CfgSettings cfg_setting, boolean ForceDARamLoadMode) {
        return 0;
    }

    /**
     * Reads one 32-bit word and sets chipCode from bits 28–29. A failed read returns 1 and leaves
     * chipCode unchanged, and retval stays 0 on every other path.
     */
    static int identifyChip() {
        byte[] recvBuffer = new byte[4];
        int retval = 0;
        Log.d(TAG, "bootrom_SetLongPressPWKEY(): Long Press PWKEY Start\n");

        if (!readMemory(new byte[] {}, recvBuffer, 1)) {
            Log.d(TAG, "Error : return " + 1);
            return 1;
        } else {
            int efuse_setting = ByteUtil.bytesToInt(recvBuffer);
            Log.d(TAG, "bootrom_identify_2501_2502(): EFUSE = "
                    + ByteUtil.bytesToHex(recvBuffer));
            // 01 in bits 28–29 gives 0x2501 and 10 gives 0x2502; 00 and 11 both fall through to
            // 0x6261. For example, 0x20000000 gives 0x2502.
            if ((efuse_setting & 0x30000000) == 0x10000000) {
                Log.d(TAG, "bootrom_identify_2501_2502(): It's MT2501 chip");
                chipCode = 0x2501;
            } else if ((efuse_setting & 0x30000000) == 0x20000000) {
                Log.d(TAG, "bootrom_identify_2501_2502(): It's MT2502 chip");
                chipCode = 0x2502;
            } else {
                Log.d(TAG, "bootrom_identify_2501_2502(): It's MT6261 chip");
                chipCode = 0x6261;
            }
        }
        return retval;
    }

    /**
     * Returns chipCode as last set, for example by identifyChip, so its result depends on which
     * calls ran before it.
     */
    static short getChipCode() {
        return chipCode;
    }

}
