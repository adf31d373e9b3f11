/*
 * Process-wide singleton that turns a bitmask of profile flags into the matching Bluetooth LE
 * server and client proxies, then forwards app calls to whichever proxies exist. init must run
 * first: it stores the context and, only on API 18 or later, creates the proxies and starts a
 * server initialisation thread with this manager. Each method that forwards to a proxy field
 * checks it for null and does nothing when that profile was not enabled. Find-me calls also update
 * PxpFmStatusRegister so its listeners see the new status.
 */
package com.mediatek.leprofiles;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mediatek.leprofiles.anp.AnpGattServerProxy;
import com.mediatek.leprofiles.bas.BasGattClientProxy;
import com.mediatek.leprofiles.bas.BatteryChangeListener;
import com.mediatek.leprofiles.fmppxp.CalibrateListener;
import com.mediatek.leprofiles.fmppxp.FmpGattClientProxy;
import com.mediatek.leprofiles.fmppxp.FmpGattServerProxy;
import com.mediatek.leprofiles.fmppxp.FmpServerAlerter;
import com.mediatek.leprofiles.fmppxp.PxpEventProcessor;
import com.mediatek.leprofiles.fmppxp.PxpGattClientProxy;
import com.mediatek.leprofiles.hr.HRListener;
import com.mediatek.leprofiles.hr.HeartRateClientProxy;
import com.mediatek.leprofiles.pdms.PDMSClientProxy;
import com.mediatek.leprofiles.pdms.PDMSListener;
import com.mediatek.leprofiles.timeformat.TimeFormatProxy;
import com.mediatek.leprofiles.tip.CtsGattServerProxy;

import java.util.ArrayList;

public class LocalBluetoothLEManager {
    private static final String TAG = "[refactorPxp][LocalBluetoothLEManager]";
    /**
     * Lazily created by getInstance; the constructor is private, so that is the only way to get
     * one.
     */
    private static LocalBluetoothLEManager instance = null;
    private PxpGattClientProxy pxpClientProxy = null;
    private FmpGattClientProxy fmpClientProxy = null;
    private Context mContext;
    /**
     * Server proxies created by initProfiles from the server flags; each stays null when its flag
     * is absent, and all are assigned before the init thread starts.
     */
    LeServer fmpServer = null;
    LeServer ctsServer = null;
    LeServer anpServer = null;
    LeServer timeFormatServer = null;
    private BasGattClientProxy basClientProxy = null;
    /**
     * Package-visible and never assigned here; onBluetoothStatusChange skips the callback while it
     * is null.
     */
    BluetoothStatusListener bluetoothStatusListener = null;
    private Thread initThread = null;
    /**
     * Raw list of customised servers supplied through addCustomizedLeServers; null until then.
     */
    ArrayList customizedLeServers = null;
    private HeartRateClientProxy heartRateClientProxy = null;
    private PDMSClientProxy pdmsClientProxy = null;
    

    /**
     * get LocalBluetoothLEManager instance
     * @return LocalBluetoothLEManager object
     */
    public static synchronized LocalBluetoothLEManager getInstance() {
        // Creation happens inside the synchronized method, so concurrent first calls still produce
        // one instance.
        if (instance == null) {
            instance = new LocalBluetoothLEManager();
        }
        return instance;
    }

    private LocalBluetoothLEManager() {
    }

