package flipboard.gui.tabs;

/**
 * A pager adapter that sizes the tabs of a SlidingTabLayout itself: a weight above 0 shares the
 * strip's width by weight; the spacing is extra horizontal padding of the tab.
 */
public interface TabStripElements {
    int getTabWeight(int position);

    int getTabSpacing(int position);
}
