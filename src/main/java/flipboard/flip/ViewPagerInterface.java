package flipboard.flip;

import android.view.View;

/**
 * What a section screen needs of its pager: the page on screen, and turning to a page.
 */
public interface ViewPagerInterface {
	View getCurrentView();

	/**
	 * Shows the page at once, or turns the pages in between when smartScroll is set.
	 */
	void goToPage(int pageIndex, boolean smartScroll);
}