    public void init(Context context, int supportedProfiles) {
        mContext = context;
        // Below API 18 only the context is kept, so every proxy field stays null and the
        // proxy-forwarding methods do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.d(TAG, "supported profiles = " + supportedProfiles);
            initProfiles(mContext, supportedProfiles);
        }
    }

    private void initProfiles(Context context, int supportedProfiles) {
        Log.d(TAG, "[initFwk] mIsFwkInited is false, do init action: " + supportedProfiles);

        // Each flag is tested with a bitwise AND. For example, 0x26 (0x20 ANP server, 0x04 PXP
        // client, 0x02 FMP server) creates the FMP and ANP servers here and the PXP and FMP client
        // proxies below, while CTS, time format and BAS stay null.
        if (((supportedProfiles) & BlePxpFmpConstants.GattFeaturFlags.FLAG_SUPPORT_FMP_SERVER)
                > 0) {
            fmpServer = FmpGattServerProxy.getInstance(context);
        }

        if (((supportedProfiles) & BlePxpFmpConstants.GattFeaturFlags.FLAG_SUPPORT_TIP_SERVER)
                > 0) {
            ctsServer = CtsGattServerProxy.getInstance(context);
        }

        if (((supportedProfiles) & BlePxpFmpConstants.GattFeaturFlags.FLAG_SUPPORT_ANP_SERVER)
                > 0) {
            anpServer = AnpGattServerProxy.getInstance(context);
        }

        if (((supportedProfiles) & BlePxpFmpConstants.GattFeaturFlags.FLAG_SUPPORT_TIME_FORMAT_SERVER)
                > 0) {
            timeFormatServer = TimeFormatProxy.getInstance(context);
        }

        // The server fields above are written before start(), so the thread sees them; the client
        // proxies below are created while the thread is already running.
        initThread = new LeServerInitThread(this, context);
        initThread.start();

        if (((supportedProfiles) & BlePxpFmpConstants.GattFeaturFlags.FLAG_SUPPORT_PXP_CLIENT)
                > 0) {
            pxpClientProxy = PxpGattClientProxy.getInstance(context);
        }
        // The FMP client proxy is also created for the PXP client flag alone, so a mask of 0x04
        // still gets find-me support.
        if ((((supportedProfiles) & BlePxpFmpConstants.GattFeaturFlags.FLAG_SUPPORT_FMP_CLIENT)
                > 0) ||
                (((supportedProfiles) & BlePxpFmpConstants.GattFeaturFlags.FLAG_SUPPORT_PXP_CLIENT)
                    > 0)) {
            fmpClientProxy = FmpGattClientProxy.getInstance();
        }

        if (((supportedProfiles) & BlePxpFmpConstants.GattFeaturFlags.FLAG_SUPPORT_BAS_CLIENT)
                > 0) {
            basClientProxy = BasGattClientProxy.getInstance();
        }

        if (((supportedProfiles) & BlePxpFmpConstants.GattFeaturFlags.FLAG_SUPPORT_HR_CLIENT)
                    > 0) {
            heartRateClientProxy = HeartRateClientProxy.getInstance();
            Log.d(TAG, "[initFwk][Fit] HeartRateClientProxy: " + heartRateClientProxy);
        }

        if (((supportedProfiles) & BlePxpFmpConstants.GattFeaturFlags.FLAG_SUPPORT_PDMS_CLIENT)
                    > 0) {
            pdmsClientProxy = PDMSClientProxy.getInstance();
            Log.d(TAG, "[initFwk][Fit] PDMSClientProxy: " + pdmsClientProxy);
        }
    }

    /**
     * Sends the level to the remote target, then records find-me as in use for mild or high and as
     * normal for anything else. For example, 0x02 sets USING and 0x00 sets NORMAL, each notifying
     * the find-me listeners. Without an FMP client proxy, neither the send nor the status change
     * happens.
     */
    public void findTargetDevice(int alertLevel) {
        if (fmpClientProxy != null) {
            fmpClientProxy.findTarget(alertLevel);
            if ((alertLevel == BlePxpFmpConstants.FMP_LEVEL_HIGH)
                    || (alertLevel == BlePxpFmpConstants.FMP_LEVEL_MILD)) {
                PxpFmStatusRegister.getInstance()
                        .setFindMeStatus(PxpFmStatusRegister.FIND_ME_STATUS_USING);
            } else {
                PxpFmStatusRegister.getInstance()
                        .setFindMeStatus(PxpFmStatusRegister.FIND_ME_STATUS_NORMAL);
            }
        }
    }

    /**
     * Send message to remote to stop alert.
     */
    public final void stopRemotePxpAlert(BluetoothDevice device) {
        // Returns without effect when the PXP client profile was not enabled.
        if (pxpClientProxy == null) {
            return;
        }
        pxpClientProxy.stopRemoteAlert();
    }

    public void updatePxpParams(boolean isSupportLinkLoss, boolean tcs, int thresh,
            int alertLevel, boolean isObliqueAngleAlert, int sampleRate,
            int disConnectIntervalValue) {
        Log.d(TAG, "updatePxpParams + alertEnable = " + isSupportLinkLoss);
        // Parameters pass through unchanged; the call is dropped if the PXP client proxy is
        // missing or the API level is below 18.
        if (pxpClientProxy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pxpClientProxy.setPxpParameters(isSupportLinkLoss, tcs, thresh, alertLevel,
                    isObliqueAngleAlert, sampleRate, disConnectIntervalValue);
        }
    }

    /**
     * set RssiPolisher params.
     */
    public void setRssiPolisherParameters(int maxRssi, int minRssi, float fine) {
        if (pxpClientProxy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pxpClientProxy.setRssiPolisherParameters(maxRssi, minRssi, fine);
        }
    }

    /**
     * Set a customer pxp event processor.
     */
    public void setCustomerPxpEventProcessor(PxpEventProcessor pxpEventProcessor) {
        if (pxpClientProxy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pxpClientProxy.setCustomerPxpEventProcessor(pxpEventProcessor);
        }
    }

    /**
     * Notify pxp alert changed.
     * 
     * <p>{@link BlePxpFmpConstants#STATE_NO_ALERT state no alert}
     *    {@link BlePxpFmpConstants#STATE_DISCONNECTED_ALERT state disconnected alert}
     *    {@link BlePxpFmpConstants#STATE_IN_RANGE_ALERT state in range alert}
     *    {@link BlePxpFmpConstants#STATE_OUT_RANGE_ALERT state out range alert}
     * 
     * @param alertStatusState : current alert status.
     */
    public void notifyPxpAlertChanged(int alertStatusState) {
        if (pxpClientProxy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The state is forwarded as given, with no range check against the STATE_ constants.
            pxpClientProxy.rangeAlertNotifyUxAndInformRemote(alertStatusState);
        }
    }

    /**
     * Calibrate threshold.
     * 
     * @param listener :Listener for user when calibrate done.
     * @param best : Best calibrate value.
     */
    public void calibrateAlertThreshold(CalibrateListener listener, long best) {
        if (pxpClientProxy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // When PXP is unavailable, the listener is not handed to any proxy.
            pxpClientProxy.calibrateAlertThreshold(listener, best);
        }
    }

    /**
     * Adapter state changed.
     * 
     * @param state : true when bluetooth is turned on, false when turned off.
     */
    public void onBluetoothStatusChange(boolean state) {
        // Below API 18 the change is ignored; otherwise true goes to onBluetoothOn and false to
        // onBluetoothOff, provided a listener has been set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        if (state) {
            if (bluetoothStatusListener != null) {
                bluetoothStatusListener.onBluetoothOn();
            }
        } else {
            if (bluetoothStatusListener != null) {
                bluetoothStatusListener.onBluetoothOff();
            }
        }
    }

    /**
     * register battery level info in bas client proxy.
     */
    public void registerBatteryLevelListener(BatteryChangeListener listener) {
        // Registration is dropped when the battery client profile was not enabled in init.
        if (basClientProxy == null) {
            return;
        }
        basClientProxy.registerBatteryChangeListener(listener);
    }

    /**
     * unregister battery level info in bas client proxy.
     */
    public void unregisterBatteryLevelListener() {
        if (basClientProxy == null) {
            return;
        }
        basClientProxy.unregisterBatteryChangeListener();
    }

    /**
     * Registers the Pdms listener.
     */
    public void registerPDMSListener(PDMSListener listener) {
        Log.d(TAG, "[Fit]registerPDMSListenern: " + listener + " " + pdmsClientProxy);
        if (pdmsClientProxy == null) {
            return;
        }
        pdmsClientProxy.registerPDMSListener(listener);
    }

    /**
     * Un Registers the Pdms listener.
     */
    public void unregisterPDMSListener() {
        if (pdmsClientProxy != null) {
            pdmsClientProxy.unregisterPDMSListener();
        }
    }

    /**
     * Registers the HR listener.
     */
    public void registerHRListener(HRListener listener) {
        Log.d(TAG, "[Fit]registerHRListener: " + listener + " " + heartRateClientProxy);
        // Like battery, HR and PDMS registration return quietly when their proxy was not created,
        // so callers get no sign the listener was ignored.
        if (heartRateClientProxy == null) {
            return;
        }
        heartRateClientProxy.registerHRListener(listener);
    }

    /**
     * Un Registers the HR listener.
     */
    public void unregisterHRListener() {
        if (heartRateClientProxy != null) {
            heartRateClientProxy.unregisterHReListener();
        }
    }

    /**
     * Used to fill in customized server instances
     */
    public void addCustomizedLeServers(ArrayList customized) {
        // Stores the given list reference itself, replacing any earlier one, so later changes to
        // the caller's list show through this field.
        customizedLeServers = customized;
    }

    public void setCustomizedAlerter(FmpServerAlerter customizedAlerter) {
        // Needs init to have stored a context. It calls FmpGattServerProxy.getInstance directly
        // instead of using fmpServer, so it runs even without the FMP server flag or below API 18.
        // A null alerter or missing context only logs an error.
        if (mContext != null && customizedAlerter != null) {
            FmpGattServerProxy.getInstance(mContext).setCustomizedAlerter(customizedAlerter);
        } else {
            Log.e(TAG, "setCustomizedAlerter failed");
        }
    }
}
