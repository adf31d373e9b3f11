package com.mediatek.leprofiles;

/**
 * Holds one static flag shared by every caller; it reads false until setServiceStatus(true) is
 * called.
 */
public class GattServicesStatusChangeReceiver {
    /**
     * record Gatt Servers Status 
     */
    private static boolean serviceStatus = false;
    
    /**
     * Fill Gatt services Status value
     * @param value true means  all Gatt services are added
     */
    public static final void setServiceStatus(boolean value) {
        serviceStatus = value;
    }
    
    /**
     * is all Gatt services are added
     * @return is all Gatt services are added
     */
    public static final boolean isAllServiceAdded() {
        return serviceStatus;
    }
}
