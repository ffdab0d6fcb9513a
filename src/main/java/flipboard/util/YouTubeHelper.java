package flipboard.util;

import android.content.pm.PackageManager;

import flipboard.service.FlipboardManager;

/**
 * Decides how YouTube videos are played: the in-app player needs the YouTube app's player service
 * on the device; without it videos open through the YouTube app link or the browser.
 */
public class YouTubeHelper {
    public static final Log log = Log.forName("youtube");

    public static boolean isPlayerAvailable() {
        try {
            FlipboardManager.sharedInstance.appContext.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 2 plays in the app's own player, 1 hands the video to the YouTube app.
     */
    public static int getPlayerType() {
        return isPlayerAvailable() ? 2 : 1;
    }
}
