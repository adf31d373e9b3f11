/*
 * PxpGattClientProxy calls it once per calibration, with five path losses averaged.
 */
package com.mediatek.leprofiles.fmppxp;

/**
 * Receives the path-loss threshold that a calibration worked out.
 */
public interface CalibrateListener {
    void onCalibrateDone(int threshold);
}
