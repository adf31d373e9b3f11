/*
 * Manages a USB host link to a single target device for firmware download, and parses the cfg and
 * image files that the download needs. DetectDevice scans the attached devices and asks the user
 * for permission. The answer comes back as a broadcast to the receiver that RegisterFilter
 * registered. The device is then opened, its first interface claimed and its bulk endpoints stored
 * in static fields. Every static send and receive helper goes through that shared connection and
 * returns -1 until a device is open and again after releaseDevice. The parse methods fill
 * RegionFiles, CfgSettings and ConfigInfo from cfg text, and loadRegionImages loads each listed
 * image into a PartitionEntry and reads its header.
 */
package com.mediatek.ctrl.fota.downloader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The USB manager, connection, interface and endpoints are static, while the device, the
 * permission state and the parsed buffers belong to each instance, so every instance shares one
 * open connection.
 */
class CommUtil {

    private static final String TAG = "Downloader/CommUtil";
    /**
     * Holds the last value passed to UpdateProgress; GetProgress only reads it back and never
     * queries the device.
     */
    static int progress = 0;
    static short platformCode = 0;
    static short chipCode = 0;
    //Permission
    private boolean forceClaim = true;
    /**
     * Assigned by DetectDevice on every call; getPermission and openDevice dereference it, so they
     * only work after DetectDevice has stored it.
     */
    static UsbManager usbManager = null;
    /**
     * Built in RegisterFilter and handed to requestPermission, so RegisterFilter must run before
     * DetectDevice for the user's answer to reach the receiver.
     */
    private static PendingIntent permissionIntent = null;
    // 0: not requested, 2: granted by the user, 3: refused by the user
    int permissionState = 0;
    // the device
    UsbDevice usbDevice = null;
    // EndPoint
    static UsbEndpoint bulkOutEndpoint = null;
    /**
     * Filled by getEndpoints and cleared by releaseDevice; while either endpoint is null the
     * matching send or receive helpers return -1 without touching the connection.
     */
    static UsbEndpoint bulkInEndpoint = null;
    // Interface
    static UsbInterface usbInterface = null;
    // Connection
    static UsbDeviceConnection usbConnection = null;

    int auxState = 0;
    static byte[] syncCharByte = new byte[] { (byte) 0xC0 };
    static byte[] ackByte = new byte[] { 0x5A };
    static byte[] nackByte = new byte[] { (byte) 0xA5 };
    static byte watchdogValue[] = new byte[] { 0x22, 0x00 };
    static byte replyByte[] = new byte[] { 0x00 };
    int syncPlatform = 0;
    boolean nfbMode = false;
    /**
     * Upper bound checked by loadRegionImages; a region count of 17 returns 1 before any image is
     * read.
     */
    int maxRegions = 16;

    /**
     * Each holder is built with a reference to this instance.
     */
    PartitionEntry imageBuf1 = new PartitionEntry(this);
    PartitionEntry imageBuf2 = new PartitionEntry(this);
    PartitionEntry imageBuf3 = new PartitionEntry(this);
    PartitionEntry imageBuf4 = new PartitionEntry(this);
    PartitionEntry imageBuf5 = new PartitionEntry(this);
    RegionTable regionImagesA = new RegionTable(this);
    RegionTable regionImagesB = new RegionTable(this);
    ConfigInfo basebandInfo = new ConfigInfo(this);
    CfgSettings cfgInfo = new CfgSettings(this);
    // Action for broadcast
    private static final String usbPermissionAction = "com.android.example.USB_PERMISSION";
    /**
     * Action strings registered in RegisterFilter; broadcasts with these actions reach the same
     * receiver as the USB events.
     */
    protected static final String DOWNLOAD_FAIL = "com.example.downloaders.failed";
    protected static final String DOWNLOAD_SUCCESSFULLY = "com.example.downloaders.successfully";
    protected static final String NO_DEVICE_FIND = "com.example.downloaders.nodevice";
    protected static final String NO_USB_HOST_FEATURE = "com.example.downloaders.noFeature";
    protected static final String LOAD_DEVICE_MISMATCH = "com.example.downloaders.mismatch";
    protected static final String LOAD_NOT_RIGHT = "com.example.downloaders.wrongload";
    Intent intent;

    protected Context mContext;
    protected static IDownloadInterface sDownloadInterface;

    /**
     * One receiver instance, built with this object, serves the permission action, attach and
     * detach, and all six result actions.
     */
    private final BroadcastReceiver downloadReceiver = new UsbEventReceiver(this);

