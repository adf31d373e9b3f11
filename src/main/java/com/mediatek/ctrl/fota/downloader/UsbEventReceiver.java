/*
 * Turns broadcast intents into status reports on the shared static callback
 * CommUtil.sDownloadInterface and updates the CommUtil instance it was built with. A detach
 * reports 1 and then releases the device, a download success reports 3 and then unregisters the
 * filter, and the other CommUtil actions map to 2, 4, 5, 6 and 7. The permission reply drives
 * commUtil.permissionState to 1, then to 2 when granted with a device held or to 3 when denied. An
 * attach event does nothing.
 */
package com.mediatek.ctrl.fota.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

class UsbEventReceiver extends BroadcastReceiver {

    final CommUtil commUtil;

    UsbEventReceiver(CommUtil commUtil) {
        super();
        this.commUtil = commUtil;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("Downloader/CommUtil", "on broadcastreceiver:" + action);
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            CommUtil.sDownloadInterface
                                        .onStatus(StatusCodes.STATUS_DETACHED);
            // The status is reported before the device is released.
            commUtil.releaseDevice();
        }
        if (action.equals(CommUtil.DOWNLOAD_FAIL)) {
            CommUtil.sDownloadInterface
                                        .onStatus(StatusCodes.STATUS_FAILED);
        }
        if (action.equals(CommUtil.DOWNLOAD_SUCCESSFULLY)) {
            CommUtil.sDownloadInterface
                                        .onStatus(StatusCodes.STATUS_SUCCESS_G);
            // Only the success action unregisters the filter; the failure actions leave it
            // registered.
            commUtil.unregisterFilter();
        }
        if (action.equals(CommUtil.NO_DEVICE_FIND)) {
            CommUtil.sDownloadInterface
                                        .onStatus(StatusCodes.STATUS_NO_DEVICE);
        }
        if (action.equals(CommUtil.NO_USB_HOST_FEATURE)) {
            CommUtil.sDownloadInterface
                                        .onStatus(StatusCodes.STATUS_NO_FEATURE);
        }
        if (action.equals(CommUtil.LOAD_DEVICE_MISMATCH)) {
            CommUtil.sDownloadInterface
                                        .onStatus(StatusCodes.STATUS_MISMATCH);
        }
        if (action.equals(CommUtil.LOAD_NOT_RIGHT)) {
            CommUtil.sDownloadInterface
                                        .onStatus(StatusCodes.STATUS_WRONG_LOAD);
        }
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
    
        }
        if ("com.android.example.USB_PERMISSION".equals(action)) {
            // State 1 records that a permission reply arrived, before its verdict is known.
            commUtil.permissionState = 1;
            synchronized (this) {
                // Granted with no device held leaves the state at 1 and reports nothing to the
                // callback.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (commUtil.usbDevice != null) {
                        commUtil.permissionState = 2;
                        Log.i("Downloader/CommUtil", "get permission from UI");
                    } else {
                        Log.i("Downloader/CommUtil", "No USB device");
                    }
                } else {
                    // A denial is reported with Downloader.USB_PERMISSION_DENY, a code defined on
                    // Downloader rather than in StatusCodes.
                    commUtil.permissionState = 3;
                    CommUtil.sDownloadInterface
                                                .onStatus(Downloader.USB_PERMISSION_DENY);
                    Log.d("Downloader/CommUtil",
                                "permission denied for device from UI");
                }
            }
        }
    }
}
