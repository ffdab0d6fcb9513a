package flipboard.gui.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.SectionActivity;
import flipboard.activities.TOCActivity;
import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.HintManager;
import flipboard.service.Section;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;
import flipboard.util.ActivityUtil;
import flipboard.util.HappyUser;
import flipboard.util.SocialHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;

/** Reading a section page by page: its items come from the server, more load at the end, refresh, offline. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SectionFragmentTest {
    private static final String TECHNOLOGY = "flipboard/topic%2Ftechnology";
    private static final String SCIENCE = "flipboard/topic%2Fscience";

    @Rule
    public final ApiServer server = new ApiServer();

    @Test
    public void openingSectionShowsItsFirstItems() throws Exception {
        SectionFragment fragment = open(TECHNOLOGY);
        // the newest story of the topic is on the page shown
        assertTrue(texts(fragment.flipViews.getCurrentView()).contains("A closer look at the battery"));
        assertEquals(0, fragment.flipViews.getCurrentViewIndex());
    }

    @Test
    public void turningPastLastPageLoadsNextPage() throws Exception {
        // the stand-in's magazine "Weekend Reading" of user 101 gets 13 items
        for (int i = 0; i < 10; i++) {
            flip(101, "a1f0c3d201", "https://news.example/story-" + i);
        }
        SectionFragment fragment = open("flipboard/magazine%2Fa1f0c3d201");
        // the server sends the first page of them
        assertTrue(fragment.section.items.size() < 13);
        while (fragment.flipViews.getCurrentViewIndex() < fragment.flipViews.getNumberOfPages() - 1) {
            fragment.flipViews.flipNext();
            AppLauncher.idle();
        }
        // the 13 items after the magazine's cover
        assertTrue(AppLauncher.idleUntil(() -> fragment.section.items.size() == 14 && pageOf(fragment, "How to start with the library building") >= 0, 10000));
    }

    @Test
    public void refreshShowsNewItem() throws Exception {
        // the stand-in's magazine "Lab and Bench" of user 102
        SectionFragment fragment = open("flipboard/magazine%2Fb7e4d91a02");
        flip(102, "b7e4d91a02", "https://news.example/fresh");
        // dragging the first page down, to flip back past it, refreshes the section
        View flipViews = fragment.flipViews;
        float x = flipViews.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        flipViews.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        flipViews.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 300, 0));
        flipViews.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 400, 0));
        // it leads the first page after the magazine's cover page
        assertTrue(AppLauncher.idleUntil(() -> pageOf(fragment, "https://news.example/fresh") == 1, 10000));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void syncedSectionOpensWithNetworkOff() throws Exception {
        start();
        FlipboardManager.sharedInstance.currentUser.subscribeSectionWithOptions(new Section(SCIENCE, "Science", "flipboard", null, false), false, false, "test");
        FlipboardManager.sharedInstance.clearFirstLaunch();
        Activity toc = AppLauncher.launch();
        assertEquals(TOCActivity.class, toc.getClass());
        toc.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // the job ends telling its sections are saved
        assertTrue(AppLauncher.idleUntil(() -> syncMessage(toc) != null, 20000));
        assertEquals(toc.getString(R.string.sync_section_succeeded), syncMessage(toc));
        Section section = FlipboardManager.sharedInstance.currentUser.findSection(SCIENCE);
        // the items leave memory, and the network goes away
        section.clearCache();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppLauncher.idle();
        SectionFragment fragment = show(SCIENCE);
        assertTrue(AppLauncher.idleUntil(() -> pageOf(fragment, "What we learned from a week with the comet") >= 0, 10000));
    }

    @Test
    public void flipHintShowsOnLandedPageUntilSeen() throws Exception {
        SectionFragment fragment = open(TECHNOLOGY);
        assertTrue(AppLauncher.idleUntil(() -> fragment.groups.size() > 2, 10000));
        // a user without magazines who has read two articles has not seen the flip hint
        HappyUser.incrementDetailViews();
        HappyUser.incrementDetailViews();
        // the hint pulses until it is dismissed: frames now only come as the clock advances
        ShadowChoreographer.setPaused(true);
        fragment.flipViews.flipNext();
        assertTrue(AppLauncher.idleUntil(() -> fragment.hintOverlay.getVisibility() == View.VISIBLE, 10000));
        // flipping an item marks the hint seen (SocialHelper.flipItem); the next flip hides it for good
        HintManager.getInstance().markHintShown("hint_item_flips");
        fragment.flipViews.flipNext();
        assertTrue(AppLauncher.idleUntil(() -> !fragment.flipViews.isFlipping(), 10000));
        assertEquals(View.GONE, fragment.hintOverlay.getVisibility());
    }

    @Test
    public void adPageIsPlacedAfterThePagesItNeedsAndCountsItsImpressionAndClick() throws Exception {
        start();
        server.admin("ad", "{\"ad_id\": 7, \"ad_type\": \"full-page\", \"impression_value\": \"seen-7\", \"min_pages_before_shown\": 1,"
                + " \"assets\": [{\"url\": \"" + server.baseUrl() + "/img/offer.png\", \"width\": 320, \"height\": 470,"
                + " \"hot_spots\": [{\"x\": 0, \"y\": 0, \"width\": 320, \"height\": 470, \"click_url\": \"https://ads.example/offer\", \"click_value\": \"tap-7\"}]}]}");
        SectionFragment fragment = open(TECHNOLOGY);
        // the ad waits for one page shown past the first, then comes right after the page shown
        for (int flips = 0; adPage(fragment) < 0 && flips < 4; flips++) {
            // the ad server's answer comes before the next flip, at a reader's pace
            AppLauncher.idleUntil(fragment.adManager::shouldShowAd, 3000);
            fragment.flipViews.flipNext();
            assertTrue(AppLauncher.idleUntil(() -> !fragment.flipViews.isFlipping(), 10000));
        }
        assertTrue(fragment.currentPageIndex >= 1);
        assertEquals(fragment.currentPageIndex + 1, adPage(fragment));
        fragment.flipViews.flipNext();
        assertTrue(AppLauncher.idleUntil(() -> adCalls().contains("\"impression_value\": \"seen-7\", \"impression_event\": \"impression\""), 10000));
        View ad = fragment.flipViews.getPageView(adPage(fragment));
        long t = SystemClock.uptimeMillis();
        ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        assertTrue(AppLauncher.idleUntil(() -> adCalls().contains("\"click_value\": \"tap-7\""), 10000));
    }

    @Test
    public void flaggedItemLeavesItsPageAndTheReopenedSection() throws Exception {
        SectionFragment fragment = open(TECHNOLOGY);
        SectionActivity activity = (SectionActivity) fragment.getActivity();
        FeedItem flagged = ((SectionPage) fragment.flipViews.getPageView(0)).items.get(0);
        SocialHelper.Reporter.showFlagItemDialog(activity, fragment.section, flagged, null);
        AppLauncher.idle();
        ((FLAlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("flag")).onClick(null, DialogInterface.BUTTON_POSITIVE);
        // the page shown is measured again without the item
        AppLauncher.idle();
        assertEquals(-1, pageOf(fragment, flagged.title));
        SectionFragment again = show(TECHNOLOGY);
        assertTrue(AppLauncher.idleUntil(() -> !again.groups.isEmpty(), 10000));
        assertEquals(-1, pageOf(again, flagged.title));
    }

    @Test
    public void followFromSectionHeaderReachesTheServersState() throws Exception {
        // the app's user 101
        AppLauncher.writeUser("101");
        SectionFragment fragment = open(TECHNOLOGY);
        AppLauncher.find(fragment.getView(), FollowButton.class).getFollowButton().performClick();
        assertTrue(AppLauncher.idleUntil(() -> server.get("/v1/social/getState/101?userid=101").contains("\"remoteid\": \"" + TECHNOLOGY + "\""), 10000));
    }

    private void start() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        // the system tells a new receiver of connectivity changes the current state
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Opens the section as a link does, once the app has started past the first launch. */
    private SectionFragment open(String sectionId) throws Exception {
        start();
        FlipboardManager.sharedInstance.clearFirstLaunch();
        SectionFragment fragment = show(sectionId);
        assertTrue(AppLauncher.idleUntil(() -> !fragment.groups.isEmpty() && !fragment.section.isInProgress(), 10000));
        return fragment;
    }

    private SectionFragment show(String sectionId) {
        Intent intent = ActivityUtil.createSectionIntent(RuntimeEnvironment.getApplication(), sectionId, "test");
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();
        AppLauncher.idle();
        return (SectionFragment) activity.pageFragment;
    }

    /** The user flips a link into the magazine (its target) on the server; the item's title is the link. */
    private void flip(int userid, String magazine, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/v1/social/compose/" + userid + "?userid=" + userid
                + "&target=" + magazine + "&url=" + URLEncoder.encode(url, "UTF-8")).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private static int adPage(SectionFragment fragment) {
        for (int i = 0; i < fragment.groups.size(); i++) {
            if (fragment.groups.get(i).adAsset != null) {
                return i;
            }
        }
        return -1;
    }

    private String adCalls() {
        try {
            return server.admin("ad", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String syncMessage(Activity toc) {
        FLAlertDialogFragment dialog = (FLAlertDialogFragment) ((TOCActivity) toc).getSupportFragmentManager().findFragmentByTag("success");
        return dialog != null ? dialog.message : null;
    }

    /** The index of the page whose items include one with this title, or -1. */
    private static int pageOf(SectionFragment fragment, String title) {
        for (int i = 0; i < fragment.flipViews.getNumberOfPages(); i++) {
            View page = fragment.flipViews.getPageView(i);
            if (page instanceof SectionPage) {
                for (SectionViewHolder holder : ((SectionPage) page).itemHolders) {
                    FeedItem item = holder.getItem();
                    if (item != null && title.equals(item.title)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /** The texts the views of a page draw. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof FLStaticTextView) {
            texts.add(String.valueOf(((FLStaticTextView) view).getText()));
        } else if (view instanceof android.widget.TextView) {
            texts.add(String.valueOf(((android.widget.TextView) view).getText()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
