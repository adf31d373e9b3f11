/*
 * HeartRateClientProxy decodes each measurement, 8- or 16-bit, into this bpm value.
 */
package com.mediatek.leprofiles.hr;

/**
 * Receives the watch's heart rate, in beats per minute.
 */
public interface HRListener {
    void onHeartRateChange(int bpm);
}
