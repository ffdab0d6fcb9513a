package flipboard.util;

import android.app.Activity;

import com.helpshift.support.Support;

/**
 * Opens the support chat (Helpshift).
 */
public class HelpshiftHelper {
    public static final Log log = Log.forName("helpshift");

    /** from names the screen the chat is opened from. */
    public static void openChat(Activity activity, String from) {
        log.debug("open support chat from %s", from);
        Support.showConversation(activity);
    }
}
