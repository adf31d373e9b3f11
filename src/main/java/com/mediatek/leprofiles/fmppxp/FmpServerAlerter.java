/*
 * FmpGattServerProxy calls it for each Alert Level write and with 0 on disconnect.
 */
package com.mediatek.leprofiles.fmppxp;

/**
 * Alerts the user when the watch sets the phone's Immediate Alert: level 0 (stop), 1 or 2.
 */
public interface FmpServerAlerter {
    void onAlertLevelChange(int level);
}
