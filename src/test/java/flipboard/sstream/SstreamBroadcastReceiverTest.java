package flipboard.sstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import flipboard.service.FlipboardManager;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** A partner app hands the app its user through the sync broadcast. */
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
}
