/*
 * Hosts a pager of sub-tab pages with a sliding tab strip. onCreateView inflates the layout, binds
 * the two views, builds the adapter with the topic-locale flag and connects pager and strip.
 * onResume may jump to a page type requested through the activity's intent. Resume and pause are
 * forwarded to the adapter's current page only while that page is itself resumed.
 */
package flipboard.gui.toc;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardPageFragment;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlipboardManager;

public class TocSubTabsFragment extends FlipboardPageFragment {
    ViewPager viewPager;
    SlidingTabLayout tabLayout;
    private TocTabPagerAdapter pagerAdapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(2130903452, container, false);
        ButterKnife.bind(this, v);
        pagerAdapter = new TocTabPagerAdapter(getChildFragmentManager(), FlipboardManager.sharedInstance.isTopicLocaleSupported());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(1, viewPager, pagerAdapter);
        tabLayout.setSelectedIndicatorColors(0);
        return v;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The extra holds a page type, not a position. indexOfValue finds its position in
        // pageTypes, whose keys run from 0 without gaps; for example, with topics unsupported,
        // type 3 is found at position 2. A value of -1 means no page was requested.
        int selectedSubtab = getActivity().getIntent().getIntExtra("extra_toc_subtab", -1);
        if (selectedSubtab != -1) {
            viewPager.setCurrentItem(pagerAdapter.pageTypes.indexOfValue(selectedSubtab), false);
        }
    }

    @Override
    public final void setResumed(boolean resume) {
        // The parent resumes before the child, and in setPaused the child pauses before the
        // parent, mirroring each other. Forwarding happens only while the child is resumed.
        super.setResumed(resume);
        // pagerAdapter is null until onCreateView runs, so earlier calls reach only super;
        // setPaused guards the same way.
        FlipboardPageFragment fragment = pagerAdapter != null ? pagerAdapter.currentFragment : null;
        if (fragment != null && fragment.isResumed()) {
            fragment.setResumed(resume);
        }
    }

    @Override
    public final void setPaused(boolean pause) {
        FlipboardPageFragment fragment = pagerAdapter != null ? pagerAdapter.currentFragment : null;
        if (fragment != null && fragment.isResumed()) {
            fragment.setPaused(pause);
        }
        super.setPaused(pause);
    }
}
