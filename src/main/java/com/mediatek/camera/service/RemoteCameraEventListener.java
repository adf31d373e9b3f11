package com.mediatek.camera.service;

/**
 * <br>
 * <b>Interface: RemoteCameraEventListener</b><br>
 * This is an interface for SP Controller event callback.
 */

public interface RemoteCameraEventListener {
    public final static int ACTION_START_ACTIVITY = 1;
    public final static int ACTION_TAKE_PICTURE = 2;
    public final static int ACTION_EXIT_ACTIVITY = 3;
    public final static int ACTION_PREVIEW = 4;
    public final static int ACTION_EXIT_FROM_SP = 5;

    /**
     * Receives both locally raised ACTION_ values and codes parsed from remote messages, without
     * range checks.
     */
    public void notifyRemoteCameraEvent(int action);
}
