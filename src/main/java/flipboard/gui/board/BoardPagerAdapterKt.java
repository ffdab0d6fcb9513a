package flipboard.gui.board;

/**
 * Static page indexes of the boards pager: the profile page is 0, the page shown first (the first
 * board, the cover stories) is 1.
 */
public final class BoardPagerAdapterKt {
    public static final int PROFILE_PAGE = 0;
    public static final int DEFAULT_PAGE = 1;
}
