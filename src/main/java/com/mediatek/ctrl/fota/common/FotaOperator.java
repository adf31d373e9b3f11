/*
 * Runs the phone side of a watch firmware update as a process-wide singleton. Each public call
 * builds a request and passes it to FotaController; replies come back through the controller's
 * data callback, are parsed by handleReply and go out to every registered IFotaOperatorCallback.
 * The busy flag ties these together: request sets it under the object's lock, and a reply or any
 * connection state change clears it, so the next request succeeds only after one of those. A type
 * request also arms a timeout on the looper thread's handler, which a type reply cancels.
 */
package com.mediatek.ctrl.fota.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's entry to a firmware update of the watch over the link. One request is in progress at a
 * time: while busy, a request is not sent and its call returns false.
 *
 * Requests and replies are FotaPacket strings, "header payload action " and, for file data,
 * "dataType dataLength " after the action:
 * - "fota_type 0 0 ", "fota_version 0 0 ", "fota_customer 0 0 ": requests for the FOTA type, the
 *   version, the customer info. The watch answers with the same header, the value as payload and
 *   action 1: "fota_type 3 1 "; the version's payload is the FotaVersion fields in their declared
 *   order separated by ';', the last 1 for a feature phone in low power, else 0.
 * - "fota_data total 0 1 length " and then length bytes: one packet of a firmware file of total
 *   bytes, sent in order.
 * - "fota_status status 4 ": the watch's notice once it holds the whole file.
 * A type request that gets no answer within LooperThread.TIMEOUT_MS gives type 5.
 */
public class FotaOperator {
    private static final String TAG = "[FOTA_UPDATE][FotaOperator]";
    static final String TYPE = "fota_type";
    static final String VERSION = "fota_version";
    static final String CUSTOMER = "fota_customer";
    static final String DATA = "fota_data";
    static final String STATUS = "fota_status";
    static final int MSG_FOTA_TYPE_UNABLE_TO_GET = 100;
    private static FotaOperator instance;
    /**
     * Copy-on-write, so the controller's callbacks can iterate while the app registers or
     * unregisters from another thread.
     */
    final List<IFotaOperatorCallback> callbacks = new CopyOnWriteArrayList<IFotaOperatorCallback>();
    /**
     * Volatile because the controller's callback threads clear it outside the request lock.
     */
    volatile boolean busy;
    private final LooperThread looperThread = new LooperThread(this);
    private final FotaController controller = new FotaController(new FotaDataCallback() {
        @Override
        public void onDataReceived(byte[] data) {
            // Decoded with the platform's default charset.
            handleReply(new String(data));
        }

        @Override
        public void onProgress(float progress) {
            for (IFotaOperatorCallback callback : callbacks) {
                // Example: 0.4096 becomes 40 and 1.0 becomes 100; the cast truncates rather than
                // rounds.
                callback.onProgress((int) (progress * 100));
            }
        }

        @Override
        public void onConnectionStateChange(int state) {
            // a change of state leaves no request in flight
            busy = false;
            for (IFotaOperatorCallback callback : callbacks) {
                callback.onConnectionStateChange(state);
            }
        }
    });