    /**
     * Registers the receiver once per action, so a single unregisterFilter call is enough, because
     * unregisterReceiver removes every filter registered for that receiver.
     */
    protected void RegisterFilter() {
        IntentFilter filter = new IntentFilter(usbPermissionAction);
        mContext.registerReceiver(downloadReceiver, filter);
        // The pending intent broadcasts the same action as the first filter, so the user's
        // permission answer arrives at downloadReceiver.
        permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(usbPermissionAction), 0);
        mContext.registerReceiver(downloadReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        mContext.registerReceiver(downloadReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        mContext.registerReceiver(downloadReceiver, new IntentFilter(DOWNLOAD_FAIL));
        mContext.registerReceiver(downloadReceiver, new IntentFilter(DOWNLOAD_SUCCESSFULLY));
        mContext.registerReceiver(downloadReceiver, new IntentFilter(NO_DEVICE_FIND));
        mContext.registerReceiver(downloadReceiver, new IntentFilter(NO_USB_HOST_FEATURE));
        mContext.registerReceiver(downloadReceiver, new IntentFilter(LOAD_DEVICE_MISMATCH));
        mContext.registerReceiver(downloadReceiver, new IntentFilter(LOAD_NOT_RIGHT));
    }

    final void unregisterFilter() {
        // Removes all of the receiver's registrations at once; calling this before RegisterFilter,
        // or twice, makes Android throw IllegalArgumentException.
        mContext.unregisterReceiver(downloadReceiver);
    }

    /**
     * Returns false for a null device and true at once if the manager already reports permission.
     * Otherwise it asks only when permissionState is 0 and then blocks inside this synchronized
     * method until the state becomes 2 or 3.
     */
    private synchronized boolean getPermission(UsbDevice device) {
        Log.d(TAG, "GetPermission()");
        if (device == null) {
            Log.d(TAG, "****can not find device");
            return false;
        }
        if (usbManager.hasPermission(device)) {
            Log.d(TAG, "hasPermission ");
            return true;
        }
        Log.d(TAG, "can not getPermission ");
        if (permissionState == 0) {
            Log.d(TAG, "request  permission");
            usbManager.requestPermission(device, permissionIntent);
            // wait until the user answers the permission request
            while (true) {
                if (permissionState == 3) {
                    Log.d(TAG, "user can not give permission ");
                    return false;
                } else if (permissionState == 2) {
                    Log.d(TAG, "user  give permission ");
                    return true;
                }
            }
        }
        // Reached when a request was already made (state 2 or 3) but the manager still reports no
        // permission; no new request is made until releaseDevice resets the state to 0.
        return false;
    }

    /**
     * Opens a connection to usbDevice, claims its first interface with forced claim, and then
     * reads the endpoints; any exception from openDevice is printed and turned into false.
     */
    private boolean openDevice() {
        Log.d(TAG, "OpenDevice()");
        // Open device
        try {
            usbConnection = usbManager.openDevice(usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Open failed
        if (usbConnection == null) {
            Log.d(TAG, "connection == null ");
            return false;
        }
        // The loop breaks after its first pass, so only interface 0 is ever taken when the device
        // has any interface.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            usbInterface = usbDevice.getInterface(i);
            break;
        }
        if (usbInterface != null) {
            // The && short-circuits, so endpoints are only looked up after the claim succeeds, and
            // a failed claim returns false with the connection left assigned.
            return usbConnection.claimInterface(usbInterface, forceClaim) && getEndpoints(usbInterface);
        } else {
            Log.d(TAG, "mInterface == null ");
            return false;
        }
    }

    /**
     * Returns the raw code: 0 for no request yet, 2 for granted, 3 for refused.
     */
    protected int GetUserPermission() {
        return permissionState;
    }

    // Returns true when the device is found, permission is granted and the device is opened;
    // returns false otherwise.
    protected synchronized boolean DetectDevice() {
        // Only the first device whose vendor and product ids match is handled, and the method
        // returns on it whether it succeeds or fails, so a second matching device is never tried.
        boolean hasPermission = false;
        Log.d(TAG, "DetectDevice()");
        // Refreshes the static manager on each call, which getPermission and openDevice rely on.
        usbManager = (UsbManager) (mContext.getSystemService(Context.USB_SERVICE));
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        int deviceCnt = deviceList.size();
        Log.d(TAG, "find device size=" + deviceCnt);
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            Log.d(TAG, "device:" + device.toString());
            // vendor and product id of the target device
            if ((device.getVendorId() == 3725) && (device.getProductId() == 3)) {
                int InterfaceCount = device.getInterfaceCount();
                Log.d(TAG, "device: getInterfaceCount()" + InterfaceCount);
                // A matching device with more than two interfaces is rejected before usbDevice is
                // set and before any permission request.
                if (InterfaceCount > 2) {
                    return false;
                }
                usbDevice = device;

                hasPermission = getPermission(device);
                if (hasPermission) {
                    boolean result = openDevice();
                    if (!result) {
                        Log.d(TAG, "OpenDevice() failed ");
                        return false;
                    }
                }
                // When permission was refused this returns false without opening; when granted it
                // returns true only because openDevice has already succeeded.
                return hasPermission;
            }
        }
        return false;
    }

    boolean isUsbHostSupported() {
        // Queries the package manager of the application context for the USB host system feature.
        PackageManager pm = mContext.getApplicationContext().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            Log.d(TAG, "support usb host feature !");
            return true;
        }
        return false;
    }

