package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import flipboard.activities.SectionActivity;
import flipboard.gui.section.SectionFragment;
import flipboard.model.FeedItem;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/** Links from other apps, the web and email reach the app through the URL handler the manifest names. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FlipboardUrlHandlerTest {
    private static final String TECHNOLOGY = "flipboard/topic%2Ftechnology";

    @Rule
    public final ApiServer server = new ApiServer();

    @Before
    public void writeSettings() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
    }

    @Test
    public void showSectionLinkOpensSection() throws Exception {
        startApp();
        Intent opened = follow(Uri.parse("flipboard://showSection/" + Uri.encode(TECHNOLOGY)));
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(TECHNOLOGY, opened.getStringExtra("sid"));
    }

    @Test
    public void shortLinkOpensSectionItStandsFor() throws Exception {
        // the app's user 101 made the short link on the server
        AppLauncher.writeUser("101");
        startApp();
        String body = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl()
                + "/v1/social/shortenSection/101?userid=101&sectionid=" + Uri.encode(TECHNOLOGY)).build()).execute().body().string();
        String shortUrl = new JSONObject(body).getString("result");
        assertTrue(shortUrl.startsWith("https://flip.it/"));

        Intent opened = follow(Uri.parse(shortUrl));
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(TECHNOLOGY, opened.getStringExtra("sid"));
    }

    private static void startApp() {
        AppLauncher.startApp();
        FlipboardManager.sharedInstance.clearFirstLaunch();
    }

    /** Runs the activity the system picks for a VIEW of the link; returns what it opened (once the server answered). */
    private static Intent follow(Uri link) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(FlipboardUrlHandler.class.getName(), target.activityInfo.name);
        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, intent).create().get();
        assertTrue(handler.isFinishing());
        assertTrue(AppLauncher.idleUntil(() -> shadowOf(handler).peekNextStartedActivity() != null, 10000));
        return shadowOf(handler).getNextStartedActivity();
    }

    @Test
    public void webTopicLinkShowsThatTopicsItems() throws Exception {
        startApp();
        // a link to a topic page of the app's web domain (the domain of the manifest's web link filter)
        IntentFilter web = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getIntentFiltersForActivity(
                new ComponentName(RuntimeEnvironment.getApplication(), FlipboardUrlHandler.class)).get(1);
        Intent opened = follow(Uri.parse("https://" + web.getDataAuthority(0).getHost() + "/topic/technology"));
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class, opened).setup().get();
        Section section = ((SectionFragment) activity.pageFragment).section;
        assertTrue(AppLauncher.idleUntil(() -> section.items != null && !section.items.isEmpty() && !section.isInProgress(), 10000));
        assertEquals("Technology", section.sectionData.title);
        for (FeedItem item : section.items) {
            assertTrue(item.id, item.id.startsWith("technology-"));
        }
    }
}
