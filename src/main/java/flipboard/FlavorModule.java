/*
 * Supplies the parts that differ by build flavor: a GCM-backed push service manager and the intent
 * that starts first launch. The first-launch intent opens the cover screen only on non-tablets in
 * a locale that supports topics, and otherwise goes straight to the category picker.
 */
package flipboard;

import android.content.Context;
import android.content.Intent;

import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gcm.GCMPushServiceManager;
import flipboard.service.FlipboardManager;
import flipboard.service.PushServiceManager;

public class FlavorModule {

    public static PushServiceManager providePushServiceManager(Context context) {
        // Each call builds a new manager bound to the given context rather than returning a shared
        // one.
        return new GCMPushServiceManager(context);
    }

    /** Skips the first launch cover for tablets and for non-topic locales */
    public static Intent getFirstLaunchIntent(Context context) {
        boolean showFirstLaunchCover = !FlipboardApplication.instance.isTablet &&
                FlipboardManager.sharedInstance.isTopicLocaleSupported();

        return showFirstLaunchCover
                ? new Intent(context, FirstLaunchCoverActivity.class)
                : new Intent(context, FirstLaunchCategoryPickerActivity.class);
    }
}
