package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flipboard.bottomsheet.commons.IntentPickerSheetView;

import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.ItemActionBar;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;
import flipboard.util.ActivityUtil;
import flipboard.util.SocialHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Item actions: like, comments, mute and share, signed in against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
// SocialHelper keeps the manager of the app it first met in a static; instrumented, it can be handed each test's app
@Config(instrumentedPackages = "flipboard.util.SocialHelper")
public class ItemActionsTest {
    @Rule
    public final ApiServer server = new ApiServer();
    private Section section;
    private FeedItem item;

    /** A screen of the app that shows whatever a test puts in it. */
    public static class Host extends FlipboardActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }

        @Override
        public String getCurrentScreenName() {
            return "test";
        }
    }

    @Before
    public void signInAndLoadSection() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        // the system's sticky broadcast of the connection, which the app listens for
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> NetworkManager.instance.isNetworkUsable()));
        FlipboardManager manager = FlipboardManager.sharedInstance;
        ReflectionHelpers.setStaticField(SocialHelper.class, "flipboardManager", manager);
        assertTrue(waitFor(() -> manager.getConfigService("flipboard") != null));
        manager.loginWithPassword("mira@example.com", "reading1", (sender, message, data) -> { });
        assertTrue(waitFor(() -> manager.currentUser.getAccount("flipboard") != null));
        manager.clearFirstLaunch();
        section = manager.currentUser.getOrCreateSection("flipboard/topic%2Ftechnology");
        section.updateNow(true);
        assertTrue(waitFor(() -> section.findItemById("technology-1") != null));
        item = section.findItemById("technology-1");
    }

    @Test
    public void likeThenUnlikeChangesTheCountOnServerAndBar() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ItemActionBar bar = new ItemActionBar(host);
        bar.bind(section, item);
        ((ViewGroup) host.getContentView()).addView(bar);
        TextView counts = (TextView) bar.findViewById(R.id.activity_text);

        bar.findViewById(R.id.action_like).performClick();
        assertTrue(waitFor(() -> serverCount("likeCount") == 1));
        assertTrue(waitFor(() -> counts.isShown() && counts.getText().toString().equals("1 like")));

        // the button takes taps again once the main thread has run
        shadowOf(Looper.getMainLooper()).idle();
        bar.findViewById(R.id.action_like).performClick();
        assertTrue(waitFor(() -> serverCount("likeCount") == 0));
        assertTrue(waitFor(() -> !counts.isShown()));
    }

    @Test
    public void likeFromTheArticleToolbarReachesTheServer() throws Exception {
        Intent intent = ActivityUtil.createDetailIntent(RuntimeEnvironment.getApplication(), item.id, section.getRemoteid(), false, false, "test");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        FLToolbar bar = (FLToolbar) detail.findViewById(R.id.itemActionBar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_like, 0));
        assertTrue(waitFor(() -> serverCount("likeCount") == 1));
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tuningPopoverFromTheCaretOnTheHomeDrawsItsArrow() throws Exception {
        Activity home = AppLauncher.launch();
        // on a short screen an item's service line gives way to the caret
        assertTrue(AppLauncher.idleUntil(() -> home.findViewById(R.id.caret_wrapper) != null && home.findViewById(R.id.caret_wrapper).isShown(), 10000));
        home.findViewById(R.id.caret_wrapper).performClick();
        AppLauncher.idle();
        PopupWindow popover = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TriangleView arrow = AppLauncher.find(popover.getContentView(), TriangleView.class);
        Bitmap drawn = Bitmap.createBitmap(arrow.getWidth(), arrow.getHeight(), Bitmap.Config.ARGB_8888);
        arrow.draw(new Canvas(drawn));
        // the arrow takes the colour the popover is given, filled to the middle of its base
        assertEquals(home.getResources().getColor(R.color.brand_red), drawn.getPixel(arrow.getWidth() / 2, arrow.getHeight() / 2));
    }

    @Test
    public void likeOnThePhoneHomeStaysAfterAnArticleAnotherLikeAndARefresh() throws Exception {
        // AppLauncher.idleUntil holds the clock still: each step comes before the app's own delays end
        Activity home = AppLauncher.launch();
        // the first page holds one or two items, so the second item's bar may be on the next page
        assertTrue(AppLauncher.idleUntil(() -> !bars(home, true).isEmpty() && bars(home, false).size() >= 2, 10000));
        ItemActionBar first = bars(home, true).get(0);
        ItemActionBar second = bars(home, false).get(1);
        first.findViewById(R.id.action_like).performClick();
        assertTrue(AppLauncher.idleUntil(() -> serverCount("likeCount") == 1, 10000));
        // the second item's article, read and left
        ((View) second.getParent()).performClick();
        Robolectric.buildActivity(DetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get().finish();
        String secondId = ((FeedItem) second.findViewById(R.id.action_flip).getTag()).id;
        second.findViewById(R.id.action_like).performClick();
        assertTrue(AppLauncher.idleUntil(() -> serverGet("social/commentary", "&oid=" + secondId).contains("\"likeCount\": 1"), 10000));
        AppLauncher.idle();
        second.findViewById(R.id.action_like).performClick();
        assertTrue(AppLauncher.idleUntil(() -> serverGet("social/commentary", "&oid=" + secondId).contains("\"likeCount\": 0"), 10000));
        // dragging the first page down refreshes it
        View pages = AppLauncher.find(home.getWindow().getDecorView(), FlipTransitionViews.class);
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(AppLauncher.idleUntil(() -> !bars(home, true).contains(first)
                && AppLauncher.visibleTexts(home).contains("1 like"), 10000));
    }

    @Test
    public void postedCommentShowsInTheListAndEmptyBoxCannotSend() throws Exception {
        Intent intent = CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), section, item, "test");
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        View send = comments.findViewById(R.id.comment_send_fab);
        EditText box = (EditText) comments.findViewById(R.id.comment_input);
        assertTrue(waitFor(() -> send.getVisibility() != View.VISIBLE));

        box.setText("Worth the read");
        assertTrue(waitFor(() -> send.getVisibility() == View.VISIBLE));
        send.performClick();
        assertTrue(waitFor(() -> AppLauncher.visibleTexts(comments).contains("Worth the read")));
        assertEquals(1, serverCount("commentCount"));
        // the box is emptied once sent, and with it the send button goes
        assertEquals("", box.getText().toString());
        assertTrue(waitFor(() -> send.getVisibility() != View.VISIBLE));
    }

    @Test
    public void aMentionTypedWhileTheServerFailsLeavesTheCommentsOpen() throws Exception {
        Intent intent = CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), section, item, "test");
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        server.admin("maintenance", "{\"on\": true}");
        // appended, so the cursor stays at the end and the search for "@mi" starts
        ((EditText) comments.findViewById(R.id.comment_input)).append("hi @mi");
        AppLauncher.idleUntil(() -> false, 2000);
        assertFalse(comments.isFinishing());
    }

    @Test
    public void commentsHeaderShowsTheServersCountsAndTheLikeAddsToThem() throws Exception {
        // another reader commented twice and liked the item
        for (String call : new String[]{"reply/4242?text=First", "reply/4242?text=Second", "like/4242?"}) {
            server.get("/v1/social/" + call + "&userid=4242&oid=" + item.id);
        }
        Intent open = ActivityUtil.createSectionIntent(RuntimeEnvironment.getApplication(), section.getRemoteid(), "test");
        SectionActivity sectionScreen = Robolectric.buildActivity(SectionActivity.class, open).setup().get();
        SocialHelper.openComments(section.findItemById(item.id), section, sectionScreen, "test");
        Intent intent = shadowOf(sectionScreen).getNextStartedActivity();
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        TextView counts = (TextView) comments.findViewById(R.id.social_stats);
        assertTrue(waitFor(() -> counts.getText().toString().endsWith(" · 1 like · 2 comments")));

        comments.findViewById(R.id.like_toggle).performClick();
        assertTrue(waitFor(() -> serverCount("likeCount") == 2));
        assertTrue(waitFor(() -> counts.getText().toString().endsWith(" · 2 likes · 2 comments")));
        // taken back, so that the item the next test reads from the section's disk cache is not liked
        shadowOf(Looper.getMainLooper()).idle();
        comments.findViewById(R.id.like_toggle).performClick();
        assertTrue(waitFor(() -> serverCount("likeCount") == 1));
    }

    @Test
    public void mutedAuthorIsHiddenAfterRefreshAndBackWhenUnmuted() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SocialHelper.muteAuthor(host, item, null);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> serverGet("social/getState", "").contains("Ana Ruiz")));
        assertTrue(refreshUntil(() -> !listed("technology-1")));

        ActivityController<MuteActivity> mute = Robolectric.buildActivity(MuteActivity.class).setup();
        ListView list = (ListView) mute.get().findViewById(R.id.list);
        // row 0 is the authors header, row 1 the muted author
        View row = list.getAdapter().getView(1, null, list);
        ((CheckBox) row.findViewById(R.id.arrow)).performClick();
        mute.pause();
        assertTrue(waitFor(() -> !serverGet("social/getState", "").contains("Ana Ruiz")));
        assertTrue(refreshUntil(() -> listed("technology-1")));
    }

    @Test
    public void muteReachesTheServerAfterAnotherDeviceChangedTheState() throws Exception {
        User user = FlipboardManager.sharedInstance.currentUser;
        assertTrue(waitFor(() -> user.userState != null
                && serverGet("social/getState", "").contains("\"revision\": " + user.userState.getRevision() + "}")));
        // another device puts the state, so this one holds an older revision
        serverGet("social/putState", "&data=%7B%7D&revision=" + user.userState.getRevision());
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SocialHelper.muteAuthor(host, item, null);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> serverGet("social/getState", "").contains("Ana Ruiz")));
    }

    @Test
    public void shareSendsTheItemsLinkToThePickedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        SocialHelper.showShareSheet(host, item, section, "test");
        GridView targets = AppLauncher.find(host.bottomSheet, GridView.class);
        assertTrue(waitFor(() -> targets.getAdapter().getCount() > 0));
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            if (mail.equals(((IntentPickerSheetView.ActivityInfo) targets.getAdapter().getItem(i)).componentName)) {
                targets.performItemClick(null, i, i);
            }
        }
        assertTrue(waitFor(() -> shadowOf(host).peekNextStartedActivity() != null));
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(mail, sent.getComponent());
        String link = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(item.getSourceURL(), FlapClient.lengthenUrl(link).toBlocking().single().result.url);
    }

    @Test
    public void shareAndPostToTheLinkedNetworkFromTheArticleToolbarReachTheServer() throws Exception {
        FeedItem post = linkTwitterAndFindAFeedReaderStory();
        DetailActivity detail = openStory(post);

        FLToolbar bar = (FLToolbar) detail.findViewById(R.id.itemActionBar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_share_to_social_network, 0));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        // the first option shares (retweets) on the network, the second writes a post
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, 0, 0);
        assertTrue(waitFor(() -> serverGet("social/commentary", "&oid=" + post.getPrimaryItem().id).contains("\"shareCount\": 1")));

        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_share_to_social_network, 0));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ((EditText) compose.findViewById(R.id.textField)).setText("Worth a look");
        compose.findViewById(R.id.sendButton).performClick();
        assertTrue(waitFor(compose::isFinishing));
        User user = FlipboardManager.sharedInstance.currentUser;
        assertTrue(serverGet("users/updateFeed", "&sections=" + Uri.encode("flipboard/curator%2F" + user.uid)).contains("Worth a look"));
        // the network's timeline shows the post once, as the reader's status with her words, and the story
        // once from its source
        String timeline = serverGet("users/updateFeed", "&sections=twitter");
        assertEquals(1, timeline.split(Pattern.quote("\"text\": \"Worth a look " + post.sourceURL + "\"")).length - 1);
        assertEquals(1, timeline.split(Pattern.quote("\"text\": \"" + post.title + " " + post.sourceURL + "\"")).length - 1);
    }

    @Test
    public void composeKeepsTheAccountsSavedShareTargets() throws Exception {
        // a second magazine of the reader's, which the server does not offer as the default target
        Matcher created = Pattern.compile("\"remoteid\": \"([^\"]+)\"").matcher(serverGet("curator/createMagazine", "&title=Travel+Notes"));
        assertTrue(created.find());
        Map<String, Object> saved = new HashMap<>(Collections.singletonMap(created.group(1), "Travel Notes"));
        // the section's update brings the server's accounts, which replace the account's object
        assertTrue(waitFor(() -> !section.isInProgress()));
        User user = FlipboardManager.sharedInstance.currentUser;
        user.getAccount("flipboard").meta.selectedShareTargets = saved;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)
                .putExtra("flipboard.extra.selectedAccount", "flipboard").putExtra(Intent.EXTRA_TEXT, item.sourceURL);
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> compose.findViewById(R.id.shareProgress).getVisibility() == View.GONE));
        assertEquals(saved, user.getAccount("flipboard").meta.selectedShareTargets);
        assertTrue(((TextView) compose.findViewById(R.id.shareService)).getText().toString().endsWith("Travel Notes"));
    }

    @Test
    public void aFailedShareToTheLinkedNetworkShowsItsMessage() throws Exception {
        DetailActivity detail = openStory(linkTwitterAndFindAFeedReaderStory());
        server.admin("maintenance", "{\"on\": true}");
        FLToolbar bar = (FLToolbar) detail.findViewById(R.id.itemActionBar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_share_to_social_network, 0));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // the failure comes back on the request's thread; the toast is shown on the main thread
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        // the toast's view holds its icon, then its text
        TextView message = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1);
        assertEquals("Could not share this item on Twitter.", message.getText().toString());
    }

    /** Links Twitter on the server, lets the app learn of it and loads the timeline; returns a story of the Feed
     * Reader source there, whose stories have a text but no excerpt. */
    private FeedItem linkTwitterAndFindAFeedReaderStory() throws InterruptedException {
        serverGet("flipboard/connectWithSSOWithToken", "&service=twitter&access_token=mira-twitter");
        User user = FlipboardManager.sharedInstance.currentUser;
        user.refreshUserInfo(null);
        assertTrue(waitFor(() -> user.getAccount("twitter") != null));
        Section timeline = user.getOrCreateSection("twitter");
        timeline.updateNow(true);
        assertTrue(waitFor(timeline::hasItems));
        return timeline.items.stream().filter(i -> i.sourceURL.startsWith("https://feeds.example/")).findFirst().get();
    }

    private static DetailActivity openStory(FeedItem post) {
        Intent intent = ActivityUtil.createDetailIntent(RuntimeEnvironment.getApplication(), post.id, "twitter", false, false, "test");
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    public void upVoteOnACommentReachesTheServer() throws Exception {
        Intent intent = CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), section, item, "test");
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        ((EditText) comments.findViewById(R.id.comment_input)).setText("Worth the read");
        assertTrue(waitFor(() -> comments.findViewById(R.id.comment_send_fab).getVisibility() == View.VISIBLE));
        comments.findViewById(R.id.comment_send_fab).performClick();
        assertTrue(waitFor(() -> comments.findViewById(R.id.upvote_toggle) != null));
        comments.findViewById(R.id.upvote_toggle).performClick();
        assertTrue(waitFor(() -> serverGet("social/commentary", "&oid=" + item.id).contains("\"voteState\": \"UP\"")));
    }

    @Test
    public void flipAndMoreSheetsShowTheirEntriesOnceUp() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SocialHelper.flipItem(host, host.getContentView(), section, item, "test");
        // the user's magazines are tiles across the sheet
        assertTrue(waitFor(() -> showsWhole(host.getWindow().getDecorView(), "Weekend Reading")));
        host.bottomSheet.dismissSheet(null);
        assertTrue(waitFor(() -> !host.bottomSheet.isSheetShowing()));
        ItemActionOverflowSheet.showOverflowSheet(host, section, item, "test");
        assertTrue(waitFor(() -> showsWhole(host.getWindow().getDecorView(), "Like")));
    }

    /** Whether the section's current items (not the ones kept from before) hold the item. */
    private boolean listed(String id) {
        for (FeedItem listedItem : section.items) {
            if (id.equals(listedItem.id)) {
                return true;
            }
        }
        return false;
    }

    /** Refreshes the section until the condition holds. */
    private boolean refreshUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 5 && !condition.getAsBoolean(); i++) {
            section.updateNow(true);
            waitFor(condition);
        }
        return condition.getAsBoolean();
    }

    /** The social bars on the screen's pages (only those shown, with shownOnly), top to bottom. */
    private static List<ItemActionBar> bars(Activity activity, boolean shownOnly) {
        List<ItemActionBar> bars = new ArrayList<>();
        addBars(activity.getWindow().getDecorView(), bars, shownOnly);
        return bars;
    }

    private static void addBars(View view, List<ItemActionBar> bars, boolean shownOnly) {
        if (view instanceof ItemActionBar && (view.isShown() || !shownOnly)) {
            bars.add((ItemActionBar) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            addBars(((ViewGroup) view).getChildAt(i), bars, shownOnly);
        }
    }

    /** Whether a view with the text is laid out whole on the screen. */
    private static boolean showsWhole(View view, String text) {
        Rect rect = new Rect();
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.getGlobalVisibleRect(rect) && rect.width() >= view.getWidth() && rect.height() >= view.getHeight();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsWhole(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper (with its clock, for animations) and background work until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return met;
    }

    /** A count of the item's commentary on the server (likeCount, commentCount). */
    private int serverCount(String count) {
        Matcher m = Pattern.compile("\"" + count + "\": (\\d+)").matcher(serverGet("social/commentary", "&oid=" + item.id));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private String serverGet(String path, String query) {
        String uid = FlipboardManager.sharedInstance.currentUser.uid;
        return server.get("/v1/" + path + "/" + uid + "?userid=" + uid + query);
    }
}
