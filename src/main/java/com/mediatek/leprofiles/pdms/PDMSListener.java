/*
 * PDMSClientProxy passes the three little-endian ints of each value, in this order.
 */
package com.mediatek.leprofiles.pdms;

/**
 * Receives the watch's pedometer data: steps, distance in metres and calories in kcal.
 */
public interface PDMSListener {
    void onPdmsDataChange(int steps, int distance, int calories);
}
