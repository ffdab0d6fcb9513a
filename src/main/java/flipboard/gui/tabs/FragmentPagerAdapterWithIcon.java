package flipboard.gui.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Fragment pager whose tabs can show an icon and an unread indicator in a SlidingTabLayout.
 */
public abstract class FragmentPagerAdapterWithIcon<T extends Fragment> extends FragmentPagerAdapter {
    public FragmentPagerAdapterWithIcon(FragmentManager fm) {
        super(fm);
    }

    /** Drawable of the tab at position, or -1 for a tab showing its title. */
    public int getPageIcon(int position) {
        return -1;
    }

    /** 0 shows no unread indicator on the tab. */
    public int getPageUnreadIndicatorMode(int position) {
        return 0;
    }
}
