package flipboard.sstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.activities.DetailActivity;
import flipboard.activities.LaunchActivity;
import flipboard.gui.FLWebView;
import flipboard.service.FacebookMessengerProxy;
import flipboard.service.FlipboardUrlHandler;

import flipboard.service.FlipboardManager;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Outside apps: a partner hands the app its user through the sync broadcast and links to stories; Messenger picks content. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SstreamBroadcastReceiverTest {
    @Rule
    public final ApiServer server = new ApiServer();

    @Test
    public void partnerTokenSignsInItsUser() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        Context app = AppLauncher.startApp();
        // the partner holds an API token the server gave out for user 101
        String body = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl()
                + "/v1/users/getApiToken/101?userid=101&client_id=partner").build()).execute().body().string();
        String token = new JSONObject(body).getString("result");

        app.sendBroadcast(new Intent().setClassName(app, SstreamBroadcastReceiver.class.getName()).putExtra("oauth_token", token));
        // the user is stored last, off the main thread
        assertTrue(AppLauncher.idleUntil(() -> "101".equals(FlipboardManager.sharedInstance.getUidPrefs().getString("uid", null)), 10000));
        assertEquals("101", FlipboardManager.sharedInstance.currentUser.uid);
        // given a token, the user still goes through the first launch
        assertTrue(FlipboardManager.sharedInstance.isFirstLaunch());
    }

    @Test
    public void partnerStoryLinksOpenTheStory() throws Exception {
        partnerTokenSignsInItsUser();
        String story = "https://circuit.example/what-we-learned-from-a-week-with-the-laptop";
        assertEquals(story, openedPage("sstream://storyitem/technology-2?source=flipboard%2Ftopic%252Ftechnology"));
        assertEquals(story, openedPage("flipboard://showlibraryitem?category=flipboard%2Ftopic%252Ftechnology&itemId=technology-2"));
    }

    @Test
    public void messengerPickOpensTheApp() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        AppLauncher.startApp();
        // Messenger's pick intent, its thread parameters in the app link data
        Bundle extras = new Bundle();
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-1");
        extras.putString("com.facebook.orca.extra.PARTICIPANTS", "7,8");
        extras.putBoolean("com.facebook.orca.extra.IS_COMPOSE", true);
        Bundle appLink = new Bundle();
        appLink.putBundle("extras", extras);
        Intent pick = new Intent(Intent.ACTION_PICK).addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314").putExtra("al_applink_data", appLink);
        Activity proxy = Robolectric.buildActivity(FacebookMessengerProxy.class, pick).setup().get();
        assertTrue(FacebookMessengerProxy.launchedFromMessenger);
        assertEquals(LaunchActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
    }

    /** Follows the link from the handler to the story's screen; the page its web view loads. */
    private static String openedPage(String url) throws Exception {
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        Intent opened = shadowOf(handler).getNextStartedActivity();
        if (opened == null) {
            return null;
        }
        Activity detail = Robolectric.buildActivity(DetailActivity.class, opened).setup().visible().get();
        AppLauncher.idleUntil(() -> AppLauncher.find(detail.getWindow().getDecorView(), FLWebView.class) != null, 10000);
        FLWebView web = AppLauncher.find(detail.getWindow().getDecorView(), FLWebView.class);
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }
}
