package com.mediatek.camera.service;

import android.os.Binder;

/**
 * Binder returned from onBind; gives the bound side access to the service instance.
 */
public class MtkCameraLocalBinder extends Binder {
    /**
     * Returns null if onBind has not yet run.
     */
    public MtkCameraAPService getService() {
        return MtkCameraAPService.getService();
    }

    protected MtkCameraLocalBinder() {

    }
}