    private FotaOperator() {
        looperThread.start();
        // Polls every 10 ms, at most RETRY_LIMIT times, for the looper thread to publish its
        // handler, because a type request posts its timeout there; an interrupt ends the wait
        // early and the constructor returns either way.
        for (int i = 0; looperThread.mHandler == null && i < LooperThread.RETRY_LIMIT; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * The link is WearableManager's; the operator needs no context of its own.
     */
    public static synchronized FotaOperator getInstance(Context context) {
        // The context is ignored; the first call builds the operator and every later call returns
        // it.
        if (instance == null) {
            instance = new FotaOperator();
        }
        return instance;
    }

    public void registerFotaCallback(IFotaOperatorCallback callback) {
        // A duplicate registration is ignored, so each callback hears each event once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterFotaCallback(IFotaOperatorCallback callback) {
        callbacks.remove(callback);
    }

    /** Asks the watch for its FOTA type; the answer goes to onFotaTypeReceived. */
    public boolean sendFotaTypeCheckCommand() {
        return request(TYPE, null);
    }

    /** Asks the watch for its FOTA version; the answer goes to onFotaVersionReceived. */
    public boolean sendFotaVersionGetCommand() {
        return request(VERSION, null);
    }

    /** Asks the watch for its customer info; the answer goes to onCustomerInfoReceived. */
    public boolean sendFotaCustomerInfoGetCommand() {
        return request(CUSTOMER, null);
    }

    /**
     * Sends the firmware file to the watch on a thread of its own; progress goes to onProgress, the
     * watch's final status to onStatusReceived.
     */
    public boolean sendFotaFirmwareData(String path) {
        final byte[] firmware;
        try {
            // Reads the whole file into memory; a read failure returns false before the busy flag
            // is touched.
            firmware = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.w(TAG, "can't read " + path, e);
            return false;
        }
        return request(DATA, firmware);
    }

    private synchronized boolean request(String header, final byte[] file) {
        if (busy) {
            Log.d(TAG, "[request] busy, " + header + " not sent");
            return false;
        }
        busy = true;
        // A file request returns at once while the chunks go out on a new thread; busy stays set
        // until the watch's status reply or a connection change clears it.
        if (file != null) {
            new Thread("FotaData") {
                @Override
                public void run() {
                    controller.sendFile(file);
                }
            }.start();
            return true;
        }
        FotaPacket packet = new FotaPacket();
        packet.setHeader(header);
        packet.setPayload("0");
        packet.setAction(FotaPacket.ACTION_REQUEST);
        if (TYPE.equals(header)) {
            // armed before the request goes out, so that a prompt answer always cancels it
            looperThread.mHandler.sendEmptyMessageDelayed(MSG_FOTA_TYPE_UNABLE_TO_GET, LooperThread.TIMEOUT_MS);
        }
        controller.sendPacket(packet, null);
        return true;
    }

    private void handleReply(String reply) {
        int headerEnd = reply.indexOf(' ');
        // Finds the space before the action by searching back from the character before the
        // trailing space. Example: "fota_type 3 1 " gives headerEnd 9 and actionStart 11, so the
        // payload is "3".
        int actionStart = reply.lastIndexOf(' ', reply.length() - 2);
        // A reply with a single field, such as "fota_type ", finds no earlier space and fails this
        // check; it is logged and dropped, and busy stays set.
        if (headerEnd < 0 || actionStart <= headerEnd) {
            Log.w(TAG, "[handleReply] malformed: " + reply);
            return;
        }
        String header = reply.substring(0, headerEnd);
        String payload = reply.substring(headerEnd + 1, actionStart);
        if (TYPE.equals(header)) {
            // Cancels the pending timeout so that a type reply doesn't also produce type 5.
            looperThread.mHandler.removeMessages(MSG_FOTA_TYPE_UNABLE_TO_GET);
        }
        // Cleared before the callbacks run, so a callback may send the next request straight away.
        busy = false;
        for (IFotaOperatorCallback callback : callbacks) {
            // A header outside these four still clears busy but reaches no callback; a non-numeric
            // type or status payload throws NumberFormatException.
            if (TYPE.equals(header)) {
                callback.onFotaTypeReceived(Integer.parseInt(payload));
            } else if (VERSION.equals(header)) {
                callback.onFotaVersionReceived(parseVersion(payload));
            } else if (CUSTOMER.equals(header)) {
                callback.onCustomerInfoReceived(payload);
            } else if (STATUS.equals(header)) {
                callback.onStatusReceived(Integer.parseInt(payload));
            }
        }
    }

    private static FotaVersion parseVersion(String payload) {
        // The limit -1 keeps trailing empty fields, so "a;b;c;d;e;f;g;h;i;" still gives ten
        // entries, the last one empty; fewer than ten fields throws
        // ArrayIndexOutOfBoundsException.
        String[] fields = payload.split(";", -1);
        FotaVersion version = new FotaVersion();
        version.mModuleString = fields[0];
        version.mVersionString = fields[1];
        version.mReleaseDateString = fields[2];
        version.mBrandString = fields[3];
        version.mPlatformString = fields[4];
        version.mDownloadKeyString = fields[5];
        version.mDeviceIdString = fields[6];
        version.mPinCodeString = fields[7];
        version.mDomainString = fields[8];
        // Any value but "1", an empty one included, means not in low power.
        version.mIsFeaturePhoneLowPower = "1".equals(fields[9]);
        return version;
    }
}
