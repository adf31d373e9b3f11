/*
 * Builds the part of a command frame that comes after the length, using one lazily created shared
 * instance. encodeCommand writes the command type as four big-endian bytes, then the header's
 * bytes in the platform default charset.
 */
package com.mediatek.wearable;

import java.nio.ByteBuffer;

/**
 * Encodes the commands sent over the link to the watch (written in Java; no native library ships).
 *
 * A frame on the link, in either direction, is: a 4-byte big-endian length counting every byte
 * after it, a 4-byte big-endian command type, then the message (its text header, then its data).
 * encodeCommand gives the command type and the header; CommandSender puts the length in front.
 */
public class LoadJniFunction {
    private static LoadJniFunction instance;

    public static synchronized LoadJniFunction getInstance() {
        if (instance == null) {
            instance = new LoadJniFunction();
        }
        return instance;
    }

    public byte[] encodeCommand(int cmdType, String header) {
        byte[] text = header.getBytes();
        // ByteBuffer writes big-endian by default, so type 7 with header "1 0 " gives eight bytes:
        // 00 00 00 07, then the four header bytes.
        return ByteBuffer.allocate(4 + text.length).putInt(cmdType).put(text).array();
    }
}
