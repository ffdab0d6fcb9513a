/*
 * Supplies the pages and titles of a tab pager from pageTypes, which maps each pager position to a
 * page type. getItem and getPageTitle switch on that type, so tabs can be reordered or dropped by
 * changing the map alone. The constructor gives positions 0 and 1 types 0 and 1, then either types
 * 2 and 3 or only type 3, for four or three tabs.
 */
package flipboard.gui.toc;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseIntArray;

import flipboard.activities.FlipboardPageFragment;
import flipboard.app.FlipboardApplication;
import flipboard.gui.personal.SocialNetworksFragment;
import flipboard.gui.personal.TocDrawerListFragment;
import flipboard.gui.personal.TocGridFragment;
import flipboard.gui.personal.VerticalsFragment;
import flipboard.gui.tabs.FragmentPagerAdapterWithIcon;

public class TocTabPagerAdapter extends FragmentPagerAdapterWithIcon<FlipboardPageFragment> {

    /**
     * Keys are positions from 0 without gaps, which lets getCount use the size and lets
     * indexOfValue serve as a lookup from type to position.
     */
    final SparseIntArray pageTypes = new SparseIntArray(5);

    @Override
    public final Fragment getItem(int i) {
        FlipboardPageFragment fragment;
        // SparseIntArray.get returns 0 for an absent key, so a position past the map yields type 0
        // rather than the default branch: getItem(7) builds a TocGridFragment.
        switch (pageTypes.get(i)) {
            case 0:
                fragment = new TocGridFragment();
                break;
            case 1:
                fragment = TocDrawerListFragment.newInstance(TocDrawerListFragment.Filter.PEOPLE);
                break;
            case 2:
                fragment = TocDrawerListFragment.newInstance(TocDrawerListFragment.Filter.TOPICS);
                break;
            case 3:
                fragment = SocialNetworksFragment.newInstance(true);
                break;
            case 5:
                fragment = new VerticalsFragment();
                break;
            default:
                // Only a stored type with no case above reaches this branch.
                throw new IllegalStateException("Trying to create fragment for invalid position: " + i);
        }

        return fragment;
    }

    @Override
    public final int getItemPosition(Object object) {
        return 0;
    }

    @Override
    public final int getCount() {
        return pageTypes.size();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        String title;
        switch (pageTypes.get(position)) {
            case 0:
                title = FlipboardApplication.instance.getResources().getString(2131427462);
                break;
            case 1:
                title = FlipboardApplication.instance.getResources().getString(2131428128);
                break;
            case 2:
                title = FlipboardApplication.instance.getResources().getString(2131428130);
                break;
            case 3:
                title = FlipboardApplication.instance.getResources().getString(2131428181);
                break;
            case 4:
                title = "Clusters";
                break;
            case 5:
                title = "Verticals";
                break;
            default:
                throw new IllegalStateException("Try to get title for invalid position: " + position);
        }

        return title;
    }

    public TocTabPagerAdapter(FragmentManager manager, boolean topicLocaleSupported) {
        super(manager);
        pageTypes.put(0, 0);
        pageTypes.put(1, 1);
        // With topic locale support, the topics page is at position 2 and social networks at 3;
        // without it, social networks moves up to position 2 and there is no topics tab.
        if (topicLocaleSupported) {
            pageTypes.put(2, 2);
            pageTypes.put(3, 3);
        } else {
            pageTypes.put(2, 3);
        }
    }
}
