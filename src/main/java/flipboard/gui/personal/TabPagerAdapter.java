/*
 * Supplies the five main tabs of a pager. The items are cover stories, following, search,
 * notifications and profile, at positions 0 through 4. getItem builds each tab's fragment, and
 * getPageTitle, getPageIcon and getPageUnreadIndicatorMode describe the same positions. getCount
 * returns 5, so all these switches have to agree on that numbering.
 */
package flipboard.gui.personal;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import flipboard.activities.FlipboardPageFragment;
import flipboard.app.FlipboardApplication;
import flipboard.gui.discovery.DiscoveryFragment;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.SectionViewFragment;
import flipboard.gui.tabs.FragmentPagerAdapterWithIcon;
import flipboard.gui.toc.TocSubTabsFragment;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.util.ActivityUtil;

import java.util.Locale;

public class TabPagerAdapter extends FragmentPagerAdapterWithIcon<FlipboardPageFragment> {
    /**
     * startPage defaults to "startup" when null and is passed only to the older SectionFragment
     * path.
     */
    private final String startPage;

    @Override
    public final Fragment getItem(int position) {
        FlipboardPageFragment fragment;
        switch (position) {
            case 0:
                final Section coverStoriesSection = FlipboardManager.sharedInstance.currentUser.coverStoriesSection;
                // The settings flag chooses between the two cover stories views. The new view
                // always receives "startup" rather than startPage.
                if (FlipboardManager.sharedInstance.settingsPrefs.getBoolean("use_new_section_view", false)) {
                    fragment = SectionViewFragment.Companion.newInstance(coverStoriesSection.sectionData.remoteid, "startup", false);
                } else {
                    // navTransition is 1 when the cover stories section has a parent remote id,
                    // and -1 otherwise.
                    int navTransition = coverStoriesSection.parentRemoteid != null ? 1 : -1;
                    fragment = SectionFragment.newInstance(coverStoriesSection.sectionData.remoteid, false, false, navTransition, startPage);
                }
                break;
            case 1:
                fragment = new TocSubTabsFragment();
                break;
            case 2:
                fragment = new DiscoveryFragment();
                break;
            case 3:
                fragment = ActivityUtil.createNotificationFragment();
                break;
            case 4:
                fragment = ActivityUtil.createProfileFragment();
                break;
            default:
                // Positions outside 0 through 4 throw; getCount keeps the pager within that range.
                throw new IllegalStateException("Trying to create fragment for invalid position: " + position);
        }
        return fragment;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // Positions 1 and 2 use fixed English titles, and any unknown position returns null.
        String title = null;
        switch (position) {
            case 0:
                title = FlipboardApplication.instance.getResources().getString(2131427549);
                break;

            case 1:
                title = "Following";
                break;

            case 2:
                title = "Search";
                break;

            case 3:
                title = FlipboardApplication.instance.getResources().getString(2131427544);
                break;

            case 4:
                title = FlipboardApplication.instance.getResources().getString(2131427942);
                break;

            default:
                break;
        }

        return title;
    }

    public TabPagerAdapter(FragmentManager fm, String startPage) {
        super(fm);
        if (startPage == null) {
            this.startPage = "startup";
        } else {
            this.startPage = startPage;
        }
    }

    @Override
    public final int getCount() {
        // This count must match the cases handled in getItem and the other switches.
        return 5;
    }

    @Override
    public final int getPageIcon(int position) {
        int iconId;

        switch (position) {
            case 0:
                iconId = 2130838055;
                break;

            case 1:
                iconId = 2130838054;
                break;

            case 2:
                iconId = 2130838058;
                break;

            case 3:
                iconId = 2130838056;
                break;

            case 4:
                iconId = 2130838057;
                break;

            default:
                // -1 marks an unknown position.
                iconId = -1;
                break;
        }

        return iconId;
    }

    @Override
    public final int getPageUnreadIndicatorMode(int position) {
        // Mode 0 is returned for every position other than 2 and 3, and for position 2 whenever
        // its checks fail.
        int unreadIndicatorMode = 0;

        switch (position) {
            case 3:
                User user = FlipboardManager.sharedInstance.currentUser;
                unreadIndicatorMode = User.getUnreadIndicatorMode();
                break;

            case 2:
                // The preference defaults to true. Mode 1 is set when the content guide follows
                // the system locale on a device whose country is US, or when "en_US" is chosen
                // explicitly. A setting of "en_GB" leaves the mode at 0.
                if (FlipboardManager.sharedInstance.settingsPrefs.getBoolean(
                        "pref_key_show_discovery_unread_indicator_once_explore_spotlight",
                        true)) {
                    String contentGuideLocale = FlipboardManager.sharedInstance.settingsPrefs.getString(
                            "content_guide_locale",
                            "locale_system");
                    // Indicator only for US content: device country US when following the system locale, or en_US chosen
                    if ((contentGuideLocale.equals("locale_system")
                            && Locale.getDefault().getCountry().equals(Locale.US.getCountry()))
                            || contentGuideLocale.equals("en_US")) {
                        unreadIndicatorMode = 1;
                    }
                }
                break;

            default:
        }

        return unreadIndicatorMode;
    }
}
