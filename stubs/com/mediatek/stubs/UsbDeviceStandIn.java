/*
 * Replaces UsbDeviceConnection under Robolectric so that bulk transfers reach a simulated device
 * that runs on a daemon thread. attach builds a UsbDevice with one bulk interface and registers it
 * with the shadow UsbManager, and the static attached field joins both sides. An OUT transfer is
 * copied into a queue that the device thread takes from, and an IN transfer pulls bytes one at a
 * time from the device's answer queue. detach or an unplug sets attached to null, so every later
 * transfer returns -1 and the device thread no longer records errors.
 */
package com.mediatek.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the watch attached over USB (vendor 3725, product 3): a Robolectric shadow of
 * UsbDeviceConnection (give it in @Config(shadows = ...)) whose bulk transfers reach a device that
 * runs on its own thread. OUT transfers are handed to the device; IN transfers get exactly the bytes
 * asked for. The device answers the BootROM commands (register reads and writes on a register
 * file, download-agent uploads with their XOR checksum, the jump) and then plays the download
 * agent: sync, flash tables, report, status, boot loader and main image writes into its flash,
 * each packet's and each image's checksum computed from the bytes it received, and the final
 * handshake. It can also answer an image entry or a packet with a DA error code, or unplug itself
 * during the download.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDeviceStandIn {
    private static final long WAIT_MS = 20000;
    private static volatile Device attached;

    /** The attached device's state. */
    public static class Device {
        /** Every bulk transfer, both ways. */
        public final AtomicInteger transfers = new AtomicInteger();
        /** What was written, by flash address (the load address less 0x08000000 multiples). */
        public final Map<Long, ByteArrayOutputStream> flash = new HashMap<Long, ByteArrayOutputStream>();
        /** The first thing that went wrong on the device's side, or null. */
        public volatile String error;
        /** A DA error code to answer the first main image packet with (3061 to 3065), or 0. */
        public volatile int packetError;
        /** A DA error code to answer the first image entry with, or 0. */
        public volatile int entryError;
        /** Unplugs itself once the first boot loader packet has come. */
        public volatile boolean unplugInBootLoader;
        private final BlockingQueue<byte[]> fromHost = new LinkedBlockingQueue<byte[]>();
        private final BlockingQueue<Byte> toHost = new LinkedBlockingQueue<Byte>();
        private final Map<String, Integer> registers16 = new HashMap<String, Integer>();
        private final Map<String, Integer> registers32 = new HashMap<String, Integer>();
        private final int daChip;

        Device(int efuse, int daChip) {
            this.daChip = daChip;
            registers16.put("80000008", 0x6261);
            registers32.put("", efuse);
            Thread thread = new Thread("UsbDeviceStandIn") {
                @Override
                public void run() {
                    try {
                        bootRom();
                        downloadAgent();
                    } catch (Exception e) {
                        if (attached == Device.this) {
                            error = e.toString();
                        }
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
        }

        private byte[] take() throws InterruptedException {
            byte[] data = fromHost.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            if (data == null) {
                throw new IllegalStateException("the host sent nothing");
            }
            return data;
        }

        private void give(int... bytes) {
            for (int b : bytes) {
                toHost.add((byte) b);
            }
        }

        /**
         * Waits until the host has read all it was given, then is gone: every transfer fails and
         * the device stops.
         */
        private void unplug() throws InterruptedException {
            while (!toHost.isEmpty()) {
                Thread.sleep(1);
            }
            attached = null;
            throw new InterruptedException("unplugged");
        }

        private Byte next() throws InterruptedException {
            for (long waited = 0; waited < WAIT_MS && attached == this; waited += 10) {
                Byte b = toHost.poll(10, TimeUnit.MILLISECONDS);
                if (b != null) {
                    return b;
                }
            }
            return null;
        }

        private void fill(int count, int value) {
            for (int i = 0; i < count; i++) {
                give(value);
            }
        }

        private byte[] echo() throws InterruptedException {
            byte[] data = take();
            for (byte b : data) {
                toHost.add(b);
            }
            return data;
        }

        private void expect(int value) throws InterruptedException {
            byte[] data = take();
            if (data.length != 1 || (data[0] & 0xFF) != value) {
                throw new IllegalStateException("expected " + Integer.toHexString(value) + ", got " + hex(data));
            }
        }

        /** BootROM: a command interpreter until the jump to the download agent. */
        private void bootRom() throws InterruptedException {
            while (true) {
                int command = echo()[0] & 0xFF;
                if (command == 0xD2) {
                    String address = hex(echo());
                    echo();
                    give(0, 0);
                    registers16.put(address, (int) number(echo()));
                    give(0, 0);
                } else if (command == 0xA2) {
                    String address = hex(echo());
                    echo();
                    int value = registers16.getOrDefault(address, 0);
                    give(value >> 8 & 0xFF, value & 0xFF);
                } else if (command == 0xD1) {
                    String address = hex(echo());
                    echo();
                    int value = registers32.getOrDefault(address, 0);
                    give(0, 0);
                    giveInt(value);
                    give(0, 0);
                } else if (command == 0xD4) {
                    String address = hex(echo());
                    echo();
                    give(0, 0);
                    registers32.put(address, (int) number(echo()));
                    give(0, 0);
                } else if (command == 0xD7) {
                    echo();
                    long length = number(echo());
                    echo();
                    give(0, 0);
                    int checksum = 0;
                    for (long received = 0; received < length; ) {
                        byte[] chunk = take();
                        for (int i = 0; i + 1 < chunk.length; i += 2) {
                            checksum ^= (chunk[i] & 0xFF) << 8 | (chunk[i + 1] & 0xFF);
                        }
                        received += chunk.length;
                    }
                    give(checksum & 0xFF, checksum >> 8);
                    give(0, 0);
                } else if (command == 0xD5) {
                    echo();
                    give(0, 0);
                    return;
                } else {
                    throw new IllegalStateException("unknown BootROM command " + Integer.toHexString(command));
                }
            }
        }

        /** The download agent, in the order the host drives it. */
        private void downloadAgent() throws InterruptedException {
            give(0xC0, 0x03, 0x02, daChip);
            for (int i = 0; i < 8; i++) {
                take();
            }
            long blocks = number(take());
            give(0x5A);
            for (long i = 0; i < blocks; i++) {
                take();
                give(0x5A);
            }
            give(0x00);
            fill(164, 0);
            give(0x5A);
            fill(9, 0);
            expect(0x56);
            give(0x5A);
            writeBootLoaders();
            if (!writeMainImages()) {
                return;
            }
            expect(0xD9);
            give(0x5A);
            take();
            give(0x5A);
        }

        private void writeBootLoaders() throws InterruptedException {
            expect(0x55);
            expect(0x07);
            give(0x5A);
            expect(0x51);
            give(0x5A);
            take();
            expect(0x07);
            give(0x5A);
            give(0x5A);
            int count = (int) number(take());
            expect(0x5A);
            expect(0xA5);
            give(0x5A);
            long[] loads = new long[count];
            long[] lengths = new long[count];
            for (int i = 0; i < count; i++) {
                expect(0x5A);
                expect(0x07);
                take();
                loads[i] = number(take());
                for (int j = 0; j < 3; j++) {
                    take();
                }
                take();
                take();
                take();
                lengths[i] = number(take());
                take();
                take();
                take();
                give(0x5A);
            }
            give(0x5A, 0x5A);
            for (int i = 0; i < count; i++) {
                receivePackets(loads[i], lengths[i], true);
            }
            give(0x5A);
            fill(4, 0);
        }

        /** Returns false where it stopped on an error of its own. */
        private boolean writeMainImages() throws InterruptedException {
            expect(0x52);
            give(0x5A);
            fill(29, 0);
            expect(0xD3);
            expect(0xA5);
            int count = take()[0];
            long[] begins = new long[count];
            long[] lengths = new long[count];
            long[] types = new long[count];
            for (int i = 0; i < count; i++) {
                begins[i] = number(take());
                lengths[i] = number(take()) - begins[i] + 1;
                types[i] = number(take());
                if (entryError != 0) {
                    give(0xA5);
                    giveInt(entryError);
                    return false;
                }
                give(0x5A);
            }
            give(0, 0, 0);
            expect(0x5B);
            fill(12, 0);
            expect(0xD5);
            give(0x5A);
            expect(0x01);
            take();
            give(0x5A, 0x5A);
            for (int i = 0; i < count; i++) {
                receivePackets(begins[i], lengths[i], false);
            }
            give(0, 0x5A, 0x5A);
            for (int i = 0; i < count; i++) {
                if (types[i] != 0x0500) {
                    boolean same = number(take()) == unsignedSum(flash.get(begins[i]).toByteArray());
                    give(same ? 0x5A : 0xA5);
                }
            }
            return true;
        }

        private void giveInt(int value) {
            give(value >>> 24, value >> 16 & 0xFF, value >> 8 & 0xFF, value & 0xFF);
        }

        /**
         * Takes packets of 5A, data, 2-byte checksum until the image is whole, answering 69 to each
         * whose checksum holds: boot loaders sum signed bytes into a short, main images unsigned.
         * A packetError rejects the first main image packet: with a retry code it acks and waits
         * for 69 and the packet again; with 3065 it reports busy and is unplugged.
         */
        private void receivePackets(long address, long length, boolean signed) throws InterruptedException {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            flash.put(address, image);
            while (image.size() < length) {
                expect(0x5A);
                byte[] data = take();
                long checksum = number(take());
                if (unplugInBootLoader && signed) {
                    unplug();
                }
                if (packetError != 0 && !signed) {
                    give(0xA5);
                    giveInt(packetError);
                    if (packetError == 3065) {
                        fill(3, 0xE1);
                        unplug();
                    }
                    packetError = 0;
                    give(0x5A);
                    expect(0x69);
                    continue;
                }
                long sum = 0;
                for (byte b : data) {
                    sum += signed ? b : b & 0xFF;
                }
                if ((sum & 0xFFFF) != checksum) {
                    give(0xA5);
                    throw new IllegalStateException("packet checksum " + checksum + " != " + (sum & 0xFFFF));
                }
                image.write(data, 0, data.length);
                give(0x69);
            }
        }
    }

    /**
     * Attaches a device with the USB host feature on and its permission granted.
     *
     * @param efuse what the BootROM reads as the chip id: 0 for MT6261, 0x20000000 for MT2502.
     * @param daChip the chip code the download agent reports, 0x8E for these.
     */
    public static Device attach(Context context, int efuse, int daChip) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, 2, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "bulk", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 3725, 3, 0, 0, 0, "vendor",
                "watch", "1.0", new UsbConfiguration[] {configuration}, "0", false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0";
                    }
                });
        attached = new Device(efuse, daChip);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return attached;
    }

    /** Detaches the device from the shadow's transfers. */
    public static void detach() {
        attached = null;
    }

    /**
     * Always reports success, unlike Android, which returns false when the interface cannot be
     * claimed.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    /**
     * Always true, where Android returns false when the release fails.
     */
    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * Does nothing here, while Android's close releases the device connection.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * The timeout argument is ignored: an OUT transfer is queued at once, and an IN transfer waits
     * up to 20 seconds for each byte, while Android gives up after timeout milliseconds, with 0
     * meaning wait forever.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Device device = attached;
        if (device == null) {
            return -1;
        }
        device.transfers.incrementAndGet();
        if (endpoint.getDirection() == 0) {
            byte[] data = new byte[length];
            System.arraycopy(buffer, offset, data, 0, length);
            device.fromHost.add(data);
            return length;
        }
        try {
            for (int i = 0; i < length; i++) {
                Byte b = device.next();
                if (b == null) {
                    return -1;
                }
                buffer[offset + i] = b;
            }
        } catch (InterruptedException e) {
            return -1;
        }
        return length;
    }

    static long number(byte[] bigEndian) {
        long value = 0;
        for (byte b : bigEndian) {
            value = value << 8 | (b & 0xFF);
        }
        return value;
    }

    static long unsignedSum(byte[] data) {
        long sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum & 0xFFFF;
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
