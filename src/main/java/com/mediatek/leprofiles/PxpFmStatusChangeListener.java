/*
 * Carries no arguments; a listener learns only that some status changed.
 */
package com.mediatek.leprofiles;

/**
 * Told each time PxpFmStatusRegister's proximity or find-me status is set.
 */
public interface PxpFmStatusChangeListener {
    void onStatusChange();
}
