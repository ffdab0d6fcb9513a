package flipboard.util;

import flipboard.service.FlipboardManager;

/**
 * Counts signs of a happy user since the app last crashed (articles opened, kept in the settings),
 * starting over at every crash.
 */
public class HappyUser {
    private static final String KEY_DETAIL_VIEWS = "happy_user_key_detail_views_since_last_crash";
    private static final String KEY_LAST_CRASH = "happy_user_last_crash";

    public static void incrementDetailViews() {
        FlipboardManager manager = FlipboardManager.sharedInstance;
        manager.settingsPrefs.edit().putInt(KEY_DETAIL_VIEWS, manager.settingsPrefs.getInt(KEY_DETAIL_VIEWS, 0) + 1).apply();
    }

    public static void resetSinceLastCrash() {
        FlipboardManager manager = FlipboardManager.sharedInstance;
        if (manager != null) {
            manager.settingsPrefs.edit().putInt(KEY_DETAIL_VIEWS, 0).putLong(KEY_LAST_CRASH, System.currentTimeMillis()).apply();
        }
    }
}
