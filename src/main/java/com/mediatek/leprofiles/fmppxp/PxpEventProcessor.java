/*
 * Set through PxpGattClientProxy.setCustomerPxpEventProcessor, it receives every range and
 * disconnect transition, even when alerts are disabled.
 */
package com.mediatek.leprofiles.fmppxp;

/**
 * Decides, in place of the built-in alert, what to do with a proximity event: the state the watch
 * has moved to (BlePxpFmpConstants.STATE_NO_ALERT, STATE_DISCONNECTED_ALERT or
 * STATE_OUT_RANGE_ALERT).
 */
public interface PxpEventProcessor {
    void onPxpEvent(int state);
}
