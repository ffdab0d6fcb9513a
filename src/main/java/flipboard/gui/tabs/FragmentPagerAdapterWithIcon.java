package flipboard.gui.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Fragment pager whose tabs can show an icon and an unread indicator in a SlidingTabLayout.
 */
public abstract class FragmentPagerAdapterWithIcon<T extends Fragment> extends FragmentPagerAdapter {
    /** The page shown now */
    public T currentFragment;

    public FragmentPagerAdapterWithIcon(FragmentManager fm) {
        super(fm);
    }

    /** Drawable of the tab at position, or -1 for a tab showing its title. */
    public int getPageIcon(int position) {
        return -1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (T) object;
    }

    /** 0 shows no unread indicator on the tab. */
    public int getPageUnreadIndicatorMode(int position) {
        return 0;
    }
}
