package flipboard.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.gui.FLWebView;
import flipboard.gui.RoadBlock;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.DetailView;
import flipboard.gui.item.RssDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;
import flipboard.util.ActivityUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** Reading an article, its images, the metered paywall and the ads between articles. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailActivityTest {
    @Rule
    public final ApiServer server = new ApiServer();

    @Before
    public void startApp() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        AppLauncher.startApp();
    }

    @Test
    public void feedItemOpensWithItsTextAndIsMarkedRead() throws Exception {
        // the RSS template comes with the server's config
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.getConfigSettings().FeedTemplateHTMLURLString != null, 30000));
        Section feed = loadSection("flipboard/source%2Ffeeds.example");
        Activity detail = open(feed, "feed-1", null);
        assertNotNull(AppLauncher.find(root(detail), RssDetailView.class));
        ShadowWebView web = shadowOf(AppLauncher.find(root(detail), FLWebView.class));
        // the item's text is shown in the RSS template of the config
        assertTrue(AppLauncher.idleUntil(() -> web.getLastLoadDataWithBaseURL() != null, 30000));
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h1>Notes from the field</h1>"));
        assertTrue(page.contains("<p>Spring came early to the valley this year.</p>"));
        assertTrue(AppLauncher.idleUntil(() -> serverItem(feed, "feed-1").contains("\"isRead\": true"), 30000));
    }

    @Test
    public void backInAnOpenedPageGoesBackInItsHistoryFirst() throws Exception {
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.getConfigSettings().AccountHelpURLString != null, 30000));
        Intent intent = ActivityUtil.createDetailIntent(RuntimeEnvironment.getApplication(), null, null, true, false, null)
                .putExtra("detail_open_url", server.baseUrl() + "/a");
        Activity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // the page was opened, then a link in it
        ShadowWebView web = shadowOf(AppLauncher.find(root(detail), FLWebView.class));
        web.pushEntryToHistory(server.baseUrl() + "/a");
        web.pushEntryToHistory(server.baseUrl() + "/b");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        detail.onBackPressed();
        assertFalse(detail.isFinishing());
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void imageOpensZoomableAndSavesToDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Intent intent = ActivityUtil.createDetailIntent(app, null, null, true, false, "test");
        intent.putExtra("detail_image_url", server.baseUrl() + "/img/harbour.png");
        Activity detail = Robolectric.buildActivity(DetailActivityStayOnRotation.class, intent).setup().get();
        ImageViewTouch image = AppLauncher.find(root(detail), ImageViewTouch.class);
        assertTrue(AppLauncher.idleUntil(() -> image.getDrawable() != null, 30000));
        image.zoomTo(2f, 0);
        assertEquals(2f, image.getScale(), 0.01f);

        FLToolbar bar = (FLToolbar) detail.findViewById(R.id.itemActionBar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_download, 0));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "harbour.png");
        assertTrue(AppLauncher.idleUntil(() -> saved.length() > 0, 30000));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppLauncher.idleUntil(() -> shadowOf(notifications).size() == 1, 30000));
    }

    @Test
    public void meteredItemPastTheMeterShowsRoadblock() throws Exception {
        Section partner = loadSection("flipboard/source%2Fpartner.example");
        // the partner allows 3 free articles a day
        for (String id : new String[]{"partner-1", "partner-2", "partner-3"}) {
            Activity free = open(partner, id, null);
            assertNull(AppLauncher.find(root(free), RoadBlock.class));
            assertNotNull(AppLauncher.find(root(free), WebDetailView.class));
            free.finish();
        }
        Activity blocked = open(partner, "partner-4", null);
        assertNotNull(AppLauncher.find(root(blocked), RoadBlock.class));
        assertNull(AppLauncher.find(root(blocked), WebDetailView.class));
    }

    @Test
    public void adQueryWithoutAdLeavesThePagesUnchanged() throws Exception {
        server.admin("ad", "null");
        Section section = loadSection("flipboard/topic%2Ftechnology");
        List<String> ids = new ArrayList<>();
        for (FeedItem item : section.items) {
            ids.add(item.id);
        }
        Activity detail = open(section, ids.get(0), ids);
        assertTrue(AppLauncher.idleUntil(() -> adCalls().contains("\"path\": \"query\""), 30000));
        AppLauncher.idle();
        FlipTransitionViews pages = AppLauncher.find(root(detail), FlipTransitionViews.class);
        assertEquals(ids.get(0), ((DetailView) pages.getCurrentView().getChild()).getItem().id);
        for (int i = 0; i < pages.getNumberOfPages(); i++) {
            assertTrue(pages.getPageView(i) instanceof DetailView);
        }
    }

    @Test
    public void itemTappedInSectionShowsItsPageAndPagesOnToTheNext() throws Exception {
        // phones page on from article to article when set to
        FlipboardManager.sharedInstance.settingsPrefs.edit().putBoolean("detail_to_detail_on_phone", true).apply();
        FlipboardManager.sharedInstance.clearFirstLaunch();
        Intent open = ActivityUtil.createSectionIntent(RuntimeEnvironment.getApplication(), "flipboard/topic%2Ftechnology", "test");
        SectionActivity sectionScreen = Robolectric.buildActivity(SectionActivity.class, open).setup().get();
        assertTrue(AppLauncher.idleUntil(() -> AppLauncher.find(root(sectionScreen), SectionViewHolder.class) != null, 30000));
        AppLauncher.find(root(sectionScreen), SectionViewHolder.class).getView().performClick();
        Intent intent = shadowOf(sectionScreen).getNextStartedActivityForResult().intent;
        Activity detail = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // the bar and the web view below it fill the page (a web view here keeps no frame of its own)
        assertTrue(detail.findViewById(R.id.itemActionBar).getHeight() > 0);
        assertTrue(AppLauncher.find(root(detail), FLWebView.class).getMeasuredHeight() > 0);
        // the neighbours come 300 ms later
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        FlipTransitionViews pages = AppLauncher.find(root(detail), FlipTransitionViews.class);
        pages.flipNext();
        AppLauncher.idle();
        assertEquals(intent.getStringArrayExtra("extra_item_ids")[1], ((DetailView) pages.getCurrentView().getChild()).getItem().id);
    }

    /** The system's media store, which takes the saved image's record. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Section loadSection(String remoteid) throws InterruptedException {
        Section section = FlipboardManager.sharedInstance.currentUser.getOrCreateSection(remoteid);
        section.updateNow(true);
        assertTrue(AppLauncher.idleUntil(section::hasItems, 30000));
        return section;
    }

    private static Activity open(Section section, String itemId, List<String> itemIds) {
        Intent intent = ActivityUtil.createDetailIntent(RuntimeEnvironment.getApplication(), itemId, section.getRemoteid(), false, false, "test");
        if (itemIds != null) {
            intent.putExtra("extra_item_ids", itemIds.toArray(new String[0]));
        }
        Activity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        AppLauncher.idle();
        return detail;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The item as the server sends it to the current user in the section's feed. */
    private String serverItem(Section section, String itemId) {
        String uid = FlipboardManager.sharedInstance.currentUser.uid;
        String feed = server.get("/v1/users/updateFeed/" + uid + "?userid=" + uid + "&sections=" + URLEncoder.encode(section.getRemoteid(), StandardCharsets.UTF_8));
        for (String line : feed.split("\n")) {
            if (line.contains("\"id\": \"" + itemId + "\"")) {
                return line;
            }
        }
        return "";
    }

    private String adCalls() {
        try {
            return server.admin("ad", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
