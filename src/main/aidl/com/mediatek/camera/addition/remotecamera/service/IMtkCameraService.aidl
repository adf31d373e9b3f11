package com.mediatek.camera.addition.remotecamera.service;

import com.mediatek.camera.addition.remotecamera.service.ICameraClientCallback;

/** The camera service that the phone's gallery app provides. */
interface IMtkCameraService {
    void registerCallback(ICameraClientCallback callback);
    void unregisterCallback(ICameraClientCallback callback);
    void openCamera();
    void releaseCamera();
    void setFrameRate(int fps);
    String getSupportedFeatureList();
    void capture();
}
