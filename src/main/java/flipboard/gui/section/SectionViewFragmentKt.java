/*
 * Holds fixed argument key strings and exposes each one through a static getter, so that callers
 * share the same key values.
 */
package flipboard.gui.section;

public final class SectionViewFragmentKt {

    private static String sectionIdKey = "sid";

    private static String navFromKey = "nav_from";

    private static String showToolbarKey = "show_toolbar";

    public static final String getSectionIdKey() {
        return sectionIdKey;
    }

    public static final String getNavFromKey() {
        return navFromKey;
    }

    public static final String getShowToolbarKey() {
        return showToolbarKey;
    }
}
