/*
 * Process-wide singleton holding two status values, the proximity alert state and the find-me
 * status, each with its own listener list. A setter stores the new value and then calls
 * onStatusChange on every listener of that kind, passing nothing, so listeners read the value back
 * through the matching getter.
 */
package com.mediatek.leprofiles;

import java.util.ArrayList;
import java.util.Iterator;

public class PxpFmStatusRegister {
    public static final int FIND_ME_STATUS_DISABLED = 0;
    public static final int FIND_ME_STATUS_NORMAL = 1;
    public static final int FIND_ME_STATUS_USING = 2;

    private static PxpFmStatusRegister instance = null;
    private ArrayList<PxpFmStatusChangeListener> pxpListeners = new ArrayList<PxpFmStatusChangeListener>();
    private ArrayList<PxpFmStatusChangeListener> fmListeners = new ArrayList<PxpFmStatusChangeListener>();
    private int pxpAlertStatus = BlePxpFmpConstants.STATE_NO_ALERT;
    /**
     * Starts DISABLED; LocalBluetoothLEManager.findTargetDevice moves it to USING or NORMAL.
     */
    private int findMeStatus = FIND_ME_STATUS_DISABLED;

    public static PxpFmStatusRegister getInstance() {
        if (instance == null) {
            instance = new PxpFmStatusRegister();
        }
        return instance;
    }

    private PxpFmStatusRegister() {
    }

    /**
     * A listener already in the list (by equals) is not added again, so each one is notified once
     * per change.
     */
    public void registerPxpListener(PxpFmStatusChangeListener listener) {
        if (!pxpListeners.contains(listener)) {
            pxpListeners.add(listener);
        }
    }

    public void unregisterPxpListener(PxpFmStatusChangeListener listener) {
        // Removing a listener that was never registered leaves the list unchanged.
        pxpListeners.remove(listener);
    }

    public void registerFmListener(PxpFmStatusChangeListener listener) {
        if (!fmListeners.contains(listener)) {
            fmListeners.add(listener);
        }
    }

    public void unregisterFmListener(PxpFmStatusChangeListener listener) {
        fmListeners.remove(listener);
    }

    public void setPxpAlertStatus(int pxpAlertStatus) {
        this.pxpAlertStatus = pxpAlertStatus;
        notifyPxpListeners();
    }

    public int getPxpAlertStatus() {
        return pxpAlertStatus;
    }

    /**
     * Listeners run in registration order on the caller's thread. One that registers or
     * unregisters a PXP listener from inside onStatusChange makes the iterator throw
     * ConcurrentModificationException.
     */
    private void notifyPxpListeners() {
        Iterator<PxpFmStatusChangeListener> iterator = pxpListeners.iterator();
        while (iterator.hasNext()) {
            PxpFmStatusChangeListener listener = iterator.next();
            listener.onStatusChange();
        }
    }

    public void setFindMeStatus(int findMeStatus) {
        this.findMeStatus = findMeStatus;
        notifyFmListeners();
    }

    public int getFindMeStatus() {
        return findMeStatus;
    }

    private void notifyFmListeners() {
        Iterator<PxpFmStatusChangeListener> iterator = fmListeners.iterator();
        while (iterator.hasNext()) {
            PxpFmStatusChangeListener listener = iterator.next();
            listener.onStatusChange();
        }
    }
}
