package com.mediatek.camera.service;

/**
 * Camera server listener interface,developer can listen to the callbacks about preview frame/picture taken/camera close/camera open/camera crashed.
 */
interface MtkCameraApListener {

    /** Camera client open finish callback. */
    void onMtkCameraApOpened();

    /** Camera client close callback. */
    void onMtkCameraApClosed();

    /**
     * Called when the camera server side exits.
     */
    void onMtkCameraApCrashed();

    /**
     * Preview frame callback.
     *
     * @param previewData Camera preview frame data.
     */
    public void onPreviewFrame(byte[] previewData);

    /**
     * PictureTaken callback.
     *
     * @param pictureData Camera picture data.
     */
    public void onPictureTaken(byte[] pictureData);

}
