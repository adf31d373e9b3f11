/*
 * Holds one watch's info as strings indexed like COLUMNS: parse fills values from the watch's
 * text, get looks one up by column name, and DeviceInfoCache reads and writes values directly when
 * storing rows.
 */
package com.mediatek.wearable;

/**
 * The watch's device info, one value for each column of the device table.
 *
 * The watch sends it as text after the four header fields: the values of COLUMNS in that order,
 * each followed by ';', for example "240;240;1024;yes;no;no;yes;no;no;2.1;Acme;W1;1.0.3;1;0;".
 * Missing trailing values stay null.
 */
public class DeviceInfo {
    static final String[] COLUMNS = {"lcd_width", "lcd_length", "max_memory", "gsensor",
        "magnetic_sensor", "gyro_sensor", "hr_sensor", "temperature_sensor", "humidity_sensor",
        "mre_version", "brand", "model", "version", "supprot_gps", "support_gsm"};
    private String address;
    final String[] values = new String[COLUMNS.length];

    public void parse(byte[] data) {
        // Limit -1 keeps empty fields and the loop skips the last piece, the one after the final
        // ';', so only terminated values are taken: "240;240;" fills two slots, "240;240" only
        // one. Bytes decode with the platform default charset.
        String[] fields = new String(data).split(";", -1);
        for (int i = 0; i < COLUMNS.length && i < fields.length - 1; i++) {
            values[i] = fields[i];
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @param column one of the device table's columns, such as "model".
     */
    public String get(String column) {
        // Linear search; an unknown column name gives null, the same as a missing value.
        for (int i = 0; i < COLUMNS.length; i++) {
            if (COLUMNS[i].equals(column)) {
                return values[i];
            }
        }
        return null;
    }
}
