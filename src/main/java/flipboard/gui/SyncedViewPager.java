package flipboard.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that, with sync enabled, scrolls another pager along: both show the same page
 * position at any moment.
 */
public class SyncedViewPager extends ViewPager {
    private SyncedViewPager syncedPager;
    private boolean syncEnabled;

    public SyncedViewPager(Context context) {
        super(context);
    }

    public SyncedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The pager that follows this one. */
    public void setViewPager(SyncedViewPager pager) {
        syncedPager = pager;
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (syncEnabled && syncedPager != null) {
            int pageWidth = syncedPager.getWidth() - syncedPager.getPaddingLeft() - syncedPager.getPaddingRight() + syncedPager.getPageMargin();
            syncedPager.scrollTo((int) ((position + offset) * pageWidth), syncedPager.getScrollY());
        }
    }
}
