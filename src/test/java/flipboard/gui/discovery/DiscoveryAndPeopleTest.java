package flipboard.gui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.MainActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.gui.FLDynamicGridView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.FollowButton;
import flipboard.gui.board.BoardActivity;
import flipboard.gui.board.BoardCreatorView;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.personal.TocGridFragment;
import flipboard.gui.section.ProfileFragmentScrolling;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.SuggestedUsersFragment;
import flipboard.gui.section.UserListFragment;
import flipboard.gui.toc.TocSubTabsFragment;
import flipboard.io.NetworkManager;
import flipboard.model.SearchResultItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/** Search, following, boards and the profile, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DiscoveryAndPeopleTest {
    @Rule
    public final ApiServer server = new ApiServer();

    @Test
    public void searchFindsMatchingSectionsAndOpensOne() throws Exception {
        startHome(null);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((TextView) search.findViewById(R.id.search_box_2)).setText("science");
        ListView results = (ListView) search.findViewById(R.id.search_list_2);
        assertTrue(waitFor(() -> titles(results).contains("Science")));
        assertFalse(titles(results).contains("Travel"));

        int position = titles(results).indexOf("Science");
        results.performItemClick(null, position, position);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertNotNull(opened);
        SectionActivity section = (SectionActivity) Robolectric.buildActivity(classOf(opened), opened).setup().get();
        // the topic's stories as the stand-in holds them, on the section's pages
        assertTrue(waitFor(() -> pageTexts((SectionFragment) section.pageFragment).contains("Why the coral reef matters this year")));
    }

    @Test
    public void blankSearchAsksNothingOfTheServer() throws Exception {
        startHome(null);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        List<String> urls = FlipboardManager.sharedInstance.crashInfo.networkRequestUrls;
        ((TextView) search.findViewById(R.id.search_box_2)).setText("   ");
        waitFor(() -> false, 1000);
        synchronized (urls) {
            for (String url : urls) {
                assertFalse(url, url.contains("sectionSearch"));
            }
        }
        assertEquals(0, ((ListView) search.findViewById(R.id.search_list_2)).getAdapter().getCount());
    }

    @Test
    public void followingATopicListsItAndUnfollowingRemovesIt() throws Exception {
        MainActivity home = (MainActivity) startHome(null);
        User user = FlipboardManager.sharedInstance.currentUser;
        Section travel = new Section("flipboard/topic%2Ftravel", "Travel", "flipboard", null, false);
        user.addPendingSection(travel);
        FollowButton button = new FollowButton(home);
        button.setSection(travel);

        button.getFollowButton().performClick();
        assertTrue(waitFor(() -> followingGridTitles(home).contains("Travel")));

        button.getFollowingButton().performClick();
        AppLauncher.idle();
        FLAlertDialogFragment confirm = (FLAlertDialogFragment) home.getSupportFragmentManager().findFragmentByTag("unfollow_confirmation");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !followingGridTitles(home).contains("Travel")));
        assertTrue(followingGridTitles(home).contains("Science"));
    }

    @Test
    public void createdBoardShowsItsTopics() throws Exception {
        startHome("jonas@example.com");
        BoardActivity boards = Robolectric.buildActivity(BoardActivity.class).setup().get();
        // the last page creates a board
        boards.boardScroller.setCurrentItem(boards.boardPagerAdapter.getCount() - 1);
        assertTrue(waitFor(() -> {
            layout(boards);
            return AppLauncher.find(boards.getWindow().getDecorView(), BoardCreatorView.class) != null;
        }));
        BoardCreatorView creator = AppLauncher.find(boards.getWindow().getDecorView(), BoardCreatorView.class);
        assertTrue(waitFor(() -> click(boards, creator, "Technology")));
        // the topics related to the vertical come from the server; the vertical's own is picked
        assertTrue(waitFor(() -> click(boards, creator.findViewById(R.id.related_topics_cloud), "Technology")));
        assertTrue(waitFor(() -> click(boards, creator, boards.getString(R.string.board_create))));
        assertTrue(waitFor(() -> boards.boardAdapter.getItemCount() == 2));
        Section board = boards.boardAdapter.getSections().get(1);
        assertEquals("Technology", board.getDisplayTitle());

        // a second topic through the board's edit sheet
        boards.boardScroller.setCurrentItem(2);
        assertTrue(waitFor(() -> click(boards, boards.boardScroller, boards.getString(R.string.board_edit_topics))));
        ((TextView) boards.findViewById(R.id.section_search_bar)).setText("travel");
        assertTrue(waitFor(() -> click(boards, boards.findViewById(R.id.topic_picker_cloud), "Travel")));
        waitFor(() -> false, 1000);

        // the board's cover as the server keeps it, in the boards screen opened again
        BoardActivity again = Robolectric.buildActivity(BoardActivity.class).setup().get();
        again.boardScroller.setCurrentItem(2);
        assertTrue(waitFor(() -> {
            layout(again);
            List<String> texts = texts(again.boardScroller);
            return texts.contains("Technology") && texts.contains("Travel");
        }));
    }

    @Test
    public void profileShowsMagazinesAndFollowerCount() throws Exception {
        // jonas (102) follows mira (101) on the server before she signs in
        server.get("/v1/social/follow/102?userid=102&serviceUserid=101");
        MainActivity home = (MainActivity) startHome("mira@example.com");
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.main_pager)).setCurrentItem(3);
        ProfileFragmentScrolling profile = fragment(home, ProfileFragmentScrolling.class);
        assertNotNull(profile);
        assertTrue(waitFor(() -> {
            layout(home);
            List<String> texts = texts(profile.getView());
            return texts.contains("Weekend Reading") && texts.contains("1\nFollowers");
        }));
    }

    @Test
    public void followingTabPullAsksTheServerAndALinkedSectionGetsItsTitle() throws Exception {
        MainActivity home = (MainActivity) startHome(null);
        TocGridFragment grid = (TocGridFragment) fragment(home, TocSubTabsFragment.class).getChildFragmentManager().getFragments().get(0);
        List<String> urls = FlipboardManager.sharedInstance.crashInfo.networkRequestUrls;
        waitFor(() -> false, 1000);
        synchronized (urls) {
            urls.clear();
        }
        grid.onRefresh();
        assertTrue(waitFor(() -> {
            synchronized (urls) {
                return urls.stream().anyMatch(url -> url.contains("updateFeed") && url.contains("topic%252Fscience"));
            }
        }));

        // a link without a title: the section's title comes with its first update
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://addsection/flipboard%2Ftopic%252Ftravel"));
        Robolectric.buildActivity(FlipboardUrlHandler.class, link).setup();
        assertTrue(waitFor(() -> {
            layout(home);
            return texts(grid.getView()).contains("Travel");
        }));
        assertTrue(followingGridTitles(home).contains("Travel"));
    }

    @Test
    public void findFriendsFollowReachesTheServerAndContactsAddTheEmailTab() throws Exception {
        // a second person to suggest to mira, besides jonas
        server.get("/v1/flipboard/connect/0?email=lena@example.com&password=reading3&realName=Lena%20Park");
        MainActivity home = (MainActivity) startHome("mira@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.main_pager)).setCurrentItem(3);
        fragment(home, ProfileFragmentScrolling.class).getView().findViewById(R.id.find_friends_button_2).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        FlipboardActivity friends = (FlipboardActivity) Robolectric.buildActivity(classOf(opened), opened).setup().visible().get();
        // the tabs: flipboard, facebook, twitter, email contacts, google
        assertEquals(5, AppLauncher.find(fragment(friends, SuggestedUsersFragment.class).getView(), android.support.v4.view.ViewPager.class).getAdapter().getCount());
        assertTrue(waitFor(() -> {
            layout(friends);
            return texts(friends.getWindow().getDecorView()).contains("Jonas Weber");
        }));

        AppLauncher.find(friends.getWindow().getDecorView(), FollowButton.class).getFollowButton().performClick();
        assertTrue(waitFor(() -> server.get("/v1/social/follows/101?userid=101").contains("Jonas Weber"), 2000));
        // the follow's state sync does not load the first page again on top of the list
        View list = fragment(friends, UserListFragment.class).getView();
        assertFalse(waitFor(() -> {
            layout(friends);
            return Collections.frequency(texts(list), "Lena Park") > 1;
        }, 2000));
    }

    /** The app on the stand-in with two followed topics, signed in as the given user if any; the screen it shows. */
    private Activity startHome(String email) throws Exception {
        // the API clients of an earlier test in this JVM still point at its server
        for (String name : new String[]{"network", "anonymousNetwork"}) {
            Field field = FlapClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        AppLauncher.writeSettings(server.baseUrl());
        // the system's sticky broadcast of the connection, which the app listens for
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> NetworkManager.instance.isNetworkUsable()));
        FlipboardManager manager = FlipboardManager.sharedInstance;
        if (email != null) {
            manager.loginWithPassword(email, email.startsWith("mira") ? "reading1" : "reading2", (sender, message, data) -> { });
            assertTrue(waitFor(() -> manager.currentUser.getAccount("flipboard") != null));
        }
        User user = manager.currentUser;
        user.subscribeSectionWithOptions(new Section("flipboard/topic%2Ftechnology", "Technology", "flipboard", null, false), false, false, "test");
        user.subscribeSectionWithOptions(new Section("flipboard/topic%2Fscience", "Science", "flipboard", null, false), true, false, "test");
        manager.clearFirstLaunch();
        return AppLauncher.launch();
    }

    /** Lets the main looper's clock and the app's background work go on until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 10000);
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return true;
    }

    private static void layout(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /** Clicks the first view under root showing the text; false while there is none. */
    private static boolean click(Activity activity, View root, String text) {
        layout(activity);
        TextView view = findText(root, text);
        if (view == null) {
            return false;
        }
        view.performClick();
        return true;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> pageTexts(SectionFragment fragment) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; fragment.flipViews != null && i < fragment.flipViews.getNumberOfPages(); i++) {
            texts.addAll(texts(fragment.flipViews.getPageView(i)));
        }
        return texts;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof FLTextIntf) {
            texts.add(String.valueOf(((FLTextIntf) view).getText()));
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((SearchResultItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /** The titles of the sections in the following tab's grid. */
    private static List<String> followingGridTitles(FlipboardActivity home) {
        FLDynamicGridView grid = AppLauncher.find(fragment(home, TocSubTabsFragment.class).getView(), FLDynamicGridView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof Section) {
                titles.add(((Section) item).getDisplayTitle());
            }
        }
        return titles;
    }

    private static <T extends Fragment> T fragment(FlipboardActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
