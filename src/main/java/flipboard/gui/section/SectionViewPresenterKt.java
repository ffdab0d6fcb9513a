/*
 * Groups shared constants behind static getters: a logger, a request code, a duration in
 * milliseconds, an icon-style key and a double threshold. None of these values is used inside this
 * class itself.
 */
package flipboard.gui.section;

import flipboard.util.Log;

public final class SectionViewPresenterKt {

    private static final Log log = Log.forName("section_view_fragment");

    private static int requestCode = 20034;

    private static int durationMs = 600;

    private static String useWhiteIconsKey = "use_white_icons";

    private static double threshold = 0.9d;

    public static final Log getLog() {
        return log;
    }

    public static final double getThreshold() {
        return threshold;
    }

    public static final int getRequestCode() {
        return requestCode;
    }

    public static final int getDurationMs() {
        return durationMs;
    }

    public static final String getUseWhiteIconsKey() {
        return useWhiteIconsKey;
    }
}
