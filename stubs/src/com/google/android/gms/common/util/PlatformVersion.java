// Stand-in for Google Play services (com.google.android.gms.common.util.PlatformVersion): the
// platform version checks that the tree's own DeviceProperties uses.
package com.google.android.gms.common.util;

import android.os.Build;

public final class PlatformVersion {
    private PlatformVersion() {
    }

    /** Honeycomb (11) or later: screen size classes above "large" exist. */
    public static boolean isAtLeastHoneycomb() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /** API 13 or later: Configuration.smallestScreenWidthDp exists. */
    public static boolean isAtLeastHoneycombMR2() {
        return Build.VERSION.SDK_INT >= 13;
    }

    /** API 20 or later: the watch system feature exists. */
    public static boolean isAtLeastKitKatWatch() {
        return Build.VERSION.SDK_INT >= 20;
    }
}
