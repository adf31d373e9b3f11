package com.mediatek.camera.addition.remotecamera.service;

/** What the camera service calls back on its client. */
interface ICameraClientCallback {
    void onPreviewFrame(in byte[] previewData);
    void onPictureTaken(in byte[] pictureData);
    void cameraServerApExit();
}
