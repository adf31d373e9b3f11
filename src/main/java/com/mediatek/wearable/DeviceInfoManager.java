/*
 * A process-wide singleton that fetches the watch's device information and renames the device over
 * the command channel. requestDeviceInfo answers at once from DeviceInfoCache when possible;
 * otherwise it queues the listener and sends at most one info command while infoRequest marks one
 * as in flight. handleDeviceInfo parses the reply, caches it, notifies every queued listener and
 * clears the queue. Renaming keeps a single listener: modifyDeviceName stores it and sends a
 * header plus raw name bytes, and handleDeviceName delivers the decoded reply to it once.
 */
package com.mediatek.wearable;

import android.util.Log;

import java.util.ArrayList;

public class DeviceInfoManager
{
    public static final String EXTRA_DATA = "EXTRA_DATA";
    /**
     * Number of space-separated header fields in a reply before the payload starts; for the bytes
     * "a b c d XYZ" the scan stops just after the fourth space, leaving "XYZ".
     */
    public static final int FIELD_COUNT = 4;
    public static final String MODULE_NAME = "mtk_deviceinfo";
    public static final String OP_GET_INFO = "0";
    public static final String OP_SET_NAME = "1";
    public static final String PARAM_NONE = "0";
    public static final String SERVICE_NAME = "bnsrv_device";
    private static final String TAG = "[wearable]DeviceInfoManager";
    private static DeviceInfoManager instance;
    private ArrayList<DeviceInfoListener> infoListeners = new ArrayList<DeviceInfoListener>();
    /**
     * Non-null while an info command is outstanding; requestDeviceInfo uses it to avoid sending a
     * duplicate command.
     */
    private PendingRequest infoRequest;
    /**
     * Only one rename listener is held, so a second modifyDeviceName call before a reply replaces
     * the first.
     */
    private DeviceNameListener nameListener;
    private PendingRequest nameRequest;

    private DeviceInfoManager()
    {
    }

    /**
     * Lazy creation is synchronized so concurrent first calls still share one instance.
     */
    public static synchronized DeviceInfoManager getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceInfoManager();
        }
        return instance;
    }

    public void handleDeviceInfo(byte[] data)
    {
        Log.d(TAG, "[onReceiveDeviceInfo] begin");
        DeviceInfo deviceInfo = null;
        int i = 0;
        int j = 0;
        byte payload[];
        try{
        // skip the four space-separated header fields
        while (j < data.length && i != FIELD_COUNT)
        {
            if (data[j] == ' ')
            {
                i++;
            }
            j++;
        }
        // With fewer than four spaces nothing is parsed and the listeners stay queued for the next
        // reply.
        if (i == FIELD_COUNT)
        {
            // If the fourth space is the last byte, the payload is empty and parse receives a
            // zero-length array.
            payload = new byte[data.length - j];
            System.arraycopy(data, j, payload, 0, data.length - j);
            deviceInfo = new DeviceInfo();
            deviceInfo.parse(payload);
            // The cache key is the currently connected remote device's address, not anything read
            // from the reply.
            deviceInfo.setAddress(WearableManager.getInstance().getRemoteDevice().getAddress());
            DeviceInfoCache.save(deviceInfo);
            // Entries may be null because requestDeviceInfo queues the listener unchecked; those
            // are skipped.
            for (int k = 0; k < infoListeners.size(); k++)
            {
                if (infoListeners.get(k) != null)
                {
                    infoListeners.get(k).notifyDeviceInfo(deviceInfo);
                }
            }

            // Clearing after delivery means each queued listener hears about one reply only.
            infoListeners.clear();
            infoRequest = null;
        }
        }catch(Exception exception){
        	exception.printStackTrace();
        }
        // Any reply, parsed or not, ends the request in flight, so the next uncached request sends
        // a new command.
        infoRequest = null;
    }

    public void handleDeviceName(byte[] data)
    {
        Log.d(TAG, "[onReceiveName] begin");
        int i = 0;
        int j = 0;
        String name = null;
        byte nameBytes[];
        try{
        // skip the four space-separated header fields
        while (j < data.length && i != FIELD_COUNT)
        {
            if (data[j] == ' ')
            {
                i++;
            }
            j++;
        }
        // With fewer than four spaces the name is dropped and the listener stays set.
        if (i == FIELD_COUNT)
        {
            nameBytes = new byte[data.length - j];
            System.arraycopy(data, j, nameBytes, 0, data.length - j);
            // Decodes with the platform default charset, matching the getBytes call used when
            // sending.
            name = new String(nameBytes);
            if (nameListener != null)
            {
                nameListener.notifyDeviceName(name);
                // Cleared so the rename listener fires at most once.
                nameListener = null;
            }
        }
        }catch(Exception exception){
        	exception.printStackTrace();
        }
    }

    public void requestDeviceInfo(String address, DeviceInfoListener listener)
    {
        boolean flag = DeviceInfoCache.isCached(address);
        Log.d(TAG, "[getDeviceInfo] isCache = " + flag);
        // A cached address is answered synchronously and no command is sent.
        if (flag)
        {
            DeviceInfo deviceInfo = DeviceInfoCache.getDeviceInfo(address);
            if (listener != null)
            {
                listener.notifyDeviceInfo(deviceInfo);
            }
        }
        else
        {
            infoListeners.add(listener);
            // When the manager is unavailable the listener stays queued with no command sent; a
            // later uncached request made while available sends it.
            if (infoRequest == null && WearableManager.getInstance().isAvailable())
            {
                sendRequestDeviceInfo();
            }
        }
    }

    public void modifyDeviceName(String name, DeviceNameListener listener)
    {
        nameListener = listener;
        sendRequestChangeName(name);
    }

    private void sendRequestDeviceInfo()
    {
        Log.d(TAG, "[sendRequestDeviceInfo] begin");
        infoRequest = new PendingRequest("DeviceInfo", false, false);
        // The command text is SERVICE_NAME, MODULE_NAME, OP_GET_INFO and two PARAM_NONE fields,
        // each followed by a space.
        infoRequest.addData(LoadJniFunction.getInstance().encodeCommand(9, "bnsrv_device mtk_deviceinfo 0 0 0 "));
        CommandSender.getInstance().send(infoRequest);
    }

    private void sendRequestChangeName(String name)
    {
        Log.d(TAG, "[sendRequestChangeName] begin");
        nameRequest = new PendingRequest("ChangeName", false, false);
        // The length field counts encoded bytes, not characters; for "Watch" the header ends "1 0
        // 5 ".
        String header = "bnsrv_device mtk_deviceinfo 1 0 " + name.getBytes().length + " ";
        nameRequest.addData(LoadJniFunction.getInstance().encodeCommand(9, header));
        // The name travels as a second raw chunk after the encoded header, not passed through
        // encodeCommand.
        nameRequest.addData(name.getBytes());
        CommandSender.getInstance().send(nameRequest);
    }
}
