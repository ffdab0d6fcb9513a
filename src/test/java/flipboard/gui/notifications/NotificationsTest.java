package flipboard.gui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import flipboard.activities.CommentsActivity;
import flipboard.activities.MainActivity;
import flipboard.app.R;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;
import flipboard.util.ActivityUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/** A notification the server holds for the signed-in user is listed on the notifications tab. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationsTest {
    @Rule
    public final ApiServer server = new ApiServer();

    @Test
    public void likeOfMyItemIsListedAndOpensTheItem() throws Exception {
        signIn();
        // another reader (jonas, 102) likes an item mira (101) flipped
        Matcher item = Pattern.compile("\"id\": \"(f\\d+)\"").matcher(server.get("/v1/users/updateFeed/102?userid=102&sections=flipboard/curator%252F101"));
        assertTrue(item.find());
        server.get("/v1/social/like/102?userid=102&oid=" + item.group(1));

        NotificationsFragment notifications = openNotificationsTab();
        ListView list = notifications.listView;
        assertTrue(AppLauncher.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        NotificationItem row = (NotificationItem) list.getAdapter().getItem(0);
        assertTrue(row.feedItem.text, row.feedItem.text.startsWith("Jonas Weber liked "));

        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(notifications.getActivity()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(CommentsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(item.group(1), opened.getStringExtra("item_id_string"));
    }

    @Test
    public void failedPullToRefreshStopsTheSpinner() throws Exception {
        FlipboardManager manager = signIn();
        NotificationsFragment notifications = openNotificationsTab();
        // the first fetch has loaded all there is
        Section section = manager.currentUser.getNotificationsSection();
        assertTrue(AppLauncher.idleUntil(() -> section.hasNoMoreItems() && !section.isInProgress(), 10000));

        server.admin("maintenance", "{\"on\": true}");
        // the pull: the spinner turns and the fetch starts
        SwipeRefreshLayout refresh = notifications.swipeRefreshLayout;
        refresh.setRefreshing(true);
        notifications.onRefresh();
        assertTrue(AppLauncher.idleUntil(() -> !refresh.isRefreshing(), 10000));
    }

    /** Signs mira (101) in against the stand-in. */
    private FlipboardManager signIn() throws Exception {
        ReflectionHelpers.setStaticField(FlapClient.class, "network", null);
        AppLauncher.writeSettings(server.baseUrl());
        RuntimeEnvironment.getApplication();
        // the system's sticky broadcast of the connection, which the app listens for
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        FlipboardManager manager = FlipboardManager.sharedInstance;
        assertTrue(AppLauncher.idleUntil(() -> manager.getConfigSettings().UsageV2Host.startsWith(server.baseUrl()), 10000));
        manager.loginWithPassword("mira@example.com", "reading1", (sender, message, data) -> { });
        assertTrue(AppLauncher.idleUntil(() -> "101".equals(manager.currentUser.uid), 10000));
        manager.clearFirstLaunch();
        return manager;
    }

    /** Opens the notifications tab from the home screen's notifications button. */
    private static NotificationsFragment openNotificationsTab() {
        Activity home = AppLauncher.launch();
        ActivityUtil.openNotifications(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // the tab it opens holds the notifications
        int tab = ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem();
        NotificationSubTabsFragment tabFragment = (NotificationSubTabsFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + tab);
        AppLauncher.idle();
        NotificationsFragment notifications = null;
        for (Fragment fragment : tabFragment.getChildFragmentManager().getFragments()) {
            if (fragment instanceof NotificationsFragment) {
                notifications = (NotificationsFragment) fragment;
            }
        }
        assertNotNull(notifications);
        return notifications;
    }
}
