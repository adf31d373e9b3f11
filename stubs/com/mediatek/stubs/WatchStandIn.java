/*
 * Runs the watch end of the phone's RFCOMM socket. The constructor takes the shadow socket's
 * streams and starts a thread that reads each frame as a 4-byte big-endian length, which counts
 * the 4-byte type, then the type and the message. It queues each frame in received and answers
 * device-info, rename and FOTA requests through send. fota_data chunks build up in firmware until
 * their total matches the message's second field, and then the CRC-32 of the whole firmware goes
 * back as fota_status. connect builds the watch before the app connects.
 */
package com.mediatek.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.mediatek.wearable.LoadJniFunction;
import com.mediatek.wearable.WearableManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the watch: the far end of the phone's RFCOMM socket under Robolectric (the shadow
 * socket's output sink and input feeder). It reads and records the frames the phone sends, answers
 * a device-info request with the info it was given, applies a rename and answers with its new
 * name, answers FOTA requests (command type 11) with its type, version and customer info, keeps the
 * firmware it is sent and then notifies a status, the CRC-32 of the bytes it got, and can send the
 * phone a frame of any command type. Frames are laid out as LoadJniFunction
 * describes.
 */
public class WatchStandIn {
    public static final String ADDRESS = "00:11:22:33:44:55";

    /** One frame the phone sent. */
    public static class Frame {
        public final int type;
        public final byte[] message;

        Frame(int type, byte[] message) {
            this.type = type;
            this.message = message;
        }

        public String text() {
            return new String(message);
        }
    }

    public final BlockingQueue<Frame> received = new LinkedBlockingQueue<Frame>();
    public volatile String name;
    /** The FOTA type it answers; null keeps it silent. */
    public volatile Integer fotaType = 3;
    /** Its FOTA version fields, in FotaVersion's order, separated by ';'. */
    public volatile String fotaVersion = "MT2502;W1.0.7;2026-11-30;Acme;MT2502;key7;dev42;1234;acme.example;0";
    public volatile String customerInfo = "Acme Watch EU";
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** The device info it answers; null keeps it silent. */
    public volatile String deviceInfo;
    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private volatile boolean closed;

    /**
     * Starts the watch on the socket the phone will open to the device.
     */
    public WatchStandIn(BluetoothDevice device, String deviceInfo, String name) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        this.fromPhone = shadow.getOutputStreamSink();
        this.toPhone = shadow.getInputStreamFeeder();
        this.deviceInfo = deviceInfo;
        this.name = name;
        new Thread("WatchStandIn") {
            @Override
            public void run() {
                readFrames();
            }
        }.start();
    }

    /**
     * Starts a watch at ADDRESS and connects the app's WearableManager to it.
     */
    public static WatchStandIn connect(String deviceInfo, String name) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        WatchStandIn watch = new WatchStandIn(device, deviceInfo, name);
        WearableManager.getInstance().init(app);
        if (!WearableManager.getInstance().connect(device)) {
            throw new IOException("connect failed");
        }
        return watch;
    }

    /** The next frame the phone sent, or null after the timeout. */
    public Frame next(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void send(int type, byte[] message) throws IOException {
        byte[] frame = LoadJniFunction.getInstance().encodeCommand(type, "");
        DataOutputStream out = new DataOutputStream(toPhone);
        out.writeInt(frame.length + message.length);
        out.write(frame);
        out.write(message);
        out.flush();
    }

    public void send(int type, String message) throws IOException {
        send(type, message.getBytes());
    }

    /** Closes the link from the watch's side. */
    public void close() throws IOException {
        closed = true;
        toPhone.close();
    }

    private void readFrames() {
        DataInputStream in = new DataInputStream(fromPhone);
        try {
            while (!closed) {
                int first = readFirstByte();
                if (first < 0) {
                    return;
                }
                int length = (first << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
                int type = in.readInt();
                byte[] message = new byte[length - 4];
                in.readFully(message);
                received.add(new Frame(type, message));
                answer(type, message);
            }
        } catch (IOException e) {
            closed = true;
        }
    }

    /**
     * A pipe reports an error while its last writer thread has ended and nothing is buffered;
     * the phone writes from many threads, so that only means nothing has come yet.
     */
    private int readFirstByte() throws IOException {
        while (!closed) {
            try {
                return fromPhone.read();
            } catch (IOException e) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException stop) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private void answer(int type, byte[] message) throws IOException {
        String text = new String(message);
        if (text.startsWith("bnsrv_device mtk_deviceinfo 0 ") && deviceInfo != null) {
            send(type, "bnsrv_device mtk_deviceinfo 0 " + deviceInfo.length() + " " + deviceInfo);
        } else if (text.startsWith("bnsrv_device mtk_deviceinfo 1 ")) {
            String[] fields = text.split(" ", 6);
            name = fields.length > 5 ? fields[5] : "";
            send(type, "bnsrv_device mtk_deviceinfo 1 " + name.getBytes().length + " " + name);
        } else if (type == 11) {
            answerFota(text.split(" "), message);
        }
    }

    private void answerFota(String[] fields, byte[] message) throws IOException {
        if ("fota_type".equals(fields[0]) && fotaType != null) {
            send(11, "fota_type " + fotaType + " 1 ");
        } else if ("fota_version".equals(fields[0])) {
            send(11, "fota_version " + fotaVersion + " 1 ");
        } else if ("fota_customer".equals(fields[0])) {
            send(11, "fota_customer " + customerInfo + " 1 ");
        } else if ("fota_data".equals(fields[0])) {
            int length = Integer.parseInt(fields[4]);
            firmware.write(message, message.length - length, length);
            if (firmware.size() == Integer.parseInt(fields[1])) {
                CRC32 crc = new CRC32();
                crc.update(firmware.toByteArray());
                send(11, "fota_status " + (int) crc.getValue() + " 4 ");
            }
        }
    }
}
