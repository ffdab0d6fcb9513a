/*
 * Shows a paged, tabbed set of suggested-user lists, one tab per service type, for the user id
 * given to newInstance. onCreate reads the user id and the navigation source back from the
 * arguments. onCreateView then picks the service list from a build flag and the
 * contacts-permission state. It builds an adapter that creates a UserListFragment for each
 * position on demand and caches it, and binds that adapter to both the pager and the sliding tab
 * strip. A usage event is submitted only on the first view creation for each fragment instance.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardFragment;
import flipboard.gui.tabs.FragmentPagerAdapterWithIcon;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.Flap.FollowListType;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

public class SuggestedUsersFragment extends FlipboardFragment {

    private static final String ARGUMENT_USER_ID = "argument_user_id";

    private static final String ARGUMENT_NAV_FROM = "argument_nav_from";

    /**
     * Ordered service types, one per tab; each tab position is an index into this list, and
     * onCreateView rebuilds it.
     */
    List<String> serviceTypes;

    String userId;

    /**
     * Page fragments cached by tab position; onCreateView replaces it with an empty cache each
     * time it runs.
     */
    SparseArray<Fragment> fragments;

    private String navFrom;

    /**
     * Stays zero until the first onCreateView, which is how the show event is limited to one per
     * instance.
     */
    private long lastShownTime = 0;

    /**
     * Values travel in the arguments Bundle so that onCreate can read them back, including when
     * the platform recreates the fragment.
     */
    public static SuggestedUsersFragment newInstance(String userId, String navFrom) {
        SuggestedUsersFragment fragment = new SuggestedUsersFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_USER_ID, userId);
        args.putString(ARGUMENT_NAV_FROM, navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        userId = args.getString(ARGUMENT_USER_ID);
        navFrom = args.getString(ARGUMENT_NAV_FROM);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The permission check only decides whether the email-based list gets a tab; otherwise
        // each branch fixes the tab order. For example, the non-flag branch with permission
        // granted yields five tabs, with the email list at position 3.
        if (FlipboardManager.isChinaBuild) {
            if (getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                serviceTypes = Arrays.asList("flipboard", "weibo", FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
            } else {
                serviceTypes = Arrays.asList("flipboard", "weibo");
            }
        } else {
            if (getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                serviceTypes = Arrays.asList("flipboard", "facebook", "twitter", FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name(), "googleplus");
            } else {
                serviceTypes = Arrays.asList("flipboard", "facebook", "twitter", "googleplus");
            }
        }
        fragments = new SparseArray<>();
        ViewGroup rootView = (ViewGroup) inflater.inflate(2130903433, null);
        ViewPager viewPager = (ViewPager) rootView.findViewById(2131887096);
        FragmentPagerAdapterWithIcon adapter = new FragmentPagerAdapterWithIcon(getFragmentManager()) {
            @Override
            public final int getCount() {
                return serviceTypes.size();
            }

            // Tab icon drawable for the service at the given position
            @Override
            public final int getPageIcon(int position) {
                // Any service string not matched below falls through to 0.
                String service = serviceTypes.get(position);
                if ("flipboard".equals(service)) {
                    return 2130837802;
                } else if ("facebook".equals(service)) {
                    return 2130837801;
                } else if ("twitter".equals(service)) {
                    return 2130837804;
                } else if (FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(service)) {
                    return 2130837800;
                } else if ("googleplus".equals(service)) {
                    return 2130837803;
                } else if ("weibo".equals(service)) {
                    return 2130837805;
                }
                return 0;
            }

            @Override
            public final Fragment getItem(int i) {
                // Each position builds its page once, and later calls return the cached instance.
                Fragment fragment = fragments.get(i);
                if (fragment == null) {
                    fragment = new UserListFragment();
                    Bundle args = new Bundle();
                    args.putString("uid", userId);
                    String service = serviceTypes.get(i);
                    // The email tab asks for its list by list type alone, with no serviceId. Every
                    // other tab asks for SUGGESTED_FOLLOWERS with its own service string as
                    // serviceId; for example, position 1 sends listType SUGGESTED_FOLLOWERS plus
                    // the second string in serviceTypes.
                    if (service.equals(FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        args.putString("listType", FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        args.putString("listType", FollowListType.SUGGESTED_FOLLOWERS.name());
                        args.putString("serviceId", service);
                    }
                    fragment.setArguments(args);
                    fragments.put(i, fragment);
                }
                return fragment;
            }
        };
        viewPager.setAdapter(adapter);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) rootView.findViewById(2131887095);
        // The tab strip gets the same adapter as the pager, so its tab count and icons come from
        // getCount and getPageIcon.
        slidingTabLayout.setViewPager(0, viewPager, adapter);
        // This check runs before lastShownTime is set below, so only the first view creation
        // submits the event; recreating the view later leaves the time nonzero and skips it.
        if (lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
        }
        // Uses elapsedRealtime, a monotonic clock, so the stored time is never reset to zero by
        // wall-clock changes.
        lastShownTime = SystemClock.elapsedRealtime();
        return rootView;
    }
}
