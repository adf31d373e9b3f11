/*
 * Pedometer client on SubscribedClient: the singleton subscribes to the data characteristic
 * through the base class, and deliver unpacks each value into steps, distance and calories for the
 * listener.
 */
package com.mediatek.leprofiles.pdms;

import com.mediatek.leprofiles.SubscribedClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Pedometer data client: subscribes to the library's own pedometer service on the watch, service
 * 7a1c0001-2f6b-4c8e-9d3a-5b0e6f1d2c41 with the data characteristic
 * 7a1c0002-2f6b-4c8e-9d3a-5b0e6f1d2c41, whose value is steps, distance in metres and calories,
 * each a little-endian 32-bit number.
 */
public class PDMSClientProxy extends SubscribedClient<PDMSListener> {
    public static final UUID PDMS_SERVICE = UUID.fromString("7a1c0001-2f6b-4c8e-9d3a-5b0e6f1d2c41");
    public static final UUID PDMS_DATA = UUID.fromString("7a1c0002-2f6b-4c8e-9d3a-5b0e6f1d2c41");
    private static PDMSClientProxy instance;

    private PDMSClientProxy() {
        super(PDMS_SERVICE, PDMS_DATA, false);
    }

    public static synchronized PDMSClientProxy getInstance() {
        if (instance == null) {
            instance = new PDMSClientProxy();
        }
        return instance;
    }

    public void registerPDMSListener(PDMSListener listener) {
        register(listener);
    }

    public void unregisterPDMSListener() {
        unregister();
    }

    @Override
    protected void deliver(PDMSListener listener, byte[] value) {
        // Absolute getInt at offsets 0, 4 and 8 reads the fields without moving the buffer
        // position; the value needs at least 12 bytes, or getInt throws IndexOutOfBoundsException.
        // Leading bytes 10 27 00 00 give 10000 steps.
        ByteBuffer data = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        listener.onPdmsDataChange(data.getInt(0), data.getInt(4), data.getInt(8));
    }
}
