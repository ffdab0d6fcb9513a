package flipboard.gui.board;

/**
 * Static page indexes. The default is 0, and the current page starts at 1.
 */
public final class BoardPagerAdapterKt {
    private static int currentPage = 1;
    private static final int defaultPage = 0;

    public static final int getDefaultPage() {
        return defaultPage;
    }

    public static final int getCurrentPage() {
        return currentPage;
    }
}
