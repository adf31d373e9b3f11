/*
 * Gathers one command's bytes. addData appends each chunk in call order, and getData returns a new
 * array holding everything appended so far, so the header must be added before the data.
 */
package com.mediatek.wearable;

import java.io.ByteArrayOutputStream;

/**
 * One command for the watch: the encoded header and the data that follows it, sent as one frame.
 * The link writes each request at once, so the handler and timeout flags change nothing.
 */
public class PendingRequest {
    final String tag;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public PendingRequest(String tag, boolean runInHandler, boolean isTimeout) {
        this.tag = tag;
    }

    public void addData(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    byte[] getData() {
        return data.toByteArray();
    }
}
