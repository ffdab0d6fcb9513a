/*
 * Supplies the pages of the notifications pager. Each position maps to a page type in pageTypes,
 * and getItem and getPageTitle switch on that type. Position 0 is always the notifications page.
 * Position 1 is the shared-with-you page, added only when isChinaBuild is false, so the count is
 * either one or two.
 */
package flipboard.gui.notifications;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseIntArray;

import flipboard.activities.FlipboardPageFragment;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.tabs.FragmentPagerAdapterWithIcon;
import flipboard.service.FlipboardManager;

public class NotificationsTabPagerAdapter extends FragmentPagerAdapterWithIcon<FlipboardPageFragment> {
    /**
     * Maps each position to a page type. SparseIntArray.get returns 0 for a missing key, so an
     * unmapped position reads as NOTIFICATIONS. The default branches are reached only for a stored
     * value other than the two types.
     */
    final SparseIntArray pageTypes = new SparseIntArray(2);

    private static final int NOTIFICATIONS = 0;
    private static final int SHARED_WITH_YOU = 1;

    @Override
    public final Fragment getItem(int position) {
        FlipboardPageFragment fragment;
        // A new fragment is created on every call.
        switch (pageTypes.get(position)) {
            case NOTIFICATIONS:
                fragment = NotificationsFragment.newInstance();
                break;
            case SHARED_WITH_YOU:
                fragment = SharedWithYouFragment.newInstance();
                break;
            default:
                throw new IllegalStateException("Trying to create fragment for invalid position: " + position);
        }
        return fragment;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        String ret;
        // Titles are read from the application's resources, not from the fragment.
        switch (pageTypes.get(position)) {
            case NOTIFICATIONS:
                ret = FlipboardApplication.instance.getResources().getString(R.string.notifications_fragment_title);
                break;
            case SHARED_WITH_YOU:
                ret = FlipboardApplication.instance.getResources().getString(R.string.shared_with_you_fragment_title);
                break;
            default:
                throw new IllegalStateException("Try to get title for invalid position: " + position);
        }
        return ret;
    }

    public NotificationsTabPagerAdapter(FragmentManager fm) {
        super(fm);
        // Notifications is always the first page.
        pageTypes.put(0, NOTIFICATIONS);
        // When isChinaBuild is true the map holds one entry, so getCount returns 1.
        if (!FlipboardManager.isChinaBuild) {
            pageTypes.put(1, SHARED_WITH_YOU);
        }
    }

    @Override
    public final int getItemPosition(Object object) {
        return 0;
    }

    @Override
    public final int getCount() {
        // Follows the constructor: 2 normally, 1 when only the notifications page is mapped.
        return pageTypes.size();
    }
}
