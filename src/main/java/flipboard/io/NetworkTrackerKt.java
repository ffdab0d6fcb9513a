/*
 * Keeps two static values: a mutable map of byte counts per request type, and a network type label
 * that starts as "unknown". Both getters return the shared objects themselves.
 */
package flipboard.io;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class NetworkTrackerKt {
    private static final Map<RequestType, ByteCounts> byteCountsByType = MapsKt.mutableMapOf();
    private static String networkType = "unknown";

    public static final String getNetworkType() {
        return networkType;
    }

    public static final Map<RequestType, ByteCounts> getByteCountsByType() {
        return byteCountsByType;
    }
}
