package com.mediatek.camera.service;

import android.util.Log;

import com.mediatek.camera.addition.remotecamera.service.ICameraClientCallback;

/**
 * Camera client side callback; forwards the camera service's callbacks to the service's listener.
 */
class CameraClientCallback extends ICameraClientCallback.Stub {
    private static final String TAG = "AppManager/Camera/MtkService";
    final MtkCameraAPService service;

    CameraClientCallback(MtkCameraAPService service) {
        this.service = service;
    }

    /**
     * Frames are forwarded only while the service is alive and a listener is set. The listener is
     * read once, since onUnbind may clear it meanwhile. A null previewData would throw in the log
     * line.
     */
    @Override
    public void onPreviewFrame(byte[] previewData) {
        Log.i(TAG, "onPreviewFrame previewData length = " + previewData.length + " mIsServiceAlive = " + service.serviceAlive);
        MtkCameraApListener listener = service.listener;
        if (service.serviceAlive && listener != null) {
            listener.onPreviewFrame(previewData);
        }
    }

    @Override
    public void onPictureTaken(byte[] pictureData) {
        Log.i(TAG, "onPictureTaken pictureData length = " + pictureData.length + " mIsServiceAlive = " + service.serviceAlive);
        MtkCameraApListener listener = service.listener;
        if (service.serviceAlive && listener != null) {
            listener.onPictureTaken(pictureData);
        }

    }

    @Override
    public void cameraServerApExit() {
        // The Throwable is logged only to record the calling stack.
        Log.i(TAG, "cameraServerExit received", new Throwable());
        MtkCameraApListener listener = service.listener;
        if (service.serviceAlive && listener != null) {
            listener.onMtkCameraApCrashed();
        }

    }

}
