/*
 * Sends FotaOperator's requests and firmware chunks on command type 11, and forwards every
 * incoming message, progress step and link state change to the single callback given at
 * construction.
 */
package com.mediatek.ctrl.fota.common;

import com.mediatek.wearable.Controller;

/**
 * Carries FotaOperator's packets over the link on command type 11, and hands what the watch sends,
 * the transfer's progress and the link's state to the data callback.
 */
class FotaController extends Controller {
    private static final int CHUNK_SIZE = 4096;
    private final FotaDataCallback callback;

    FotaController(FotaDataCallback callback) {
        super("FotaController", 11);
        this.callback = callback;
    }

    void sendPacket(FotaPacket packet, byte[] data) {
        send(packet.toString(), data, false, false, 0);
    }

    /**
     * Sends the file in packets of at most CHUNK_SIZE bytes, reporting the share sent after each.
     */
    void sendFile(byte[] file) {
        // Example: 10000 bytes go as 4096, 4096 and 1808 bytes, each packet carrying 10000 as
        // payload, with progress 0.4096, 0.8192 and 1.0; an empty file sends nothing and reports
        // no progress.
        for (int offset = 0; offset < file.length; offset += CHUNK_SIZE) {
            byte[] chunk = new byte[Math.min(CHUNK_SIZE, file.length - offset)];
            System.arraycopy(file, offset, chunk, 0, chunk.length);
            FotaPacket packet = new FotaPacket();
            packet.setHeader(FotaOperator.DATA);
            packet.setPayload(String.valueOf(file.length));
            packet.setAction(FotaPacket.ACTION_REQUEST);
            packet.setDataType(FotaPacket.DATA_TYPE_FILE);
            packet.setDataLength(chunk.length);
            sendPacket(packet, chunk);
            callback.onProgress((float) (offset + chunk.length) / file.length);
        }
    }

    @Override
    protected void onReceive(byte[] data) {
        // Raw bytes go up unparsed; FotaOperator decodes the reply.
        callback.onDataReceived(data);
    }

    @Override
    protected void onConnectionStateChange(int state) {
        callback.onConnectionStateChange(state);
    }
}
