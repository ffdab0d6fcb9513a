/*
 * Holds one static logger named "cookies" and exposes it through a getter.
 */
package flipboard.io;

import flipboard.util.Log;

public final class FlipboardCookieJarKt {
    private static final Log log = Log.forName("cookies");

    public static final Log getLog() {
        return log;
    }
}