    /**
     * Accepts only an interface with exactly two endpoints. It then returns true even if neither
     * endpoint matched, in which case the static endpoint fields keep their earlier values.
     */
    private boolean getEndpoints(UsbInterface mInterface) {
        Log.d(TAG, "getEndPoint()");
        int epCnt = mInterface.getEndpointCount();
        if (epCnt == 2) {
            for (int i = 0; i < epCnt; i++) {
                UsbEndpoint ep = mInterface.getEndpoint(i);
                // An attributes value of 2 is the bulk transfer type in the USB endpoint
                // descriptor with no other attribute bits set.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN && ep.getAttributes() == 2) {
                    bulkInEndpoint = ep;
                }
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getAttributes() == 2) {
                    bulkOutEndpoint = ep;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets permissionState first, so the next getPermission asks the user again even when no
     * connection was open; the static handles are cleared while holding the connection's monitor,
     * and the result is always 0.
     */
    int releaseDevice() {
        Log.d(TAG, "ReleaseDevice()");
        permissionState = 0;
        if (usbConnection != null) {
            synchronized (usbConnection) {
                usbConnection.releaseInterface(usbInterface);
                usbConnection.close();
                usbConnection = null;
                bulkOutEndpoint = null;
                bulkInEndpoint = null;
                usbInterface = null;
                usbDevice = null;
            }
        }
        return 0;
    }

    protected static int SendDataToDevice(byte[] buffer, int offset, int size, int timeout) {
        if (usbConnection != null && bulkOutEndpoint != null) {
            // Uses the offset form of bulkTransfer, which returns the number of bytes sent or a
            // negative value on failure.
            int ret = usbConnection.bulkTransfer(bulkOutEndpoint, buffer, offset, size, timeout);
            // For transfers over 1024 bytes only the result is logged, which keeps large firmware
            // chunks out of the log.
            if (size > 1024)
                Log.d(TAG, "========================>return value " + ret);
            else
                Log.d(TAG, "send buffer:" + ByteUtil.bytesToHex(buffer) + "==>return value " + ret);
            return ret;
        } else {
            return -1;
        }
    }

    protected static int ReceiveDataFromDevice(byte[] buffer, int offset, int size, int timeout) {
        if (usbConnection != null && bulkInEndpoint != null) {
            int ret = usbConnection.bulkTransfer(bulkInEndpoint, buffer, offset, size, timeout);
            // Logs the whole buffer, not only the region from offset that this read filled.
            Log.d(TAG, "recieve buffer:" + ByteUtil.bytesToHex(buffer) + "==>return value " + ret);
            return ret;
        } else {
            return -1;
        }
    }

    /**
     * Stores the value and forwards it to the static listener. Only exactly 100 also signals
     * completion, and a null sDownloadInterface throws NullPointerException here.
     */
    protected static void UpdateProgress(int value) {
        progress = value;
        sDownloadInterface.onProgressUpdated(value);
        if (value == 100) {
            sDownloadInterface.onDownloadFinished();
        }
    }

    protected static int GetProgress() {
        return progress;
    }

    protected static int SendDataToDevice(byte[] buffer, int timeout) {
        if (usbConnection != null && bulkOutEndpoint != null) {
            // Sends the whole array in one transfer and returns the transferred count or a
            // negative value.
            int ret = usbConnection.bulkTransfer(bulkOutEndpoint, buffer, buffer.length, timeout);
            Log.d(TAG, "send buffer:" + ByteUtil.bytesToHex(buffer) + "==>return value " + ret);
            return ret;
        } else {
            return -1;
        }
    }

    protected static int SendDataToDevice(int data, int timeout, int count) {
        // Packs the int by count: 2 uses shortToBytes, 4 uses longToBytes4, and any other count
        // sends just the low byte, so data 0x1234 with count 1 sends 0x34.
        byte[] buffer = new byte[] { (byte) (data & 0xFF) };
        switch (count) {
        case 2:
            buffer = ByteUtil.shortToBytes((short) data);
            break;
        case 4:
            buffer = ByteUtil.longToBytes4(data);
            break;
        }

        if (usbConnection != null && bulkOutEndpoint != null) {
            int ret = usbConnection.bulkTransfer(bulkOutEndpoint, buffer, buffer.length, timeout);
            Log.d(TAG, "send buffer:" + ByteUtil.bytesToHex(buffer) + "==>return value " + ret);
            return ret;
        } else {
            return -1;
        }
    }

    protected static int SendDataToDevice(byte[] buffer, int offset, int size) {
        if (usbConnection != null && bulkOutEndpoint != null) {
            int ret = usbConnection.bulkTransfer(bulkOutEndpoint, buffer, offset, size);
            Log.d(TAG, "send buffer:" + ByteUtil.bytesToHex(buffer) + "==>return value " + ret);
            return ret;
        } else {
            return -1;
        }
    }

    /**
     * Reads up to the whole array in one transfer; the result may be fewer bytes than the array
     * holds.
     */
    protected static int ReceiveDataFromDevice(byte[] buffer, int timeout) {
        if (usbConnection != null && bulkInEndpoint != null) {
            int ret = usbConnection.bulkTransfer(bulkInEndpoint, buffer, buffer.length, timeout);
            Log.d(TAG, "recieve buffer:" + ByteUtil.bytesToHex(buffer) + "==>return value " + ret);
            return ret;
        } else {
            return -1;
        }
    }

    /**
     * Performs a single read into the whole buffer and returns its count. A failed read or a
     * missing connection gives -1.
     */
    protected static int ReceiveDataFromDevice(byte[] buf) {
        int total_bytes_read = 0;
        int cur_bytes_read;
        int size_to_read = buf.length;
        int bytes_read = 0;

        cur_bytes_read = 0;

        if (usbConnection != null && bulkInEndpoint != null) {

            while (total_bytes_read < size_to_read) {
                // A timeout of 0 makes bulkTransfer wait with no limit, so this call blocks until
                // the device sends something or the transfer fails.
                cur_bytes_read = usbConnection.bulkTransfer(bulkInEndpoint, buf, buf.length, 0);
                if (cur_bytes_read != -1) {
                    bytes_read = total_bytes_read + cur_bytes_read;
                } else
                    break;
                Log.d(TAG, "recieve buffer:" + ByteUtil.bytesToHex(buf) + "==>return value " + cur_bytes_read);
                return cur_bytes_read;
            }
        }
        return -1;
    }

    /**
     * The int is packed into 1, 2 or 4 bytes as in SendDataToDevice(int, int, int), then passed on
     * as (buffer, its length, timeout) to the three-argument overload. The return value is that
     * overload's result, not the decoded bytes.
     */
    protected static int ReceiveDataFromDevice(int data, int timeout, int count, int reserved) {
        byte[] buffer = new byte[] { (byte) (data & 0xFF) };
        switch (count) {
        case 2:
            buffer = ByteUtil.shortToBytes((short) data);
            break;
        case 4:
            buffer = ByteUtil.longToBytes4(data);
            break;
        }
        // The packed bytes only size the buffer: the three-argument overload overwrites them one
        // byte per transfer, so count 4 reads four bytes.
        int ret = ReceiveDataFromDevice(buffer, buffer.length, timeout);
        int recvdata = ByteUtil.bytesToInt(buffer);
        return ret;
    }

    // Reads cnt bytes one at a time; returns the last transfer result plus one.
    protected static int ReceiveDataFromDevice(byte[] buf, int cnt, int timeout) {
        // Reads through a one-byte scratch array. With cnt 3 and every read returning 1, the
        // result is 2; a last read of -1 gives 0, and cnt 0 returns -1 even when connected. buf
        // must hold at least cnt bytes, and a failed read still copies the previous scratch byte
        // into buf.
        byte[] arr = new byte[1];
        int ret = -1;
        if (usbConnection != null && bulkInEndpoint != null) {

            for (int i = 0; i < cnt; i++) {
                ret = usbConnection.bulkTransfer(bulkInEndpoint, arr, arr.length, timeout);
                Log.d(TAG, "recieve buffer:" + ByteUtil.bytesToHex(arr) + "==>return value " + ret);
                buf[i] = arr[0];
                ret++;
            }
            return ret;
        } else {
            return -1;
        }
    }

    /**
     * Maps a chip id to one of the static base values; for example 0x6261 gives ramBaseA and
     * 0x6280 gives ramBaseB, and any unlisted id returns 0.
     */
    int getRamBase(int chipId) {
        switch (chipId) {
        case 0x2501:
        case 0x2502:
        case 0x6260:
        case 0x6261:
            return ramBaseA;
        case 0x6250:
        case 0x6280:
            return ramBaseB;
        default:
            break;
        }
        return 0;
    }

    /**
     * 0x6250 shares ramSizeA with the other listed ids but takes ramBaseB in getRamBase; any
     * unlisted id returns 0.
     */
    int getRamSize(int chipId) {
        switch (chipId) {
        case 0x2501:
        case 0x2502:
        case 0x6250:
        case 0x6260:
        case 0x6261:
            return ramSizeA;
        case 0x6280:
            return ramSizeB;
        default:
            break;
        }
        return 0;
    }

    /**
     * Static, so a change made through any instance is seen by both lookups on every instance.
     */
    static int ramBaseA = 0x70007000;
    static int ramBaseB = 0x70008000;
    static int ramSizeA = 0x10020000;
    static int ramSizeB = 0x00020000;
    static int ramBaseC = 0x70008000;

    /**
     * Loads one image either from an absolute path or from the app assets, sizing the buffer from
     * available() and filling it with readFully. An empty name returns 1002 with no data, any
     * exception (a null name included) returns 103, and success returns 0.
     */
    int loadImageFile(PartitionEntry in, String name, long address, boolean absPath) {
        if ("".equals(name)) {
            in.buf = null;
            in.len = 0;
            in.offset = address;
            return 1002;
        }
        FileInputStream fin = null;
        InputStream inputs = null;
        try {
            if (absPath) {
                fin = new FileInputStream(name);
                int length = fin.available();
                in.len = length;
                in.buf = new byte[length];
                new DataInputStream(fin).readFully(in.buf);
            } else {
                inputs = mContext.getResources().getAssets().open(name);
                int length = inputs.available();
                in.len = length;
                in.buf = new byte[length];
                new DataInputStream(inputs).readFully(in.buf);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 103;
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
                if (inputs != null) {
                    inputs.close();
                }
            } catch (Exception e) {
            }
        }

        // The load address is stored only on success; after a 103 failure len and buf may already
        // hold the partial values set before the exception.
        in.offset = address;
        return 0;
    }

    static boolean receiveChecked(byte[] buffer, int length) {
        int totalRead = 0;
        int retVal = 0;
        // For example, with length 8, a first read of 5 bytes leaves the next read asking for 3
        // bytes at offset 5, with the time already spent taken from the 40000 ms allowance.
        long startTime = System.currentTimeMillis();
        // Each read fills the rest of the buffer and may wait only until the 40000 ms deadline;
        // a failed read adds nothing.
        while (totalRead < length) {
            // Math.max keeps the timeout at least 1, because a timeout of 0 would make
            // bulkTransfer wait with no limit and so pass the deadline.
            retVal = ReceiveDataFromDevice(buffer, totalRead, length - totalRead,
                    (int) Math.max(1, 40000 - (System.currentTimeMillis() - startTime)));
            if (retVal > 0) {
                totalRead += retVal;
            }
            // Checking the clock after every read ends the loop even when reads keep failing
            // quickly without adding bytes.
            if (System.currentTimeMillis() - startTime >= 40000) {
                Log.d(TAG, "ERROR : com_recv_data_chk_len() read timeout.\n");
                break;
            }
        }
        // Returns false when nothing was counted or the total differs from length.
        if (totalRead == 0) {
            Log.d(TAG, "ERROR : com_recv_data_chk_len() read timeout.total_bytes_read\n");
            return false;
        }
        if (totalRead != length) {
            Log.d(TAG, "ERROR : com_recv_data_chk_len() total_bytes_read != len.\n");
            return false;
        }
        return true;
    }

    /**
     * Copies the count into out before checking it, so out.count is set even when 1 is returned. A
     * count of 0 returns 0 and leaves entries untouched. Otherwise each file is loaded at address
     * 0 and its header parsed, and the first nonzero code is returned, leaving the later entries
     * null.
     */
    int loadRegionImages(RegionTable out, RegionFiles regionSetting) {
        int res;
        out.count = regionSetting.count;

        if (out.count == 0) {
            return 0;
        }

        if (out.count > this.maxRegions) {
            return 1;
        }

        out.entries = new PartitionEntry[out.count];

        for (int i = 0; i < out.count; i++) {
            out.entries[i] = new PartitionEntry(this);
            // Address 0 is only a placeholder, because parseGfhHeader replaces offset with the
            // load address read from the header.
            res = this.loadImageFile(out.entries[i], regionSetting.files[i], 0, true);
            if (res != 0)
                return res;
            Log.d(TAG, "region_setting.romFiles[i]: " + regionSetting.files[i]);
            res = parseGfhHeader(out.entries[i], PartitionType.RAW);
            if (res != 0)
                return res;
        }
        return 0;
    }

    /**
     * Needs buf to hold at least 32 bytes, or arraycopy throws. It reads an int at byte 0 for the
     * check, an int at byte 28 as the load address and two bytes at byte 24 as totalSize, all
     * decoded by ByteUtil with the false order flag.
     */
    static int parseGfhHeader(PartitionEntry out, PartitionType type) {
        byte[] headVer = new byte[4];
        byte[] shortVal = new byte[4];
        System.arraycopy(out.buf, 0, headVer, 0, 4);
        int hv = ByteUtil.bytesToIntOrdered(headVer, false);
        Log.d(TAG, "m_gfh_hdr_m_magic_ver  " + ByteUtil.bytesToHexOrdered(headVer, false));
        // The mask drops the top byte, so only the low three bytes must match and any value in the
        // fourth passes; a mismatch returns 1 with the entry left unchanged.
        if (((hv & 0xFFFFFF) != 0x004D4D4D)) {
            return 1;
        }
        System.arraycopy(out.buf, 4 * 7, headVer, 0, 4);
        out.offset = ByteUtil.bytesToIntOrdered(headVer, false);
        System.arraycopy(out.buf, 4 * 6, shortVal, 0, 2);
        out.totalSize = ByteUtil.bytesToShortOrdered(shortVal, false);
        out.partitionType = type;
        // An unlisted totalSize makes getFileTypeName return null, which the concatenation prints
        // as the text null.
        Log.d(TAG, "load_image_info(): File Type = " + getFileTypeName((int) out.totalSize) + " :load address = 0x"
                + Integer.toHexString((int) out.offset) + "; :format  = RAW");

        return 0;
    }

    /**
     * Maps only the six listed codes to names; every other value returns null.
     */
    private static String getFileTypeName(int gfh_file_type) {
        Log.d(TAG, "GFH_GetFileTypeName gfh_file_type = " + gfh_file_type);
        switch (gfh_file_type) {
        case 0:
            return "GFH_FILE_NONE";
        case 1:
            return "ARM_BL";
        case 2:
            return "ARM_EXT_BL";
        case 7:
            return "EPP";
        case 256:
            return "PRIMARY_MAUI";
        case 264:
            return "VIVA";
        default:
            break;
        }
        return null;
    }

    // Collects the file entries listed after the line containing the given region key.
    int parseRomFileList(File file, String filePath, String regionKey, RegionFiles regionSetting) {
        // Keeps the entries already in regionSetting and appends to them. Lines starting with # in
        // the first column are skipped, and scanning starts after a line containing regionKey.
        // Each later line with "- file: " appends filePath plus the trimmed text after its first
        // colon, and the next line containing _region stops the scan. For example "  - file:
        // a.bin" with filePath "/x/" adds "/x/a.bin".
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String s = null;
            boolean isFound = false;
            // Copies the existing names by index so the new ones can be put at the running count
            // without resizing an array on each line.
            SparseArray<String> tempValue = new SparseArray<String>();
            for (int i = 0; i < regionSetting.count; i++) {
                tempValue.put(i, regionSetting.files[i]);
            }

            try {
                while ((s = br.readLine()) != null) {
                    System.out.println(s);
                    if (s.startsWith("#")) {
                        continue;
                    }
                    // This test runs before the _region test, so a key that itself contains
                    // _region does not end the scan on its own line.
                    if (s.contains(regionKey)) {
                        isFound = true;
                        continue;
                    }
                    if (isFound) {
                        if (s.contains("- file: ")) {
                            // Only the part between the first and second colon is kept, so a file
                            // value that contains a colon is cut at that colon.
                            String[] values = s.split(":");
                            tempValue.put(regionSetting.count, filePath + values[1].trim());
                            regionSetting.count++;
                            continue;
                        }
                        if (s.contains("_region")) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                br.close();
                // A read error returns 5008, but a missing file fails in the FileReader
                // constructor and reaches the outer catch instead, where it is rethrown.
                return 5008;
            }
            br.close();

            // Replaces the files array with a new one sized to the final count, so the count and
            // the array length agree after success.
            regionSetting.files = new String[regionSetting.count];
            for (int i = 0; i < regionSetting.count; i++) {
                regionSetting.files[i] = tempValue.get(i);
            }
        } catch (Throwable t) {
            // Any Throwable, including the checked FileNotFoundException, propagates unchanged
            // even though the method declares none.
            throw sneakyThrow(t);
        }
        return 0;
    }

    // GetExternalMemorySettingFromCFG: reads the cfg version, PMIC type and flash entries.
    int parseExternalMemoryCfg(File file, CfgSettings cfgSetting) {
        // Fills cfgSetting from a cfg file. The version line sets cfgType and the memory info
        // version, and a PMIC line sets the PMIC type when the value is recognised. Flash counts
        // and flash type are only read after a version line has been seen. The counts are added to
        // whatever the object already holds, so parsing twice doubles them.
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String s = null;
            boolean isFound_flashInfo = false;
            int flash_id_len = 0;
            try {
                while ((s = br.readLine()) != null) {
                    System.out.println(s);
                    if (s.startsWith("#")) {
                        continue;
                    }
                    if (s.contains("parameters_version: v")) {
                        String value = s.split(":")[1].trim();
                        // Version text maps as v1 to 0x05, v2 and v3.2 to 0x06, and v3 to 0x07;
                        // v3.2 selects CFGType_V3_1, not a type of its own.
                        if (value.equalsIgnoreCase("v1")) {
                            cfgSetting.cfgType = CfgType.CFGType_V1;
                            cfgSetting.memoryInfo.version = 0x05;
                        } else if (value.equalsIgnoreCase("v2")) {
                            cfgSetting.cfgType = CfgType.CFGType_V2;
                            cfgSetting.memoryInfo.version = 0x06;
                        } else if (value.equalsIgnoreCase("v3.2")) {
                            cfgSetting.cfgType = CfgType.CFGType_V3_1;
                            cfgSetting.memoryInfo.version = 0x06;
                        } else if (value.equalsIgnoreCase("v3")) {
                            cfgSetting.cfgType = CfgType.CFGType_V3;
                            cfgSetting.memoryInfo.version = 0x07;
                        } else {
                            Log.d(TAG, "ERROR : GetExternalMemorySettingFromCFG() Unkown cfg version = %s\n");
                            // An unknown version returns 5008, as a read error does, and stops
                            // the scan.
                            br.close();
                            return 5008;
                        }
                        // flashInfo init
                        cfgSetting.flashInfo.version = 1;
                        isFound_flashInfo = true;
                        continue;
                    }
                    // An unrecognised PMIC value leaves pmicType as it was and is not reported.
                    if (s.contains("PMIC: ")) {
                        String value = s.split(":")[1].trim();
                        if (value.equalsIgnoreCase("MT6321")) {
                            cfgSetting.pmicType = PmicType.PMIC_MT6321;
                        } else if (value.equalsIgnoreCase("MT6327")) {
                            cfgSetting.pmicType = PmicType.PMIC_MT6327;
                        } else if (value.equalsIgnoreCase("MT6329")) {
                            cfgSetting.pmicType = PmicType.PMIC_MT6329;
                        }
                        continue;
                    }
                    if (isFound_flashInfo) {
                        // Each flash entry header adds one to both the flash info count and the
                        // memory info count, so the two stay equal when both start at the same
                        // value.
                        if (s.contains("- flash_info:")) {
                            cfgSetting.flashInfo.flashCount++;
                            cfgSetting.memoryInfo.flashCount++;
                            continue;
                        }
                        if (flash_id_len >= 0) {
                            if (s.contains("flash_type: ")) {
                                String value = s.split(":")[1];
                                // Tests are by substring in this order, so a value such as SF_NOR
                                // is taken as serial NOR flash because SF is checked first.
                                if (value.contains("SF")) {
                                    cfgSetting.flashInfo.flashType = FlashType.FLASHType_SERIAL_NOR_FLASH;
                                } else if (value.contains("NAND")) {
                                    cfgSetting.flashInfo.flashType = FlashType.FLASHType_NAND;
                                } else if (value.contains("NOR")) {
                                    cfgSetting.flashInfo.flashType = FlashType.FLASHType_NOR;
                                }
                            }
                            if (s.contains("id_length: ")) {
                                continue;
                            }
                            if (s.contains("flash_id: ")) {
                                continue;
                            }
                            if (s.contains("memory_type: ")) {
                                String value = s.split(":")[1];
                                if (value.contains("DDR_166") || value.contains("DDR_200")
                                        || value.contains("DDR2_166") || value.contains("DDR2_200")) {
                                } else if (value.contains("PSRAM")) {
                                }
                            }
                        }

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                br.close();
                // Same 5008 result as the other parsers for a read error; an exception from
                // opening the file is rethrown through sneakyThrow instead.
                return 5008;
            }
            br.close();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return 0;
    }

    // GetBBInfoFromCFG: reads the platform id from the cfg file.
    int parseBasebandCfg(File file, ConfigInfo config) {
        // Stops at the first non-comment line containing platform and stores the hex id of the
        // chip name found there, such as 0x6261. An unrecognised name stops the scan too and
        // leaves platformId unchanged, and both cases return 0, so only the log reports an
        // unsupported platform.
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String s = null;
            try {
                while ((s = br.readLine()) != null) {
                    System.out.println(s);
                    if (s.startsWith("#")) {
                        continue;
                    }
                    if (s.contains("platform")) {
                        if (s.contains("MT6250")) {
                            Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x6250\n");
                            config.platformId = 0x6250;
                            break;
                        } else if (s.contains("MT6260")) {
                            Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x6260\n");
                            config.platformId = 0x6260;
                            break;
                        } else if (s.contains("MT6261")) {
                            Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x6261\n");
                            config.platformId = 0x6261;
                            break;
                        } else if (s.contains("MT2501")) {
                            Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x2501\n");
                            config.platformId = 0x2501;
                            break;
                        } else if (s.contains("MT2502")) {
                            Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x2502\n");
                            config.platformId = 0x2502;
                            break;
                        } else if (s.contains("MT6280")) {
                            Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x6280\n");
                            config.platformId = 0x6280;
                            break;
                        } else {
                            Log.d(TAG, "ERROR: GetBBInfoFromCFG() Un-supported platform.\n");
                            break;
                        }
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                br.close();
                return 5008;
            }

            br.close();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return 0;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no check happens and the original throwable is
        // thrown as is. The RuntimeException return type only lets callers write throw
        // sneakyThrow(t) so the compiler sees that the path ends.
        throw (T) thrown;
    }

    /**
     * The class definition of base band chip type.
     */
    public interface BBCHIP_TYPE {
        /**
         * These codes are not the same as the ids used by getRamBase and parseBasebandCfg: the
         * chip stored there as 0x6261 has 0x008E here, so the two sets cannot be mixed.
         */
        public static final int MT6205 = 0x0000;
        public static final int MT6205B = 0x0001;
        public static final int MT6218 = 0x0002;
        public static final int MT6218B = 0x0004;
        public static final int MT6219 = 0x0005;
        public static final int MT6217 = 0x0006;
        public static final int MT6228 = 0x0007;
        public static final int MT6227 = 0x0008;
        public static final int MT6229 = 0x0009;
        public static final int MT6226 = 0x000A;
        public static final int MT6226M = 0x000B;
        public static final int MT6230 = 0x000C;
        public static final int MT6225 = 0x000D;
        public static final int MT6268T = 0x000E;
        public static final int MT6223 = 0x000F;
        public static final int MT6227D = 0x0010;
        public static final int MT6226D = 0x0011;
        public static final int MT6223P = 0x0012;
        public static final int MT6238 = 0x0013;
        public static final int MT6235 = 0x0014;
        public static final int MT6235B = 0x0015;
        public static final int TK6516_MD = 0x0016;
        public static final int TK6516_AP = 0x0017;
        public static final int MT6268A = 0x0018;
        public static final int MT6516_MD = 0x0019;
        public static final int MT6516_AP = 0x001A;
        public static final int MT6239 = 0x001B;
        public static final int MT6251T = 0x001C;
        public static final int MT6253T = 0x001D;
        public static final int MT6268B = 0x001E;
        public static final int MT6253 = 0x0020;
        public static final int MT6253D = 0x0021;
        public static final int MT6236 = 0x0022;
        public static final int MT6252 = 0x0025;
        public static final int MT6921B = 0x0028;
        public static final int MT6276 = 0x0080;
        public static final int MT6251 = 0x0081;
        public static final int MT6256 = 0x0082;
        public static final int MT6276M = 0x0083;
        public static final int MT6276W = 0x0084;
        public static final int MT6255 = 0x0085;
        public static final int MT6250 = 0x0088;
        public static final int MT6280 = 0x0089;
        public static final int MT6260 = 0x008B;
        public static final int MT6261_Dev = 0x008D;
        public static final int MT6261 = 0x008E;
        public static final int MT2501 = 0x008F;
        public static final int MT2502 = 0x0090;

        /**
         * The three values at the end are markers rather than chips and lie outside the chip code
         * sequence above.
         */
        public static final int BBCHIP_TYPE_END = 0xFFFF;
        public static final int AUTO_DETECT_BBCHIP = 0x00FE;
        public static final int UNKNOWN_BBCHIP_TYPE = 0x00FF;
    }

    public enum Feature_Check_Type {
        FEATURE_CHECK_WITH_ARM_BL, FEATURE_CHECK_WITH_MAUI, FEATURE_CHECK_WITH_EXT_BL,
    }

    /**
     * loadRegionImages passes RAW to parseGfhHeader, which stores it in the entry's partitionType.
     */
    public enum PartitionType {
        RAW, YAFFS, RESERVED
    }
}
