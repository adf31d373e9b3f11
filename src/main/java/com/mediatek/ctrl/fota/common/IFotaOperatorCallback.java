package com.mediatek.ctrl.fota.common;

/**
* Interface defines wearable FOTA operator callback function.
*/
public interface IFotaOperatorCallback {

    /**
    * Called when the connection state changes.
    * @param state
    *        connection state
    */
    public void onConnectionStateChange(int state);
    /**
    * Called with the current progress.
    * @param progress
    *        progress
    */
    public void onProgress(int progress);
    /**
    * Called when a status is received.
    * @param status
    *        current status
    */
    public void onStatusReceived(int status);
    /**
    * Called when customer info is received.
    * @param customerInfo
    *        customer info
    */
    public void onCustomerInfoReceived(String customerInfo);
    /**
    * Called when version info is received.
    * @param version
    *        version info related to FOTA.
    */
    public void onFotaVersionReceived(FotaVersion version);
    /**
    * Called when the FOTA type is received.
    * @param fotaType
    *        FOTA type
    */
    public void onFotaTypeReceived(int fotaType);
}
