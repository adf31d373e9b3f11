/*
 * When the bind from MtkCameraAPService succeeds, this connection turns the binder into the camera
 * service proxy and stores it on the service. It then registers the callback, opens the camera,
 * sets the frame rate and reads the supported features, in that order. Only after all of these
 * succeed is the listener told that the camera is open.
 */
package com.mediatek.camera.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mediatek.camera.addition.remotecamera.service.IMtkCameraService;

/**
 * Monitor the camera client connection state change, and will storing the reference of the camera client service. And will register the camera client callback.
 */
class MtkCameraServiceConnection implements ServiceConnection {
    private static final String TAG = "AppManager/Camera/MtkService";
    final MtkCameraAPService service;

    MtkCameraServiceConnection(MtkCameraAPService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        Log.i(TAG, "onServiceConnected");
        // The proxy is stored on the service before any remote call, so takePicture,
        // setPreviewFrameRate and disconnectService can reach it.
        service.cameraService = IMtkCameraService.Stub.asInterface(binder);
        try {
            // The callback is registered before openCamera so that frames and pictures from the
            // opened camera reach CameraClientCallback.
            service.cameraService.registerCallback(service.cameraCallback);
            service.cameraService.openCamera();
            service.cameraService.setFrameRate(3);// default FPS is 3
            // The parsed list decides whether takePicture will capture; it is allowed to only when
            // "Capture" is among the features.
            service.parseFeatures(service.cameraService.getSupportedFeatureList());

            if (service.listener != null) {
                service.listener.onMtkCameraApOpened();
            }
        } catch (RemoteException e) {
            // A remote failure at any step skips the remaining steps, so the listener never gets
            // onMtkCameraApOpened.
            e.printStackTrace();
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.i(TAG, "onServiceDisconnected");
    }

}
