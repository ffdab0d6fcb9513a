/*
 * Activity that turns an incoming link into a section view, tags the app as opened from the
 * Facebook app, and closes itself straight away.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.toolbox.HttpUtil;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

public class FacebookDeepLinkHandler extends Activity {
    private static Log log = Log.forName("facebookdeeplinkhandler");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Set whenever an intent is present, even when it carries no link.
            FlipboardManager.instance.foregroundTag = "facebook_app";
            Uri data = intent.getData();
            if (data != null) {
                // The link is URL-encoded, prefixed with url/, encoded again and prefixed with
                // resolve/flipboard/ to form the section id, with facebook_app as the referrer.
                Intent send = ActivityUtil.createSectionIntent(this, "resolve/flipboard/" + HttpUtil.urlEncode("url/" + HttpUtil.urlEncode(data.toString())), "facebook_app");
                log.info("Launching section: %s, with extras: %s", send, send.getExtras());
                startActivity(send);
            }
        }
        // Runs in every case, so this activity never stays on screen.
        finish();
    }
}
