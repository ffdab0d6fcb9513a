/*
 * Registers a dynamic content entry with the bored client, at most once a day, and only when the
 * default locale's country is the US and the app is not on its first launch. The entry carries a
 * localized title and text and a view-action URI; a timestamp in settings keeps the daily limit.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.google.android.libraries.internal.iambored.client.BoredClient;
import com.google.android.libraries.internal.iambored.client.ContentRegistration;

import flipboard.app.R;

import java.util.Locale;

public class BoredProvider {
    public static void registerContent(Context context) {
        if (Locale.getDefault().getCountry().equals(Locale.US.getCountry()) && !FlipboardManager.sharedInstance.isFirstLaunch()) {
            long now = System.currentTimeMillis();
            // The default of 0 lets the very first call pass the one-day check.
            long lastUpdate = FlipboardManager.sharedInstance.settingsPrefs.getLong("pref_timestamp_bored_content_registered", 0);
            if (now - lastUpdate > DateUtils.DAY_IN_MILLIS) {
                // The timestamp is saved before the registration is sent, so a send that fails is
                // not tried again for a day.
                FlipboardManager.sharedInstance.settingsPrefs.edit().putLong("pref_timestamp_bored_content_registered", now).apply();
                ContentRegistration registration = new ContentRegistration(context);
                registration.title = context.getString(R.string.notification_bored_what_happened_today_title);
                registration.text = context.getString(R.string.notification_bored_what_happened_today_content);
                registration.uri = "flipboard://showSection/259206932";
                registration.action = Intent.ACTION_VIEW;
                registration.dynamic = true;
                BoredClient.sendContentUpdate(registration, context);
            }
        }
    }
}
