// Stand-in for Google Play services (com.google.android.gms.common.util, an internal class named
// zzs): the platform version checks that the tree's own zzi uses.
package com.google.android.gms.common.util;

import android.os.Build;

public final class zzs {
    private zzs() {
    }

    /** Honeycomb (11) or later: screen size classes above "large" exist. */
    public static boolean a() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /** API 13 or later: Configuration.smallestScreenWidthDp exists. */
    public static boolean c() {
        return Build.VERSION.SDK_INT >= 13;
    }

    /** API 20 or later: the watch system feature exists. */
    public static boolean i() {
        return Build.VERSION.SDK_INT >= 20;
    }
}
