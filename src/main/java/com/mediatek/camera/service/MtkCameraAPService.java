package com.mediatek.camera.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.mediatek.camera.addition.remotecamera.service.ICameraClientCallback;
import com.mediatek.camera.addition.remotecamera.service.IMtkCameraService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Service that binds to the MTK camera service and forwards its callbacks.
 */
public class MtkCameraAPService extends Service {
    /**
     * Callbacks are dropped by CameraClientCallback while serviceAlive is false (before onCreate
     * or after onDestroy) or while listener is null.
     */
    private static final String TAG = "AppManager/Camera/MtkService";
    private MtkCameraServiceConnection connection = new MtkCameraServiceConnection(this);
    IMtkCameraService cameraService;
    ICameraClientCallback cameraCallback = new CameraClientCallback(this);

    /**
     * The onBind return value, it is used for the ap side get service instance.
     */
    private final Binder localBinder = new MtkCameraLocalBinder();

    /**
     * Represents current service alive status.
     */
    boolean serviceAlive = false;

    private static final String SUPPORTED_FEATURES_KEY = "supported-features=";
    private static final String CAPTURE_FEATURE = "Capture";

    /**
     * Represents all supported features that supported by current using camera.
     */
    private ArrayList<String> features = new ArrayList<String>();
    /**
     * Listener to deal all the callback that re-directed from CameraServer.
     */
    MtkCameraApListener listener;

    /**
     * Instance stored when binding, so that other modules can get it through the local binder.
     */
    private static MtkCameraAPService instance;

    private boolean launched = false;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // The listener is set before binding, so onServiceConnected has a target for
        // onMtkCameraApOpened.
        start();
        connectService(getApplicationContext());
        // Until the first onBind, getService() and MtkCameraLocalBinder.getService() return null.
        instance = this;

        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        // Must run before release(): disconnectService reports onMtkCameraApClosed through the
        // listener, which release() sets to null.
        disconnectService(getApplicationContext());
        release();

        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        serviceAlive = true;

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        serviceAlive = false;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Checks whether the Gallery package provides the MTK camera service.
     *
     * @return true if the service is found, otherwise false.
     */
    public static boolean isCanLaunchMtkCameraAp(Context context) {
        PackageInfo packageInfo = null;
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
        // An empty package list means the service cannot be found.
        if (packageInfoList.size() <= 0) {
            return false;
        }

        // Only the package com.android.gallery3d is inspected, and only for a service of that
        // exact class name.
        for (int i = 0; i < packageInfoList.size(); i++) {
            packageInfo = packageInfoList.get(i);
            if (!"com.android.gallery3d".equals(packageInfo.packageName)) {
                continue;
            }

            ServiceInfo[] serviceInfos = packageInfo.services;
            if (serviceInfos != null && serviceInfos.length > 0) {
                int serviceSize = serviceInfos.length;
                for (int j = 0; j < serviceSize; j++) {
                    if ("com.mediatek.camera.service.MtkCameraService".equals(serviceInfos[j].name)) {
                        Log.i(TAG, "isCanLaunchMtkCameraAp true");
                        return true;
                    }
                }
            } else {
                // If the gallery package declares no services, the search ends here with false.
                return false;
            }
        }
        return false;
    }

    /**
     * Sets the listener that receives the callbacks re-directed from the camera service.
     */
    private void setListener(MtkCameraApListener listener) {
        this.listener = listener;
    }

    public void start() {
        setListener(new RemoteCameraListener(getApplicationContext()));
    }

    public void release() {
        setListener(null);
    }

    /**
     * Asks the connected camera service to take a picture.
     *
     * @return true if take picture successfully.
     */
    public boolean takePicture() {
        Log.i(TAG, "takePicture begin");
        // The features list stays empty until onServiceConnected has parsed it, so calls made
        // before the connection return false. Returns true when Capture is listed, even if
        // cameraService is null.
        if (features.size() > 0 && features.contains(CAPTURE_FEATURE)) {
            try {
                if (cameraService != null) {
                    cameraService.capture();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "takePicture exception = " + e);
                return false;
            }
            Log.i(TAG, "takePicture end");
            return true;
        }
        Log.i(TAG, "features.size() = " + features.size() +" features.contains(CAPTURE) = "+features.contains(CAPTURE_FEATURE));
        return false;
    }

    /**
     * Returns true when not connected. Returns false only if the remote call throws.
     */
    public boolean setPreviewFrameRate(int fps) {
        try {
            if (cameraService != null) {
                cameraService.setFrameRate(fps);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Binds to the MTK camera service.
     *
     * @param context the application context.
     * @return true if connect success
     */
    private boolean connectService(Context context) {
        Log.i(TAG, "connectMtkCameraAp");

        Intent intent = new Intent();
        intent.setAction("com.mediatek.camera.service.IMtkCameraService");
        // Since Android 5 a service intent must name its package: the gallery app's.
        intent.setPackage("com.android.gallery3d");
        // Records whether bindService accepted the request, not whether the camera was opened.
        launched = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return launched;
    }

    /**
     * Releases the camera and unbinds from the MTK camera service.
     *
     * @param context the application context.
     */
    private void disconnectService(Context context) {
        Log.i(TAG, "disconnectMtkCameraAp");
        try {
            // The callback is unregistered and the camera released while the binder is still
            // bound. A RemoteException skips the remaining steps, but unbindService still runs.
            if (cameraService != null) {
                cameraService.unregisterCallback(cameraCallback);
                cameraService.releaseCamera();
                if (listener != null) {
                    listener.onMtkCameraApClosed();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        unbindService(connection);
    }

    protected static MtkCameraAPService getService() {
        return instance;
    }

    /**
     * Parse the given features, then storing into this service.
     *
     * @param features the supported features in String format.
     */
    void parseFeatures(String features) {
        // Keeps the text after the last "supported-features=" and splits it on commas. For
        // example, "x=1;supported-features=Capture,Preview" yields Capture and Preview. The old
        // list is cleared first, so each connection replaces it.
        StringBuilder featuresBuilder = new StringBuilder(features);
        int featuresBeginPosition = featuresBuilder.lastIndexOf(SUPPORTED_FEATURES_KEY);
        String featuresString = featuresBuilder.substring(featuresBeginPosition + SUPPORTED_FEATURES_KEY.length(), featuresBuilder.length());
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(featuresString);
        this.features.clear();
        for (Iterator<String> iterator = splitter.iterator(); iterator.hasNext();) {
            String feature = iterator.next();
            this.features.add(feature);
            Log.i(TAG, "intializeFeatures add feature =  " + feature);
        }
        Log.i(TAG, "intializeFeatures end");
    }

    public boolean isMTKCameraLaunched() {
        return launched;
    }
}
