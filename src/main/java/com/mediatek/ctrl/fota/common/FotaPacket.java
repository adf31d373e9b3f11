/*
 * Holds one packet as header and payload strings plus three int fields, and toString() joins them
 * into space-separated text. Header and payload are always written, each followed by a space. The
 * ints follow in the order action, data type, data length, and only those that are set appear. For
 * example, header "h", payload "p", action 1 and the other ints unset give "h p 1 ".
 */
package com.mediatek.ctrl.fota.common;

class FotaPacket {

    public final static int DATA_TYPE_BUFFER = 0;
    public final static int DATA_TYPE_FILE = 1;
    public final static int ACTION_REQUEST = 0;
    public final static int ACTION_RESPONSE = 1;
    public final static int ACTION_NOTIFY = 4;
    public final static String DEVICE_INFO_KEY = "bnsrv_device";
    public final static String LANGUAGE_KEY = "language";
    public final static String REMOTE_CAPTURE_KEY = "remotecapture";
    public final static String MTK_DEVICE_INFO_KEY = "mtk_deviceinfo";
    public final static String MTK_LANGUAGE_KEY = "mtk_language";
    public final static String SMARTWATCH_KEY = "smartwatch";
    /**
     * Starts as an empty string rather than null, so a packet whose header is never set still
     * begins its text with a lone space.
     */
    private String header = "";
    private String payload = "";
    // -999 means unset; unset int fields are left out of toString().
    private int action = -999;
    private int dataType = -999;
    /**
     * Data length.
     */
    private int dataLength = -999;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    @Override
    public String toString() {
        StringBuilder tempString = new StringBuilder();
        // Written even when empty, so the payload always starts after the first space.
        tempString.append(header + " ");
        tempString.append(payload + " ");
        // Skipped fields leave no placeholder, so a value's position depends on which earlier
        // fields are set: action unset with data type 1 also gives "h p 1 ".
        if (action != -999) {
            tempString.append(String.valueOf(action) + " ");
        }
        if (dataType != -999) {
            tempString.append(String.valueOf(dataType) + " ");
        }
        if (dataLength != -999) {
            tempString.append(String.valueOf(dataLength) + " ");
        }
        return tempString.toString();
    }
}
