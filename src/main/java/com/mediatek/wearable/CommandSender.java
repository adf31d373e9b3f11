/*
 * Sends framed requests over WearableManager's output stream: send fetches the stream, writes a
 * length-prefixed frame and reports success, dropping the request with a log line when there is no
 * stream or the write throws.
 */
package com.mediatek.wearable;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each request to the link as one frame (the layout is in LoadJniFunction).
 */
public class CommandSender {
    private static final String TAG = "[wearable]CommandSender";
    private static CommandSender instance;

    public static synchronized CommandSender getInstance() {
        if (instance == null) {
            instance = new CommandSender();
        }
        return instance;
    }

    /**
     * @return false when the link is down or the write fails.
     */
    public boolean send(PendingRequest request) {
        OutputStream link = WearableManager.getInstance().getOutputStream();
        if (link == null) {
            Log.w(TAG, "[send] no link, dropped " + request.tag);
            return false;
        }
        byte[] frame = request.getData();
        try {
            // Locks on the stream itself so frames from concurrent senders never interleave; the
            // length goes out as a 4-byte big-endian int, so a 300-byte frame starts 00 00 01 2C.
            synchronized (link) {
                // The wrapper is never closed, since closing it would close the shared link
                // stream.
                DataOutputStream out = new DataOutputStream(link);
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "[send] failed " + request.tag, e);
            return false;
        }
    }
}
