/*
 * Builds full 128-bit UUIDs from 16-bit numbers on the SIG base UUID.
 */
package com.mediatek.leprofiles;

import java.util.UUID;

/**
 * UUIDs of the Bluetooth SIG's 16-bit assigned numbers.
 */
public final class GattUuid {
    /** Client Characteristic Configuration descriptor. */
    public static final UUID CCCD = of(0x2902);

    private GattUuid() {
    }

    /**
     * Example: 0x2902 becomes 00002902-0000-1000-8000-00805f9b34fb.
     */
    public static UUID of(int assignedNumber) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", assignedNumber));
    }
}
