package com.mediatek.leprofiles;

/**
 * Shared int and string constants for the proximity and find-me profiles. The link-lost, PXP/FMP
 * and FMP alert level groups use the same numbering (0 no, 1 mild, 2 high), so a value from one
 * group compares equal to the same level in another. The proximity states 0 to 3 are a separate
 * scale and are not alert levels. Each GattFeaturFlags value is a distinct bit. They are ORed into
 * the supportedProfiles mask passed to LocalBluetoothLEManager.init. For example, FMP server plus
 * PXP client is 0x02 | 0x04 = 0x06.
 */
public class BlePxpFmpConstants {
    //---- link lost alert level begin ----//

    /**
     * 0, "No Alert"
     */
    public static final int LINK_LOST_ALERT_NO = 0x00;
    /**
     * 1, "Mild Alert"
     */
    public static final int LINK_LOST_ALERT_MILD = 0x01;
    
    /**
     * 2, "High Alert"
     */
    public static final int LINK_LOST_ALERT_HIGH = 0x02;
    //---- link lost alert level end ----//

    //---- range alert type begin ----//

    /**
     * 0
     */
    public static final int RANGE_ALERT_IN = 0x00;
    /**
     * 1
     */
    public static final int RANGE_ALERT_OUT = 0x01;
    
    //---- range alert type end ----//

    //---- proximity state enumeration begin -----//
    /**
     * No alert.
     */
    public static final int STATE_NO_ALERT = 0;
    
    /**
     * Disconnected alert.
     */
    public static final int STATE_DISCONNECTED_ALERT = 1;
    
    /**
     * In range alert.
     */
    public static final int STATE_IN_RANGE_ALERT = 2;
    
    /**
     * out range alert.
     */
    public static final int STATE_OUT_RANGE_ALERT = 3;
    //---- proximity state enumeration end -----//

    //---- Intent action begin ----//
    
    /**
     * Update PXP state action
     */
    public static final String ACTION_PXP_UPDATE_STATE = "com.mediatek.pxpfmp.action.UPDATE_PXP_STATE";
    //---- Intent action end ----//

    //---- Intent address begin -----//
    /**
     * address key.
     */
    public static final String PXP_INTENT_ADDRESS = "address";
    
    /**
     * state key.
     */
    public static final String PXP_INTENT_STATE = "state";
    //---- Intent address end ----//

    //----- pxp fmp alert level begin ----//

    /**
     * No alert.
     */
    public static final int PXP_FMP_LEVEL_NO = 0x00;
    
    /**
     * Mild alert.
     */
    public static final int PXP_FMP_LEVEL_MILD = 0x01;
    
    /**
     * High alert.
     */
    public static final int PXP_FMP_LEVEL_HIGH = 0x02;
    //----- pxp fmp alert level end ----//

    //----- fmp alert level begin ----//
    /**
     * "No Alert"
     */
    public static final int FMP_LEVEL_NO = 0x00;
    
    /**
     * "Mild Alert"
     */
    public static final int FMP_LEVEL_MILD = 0x01;
    
    /**
     * "High Alert"
     */
    public static final int FMP_LEVEL_HIGH = 0x02;
    //----- fmp alert level end ----//

    //----- PXP FMP gatt server feature flag begin ----//

    public class GattFeaturFlags {
        /**
         * support FMP client.
         */
        public static final int FLAG_SUPPORT_FMP_CLIENT = 0x01;
        
        /**
         * support FMP server.
         */
        public static final int FLAG_SUPPORT_FMP_SERVER = 0x02;
        
        /**
         * support PXP client.
         */
        public static final int FLAG_SUPPORT_PXP_CLIENT = 0x04;
        
        /**
         * support BAS client.
         */
        public static final int FLAG_SUPPORT_BAS_CLIENT = 0x08;
        
        /**
         * support CTS server.
         */
        public static final int FLAG_SUPPORT_TIP_SERVER = 0x10;
        
        /**
         * support ANP server.
         */
        public static final int FLAG_SUPPORT_ANP_SERVER = 0x20;

        /**
         * support PDMS Client
         */
        public static final int FLAG_SUPPORT_PDMS_CLIENT = 0x40;

        /**
         * support HR Client
         */
        public static final int FLAG_SUPPORT_HR_CLIENT = 0x80;
        
        /**
         * support time format server.
         */
        public static final int FLAG_SUPPORT_TIME_FORMAT_SERVER = 0x100;
    }
    //----- PXP FMP gatt server feature flag end ----//

}
