package com.mediatek.wearable;

import android.util.Log;

import java.util.ArrayList;

public class DeviceInfoManager
{
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final int FIELD_COUNT = 4;
    public static final String MODULE_NAME = "mtk_deviceinfo";
    public static final String OP_GET_INFO = "0";
    public static final String OP_SET_NAME = "1";
    public static final String PARAM_NONE = "0";
    public static final String SERVICE_NAME = "bnsrv_device";
    private static final String TAG = "[wearable]DeviceInfoManager";
    private static DeviceInfoManager instance;
    private ArrayList infoListeners = new ArrayList();
    private PendingRequest infoRequest;
    private DeviceNameListener nameListener;
    private PendingRequest nameRequest;

    private DeviceInfoManager()
    {
    }

    public static synchronized DeviceInfoManager getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceInfoManager();
        }
        return instance;
    }

    public void handleDeviceInfo(byte[] abyte0)
    {
        Log.d("[wearable]DeviceInfoManager", "[onReceiveDeviceInfo] begin");
        DeviceInfo deviceInfo = null;
        int i = 0;
        int j = 0;
        byte abyte1[];
        try{
        // skip the four space-separated header fields
        while (j < abyte0.length && i != 4)
        {
            if (abyte0[j] == 32)
            {
                i++;
            }
            j++;
        }
        // With fewer than four spaces nothing is parsed and the listeners stay queued for the next
        // reply.
        if (i == 4)
        {
            abyte1 = new byte[abyte0.length - j];
            System.arraycopy(abyte0, j, abyte1, 0, abyte0.length - j);
            deviceInfo = new DeviceInfo();
            deviceInfo.parse(abyte1);
            // The address comes from the currently connected remote device, not from the payload,
            // so the cache is keyed to whichever device is linked now.
            deviceInfo.setAddress(WearableManager.getInstance().getRemoteDevice().getAddress());
            DeviceInfoCache.save(deviceInfo);
            for (int i1 = 0; i1 < infoListeners.size(); i1++)
            {
                if (infoListeners.get(i1) != null)
                {
                    ((DeviceInfoListener)infoListeners.get(i1)).notifyDeviceInfo(deviceInfo);
                }
            }

            // Listeners are one-shot; clearing infoRequest lets the next uncached request send a
            // new command.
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

    public void handleDeviceName(byte[] abyte0)
    {
        Log.d("[wearable]DeviceInfoManager", "[onReceiveName] begin");
        int i = 0;
        int j = 0;
        String s1 = null;
        byte abyte2[];
        try{
        // skip the four space-separated header fields
        while (j < abyte0.length && i != 4)
        {
            if (abyte0[j] == 32)
            {
                i++;
            }
            j++;
        }
        if (i == 4)
        {
            abyte2 = new byte[abyte0.length - j];
            System.arraycopy(abyte0, j, abyte2, 0, abyte0.length - j);
            // Decoded with the platform default charset, matching the getBytes() used when
            // sending.
            s1 = new String(abyte2);
            if (nameListener != null)
            {
                nameListener.notifyDeviceName(s1);
                // The name listener is notified at most once per reply.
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
        Log.d("[wearable]DeviceInfoManager", (new StringBuilder("[getDeviceInfo] isCache = ")).append(flag).toString());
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
            // A null listener is still queued; handleDeviceInfo skips null entries.
            infoListeners.add(listener);
            // Only one info request is in flight at a time; later callers just join the listener
            // list.
            if (infoRequest == null && WearableManager.getInstance().isAvailable())
            {
                sendRequestDeviceInfo();
            }
        }
    }

    public void modifyDeviceName(String name, DeviceNameListener listener)
    {
        // Only one name listener is kept, so a second call replaces the first before its reply
        // arrives.
        nameListener = listener;
        sendRequestChangeName(name);
    }

    private void sendRequestDeviceInfo()
    {
        Log.d("[wearable]DeviceInfoManager", "[sendRequestDeviceInfo] begin");
        infoRequest = new PendingRequest("DeviceInfo", false, false);
        byte abyte0[] = LoadJniFunction.getInstance().encodeCommand(9, "bnsrv_device mtk_deviceinfo 0 0 0 ");
        infoRequest.addData(abyte0);
        CommandSender.getInstance().send(infoRequest);
    }

    private void sendRequestChangeName(String name)
    {
        Log.d("[wearable]DeviceInfoManager", "[sendRequestChangeName] begin");
        nameRequest = new PendingRequest("ChangeName", false, false);
        // The length is the name's byte count, not its char count; e.g. "Watch" gives header
        // "bnsrv_device mtk_deviceinfo 1 0 5 ", and the raw bytes follow it.
        String s = (new StringBuilder("bnsrv_device mtk_deviceinfo 1 0 ")).append(name.getBytes().length).append(" ").toString();
        byte abyte0[] = LoadJniFunction.getInstance().encodeCommand(9, s);
        nameRequest.addData(abyte0);
        byte abyte1[] = name.getBytes();
        nameRequest.addData(abyte1);
        CommandSender.getInstance().send(nameRequest);
    }
}
