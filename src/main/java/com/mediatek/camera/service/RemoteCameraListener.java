/*
 * MtkCameraAPService.start installs this listener, and it routes each camera event outward. Open,
 * close, exit and picture events go through the shared RemoteCameraController, while preview
 * frames go to the DataSyncController.
 */
package com.mediatek.camera.service;

import android.content.Context;
import android.util.Log;

import com.mediatek.ctrl.sync.DataSyncController;

/**
 * Forwards camera callbacks to the RemoteCameraController and the DataSyncController.
 */
class RemoteCameraListener implements MtkCameraApListener {
    private static final String TAG = "AppManager/Camera/Listener";
    /**
     * Taken once at construction; since getInstance keeps a single instance, every listener shares
     * this controller.
     */
    private RemoteCameraController controller = RemoteCameraController.getInstance();

    private Context mContext;
    public RemoteCameraListener(Context context) {
        mContext = context;
    }

    @Override
    public void onMtkCameraApOpened() {
        Log.i(TAG, "RemoteCameraListener#onMtkCameraApOpened");
        controller.sendOnStart(true);
    }

    @Override
    public void onMtkCameraApClosed() {
        Log.i(TAG, "RemoteCameraListener#onMtkCameraApClosed");
        controller.sendOnDestory();
    }

    @Override
    public void onMtkCameraApCrashed() {
        Log.i(TAG, "RemoteCameraListener#onMtkCameraApCrashed");
        controller.sendOnApCrashed();
    }

    @Override
    public void onPreviewFrame(byte[] previewData) {
        Log.i(TAG, "RemoteCameraListener#onPreviewFrame");

        // The sync controller is looked up with the stored context on every frame rather than kept
        // in a field.
        DataSyncController.getInstance(mContext).sendPreviewData(previewData);
    }

    @Override
    public void onPictureTaken(byte[] pictureData) {
        Log.i(TAG, "RemoteCameraListener#onPictureTaken");
        // Sent as a capture command whose header carries the picture's byte length.
        controller.sendPicture(pictureData);
    }

}
