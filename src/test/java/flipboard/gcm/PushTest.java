package flipboard.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import flipboard.service.FlipboardUrlHandler;
import flipboard.testing.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/** A push message becomes a system notification; a tap opens its link. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTest {
    @Test
    public void tappedPushOpensItsLink() throws Exception {
        AppLauncher.writeSettings("http://127.0.0.1:9");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // a message for another user is dropped
        receive("{\"uid\": \"4242\", \"alert\": \"Not for you\"}");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        receive("{\"serviceMsgId\": \"m1\", \"alert\": \"New in Technology\", \"actionURL\": \"flipboard://showsearch?term=battery\"}");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New in Technology", shadowOf(notification).getContentText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, tap).create().get();
        assertEquals("battery", shadowOf(handler).getNextStartedActivity().getStringExtra("key_search_text"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    private static void receive(String message) {
        Robolectric.buildService(GCMListenerService.class, new Intent().putExtra("from", "sender").putExtra("message", message)).create().startCommand(0, 1);
    }
}
