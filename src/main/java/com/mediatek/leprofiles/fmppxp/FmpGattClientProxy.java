/*
 * Find Me client: findTarget writes a one-byte alert level to the watch through LeClient.write and
 * returns what that write reports. The two UUIDs are package-visible because the Find Me server
 * and the proximity client use them too.
 */
package com.mediatek.leprofiles.fmppxp;

import com.mediatek.leprofiles.GattUuid;
import com.mediatek.leprofiles.LeClient;

import java.util.UUID;

/**
 * Find Me client: sets the watch's Immediate Alert level (0x1802, Alert Level 0x2A06).
 */
public class FmpGattClientProxy extends LeClient {
    static final UUID IMMEDIATE_ALERT = GattUuid.of(0x1802);
    static final UUID ALERT_LEVEL = GattUuid.of(0x2A06);
    private static FmpGattClientProxy instance;

    public static synchronized FmpGattClientProxy getInstance() {
        if (instance == null) {
            instance = new FmpGattClientProxy();
        }
        return instance;
    }

    public boolean findTarget(int level) {
        // The cast keeps only the low eight bits, so 2 is sent as 0x02 and 258 also as 0x02.
        return write(IMMEDIATE_ALERT, ALERT_LEVEL, new byte[] {(byte) level});
    }
}
