/*
 * Exposes a version number, starting at 1, and a logger named "templates" through static getters.
 */
package flipboard.gui.section;

import flipboard.util.Log;

public final class GrouperKt {
    private static int version = 1;
    private static final Log templateLog = Log.forName("templates");

    public static final int getVersion() {
        return version;
    }

    public static final Log getTemplateLog() {
        return templateLog;
    }
}
