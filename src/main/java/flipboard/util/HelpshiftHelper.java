package flipboard.util;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.support.Support;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;

/**
 * Opens the help pages and the support chat (Helpshift).
 */
public class HelpshiftHelper {
    public static final Log log = Log.forName("helpshift");

    /** Opens the help pages of config HelpURLString, or the support chat when there are none. */
    public static void showHelp(FlipboardActivity activity) {
        String helpUrl = FlipboardManager.sharedInstance.getConfigSettings().HelpURLString;
        if (helpUrl == null) {
            openChat(activity, "settings");
            return;
        }
        Intent intent = GenericFragmentActivity.createIntent(activity, activity.getString(R.string.help), 17, "settings");
        intent.putExtra("extra_help_url", helpUrl);
        activity.startActivity(intent);
    }

    /** from names the screen the chat is opened from. */
    public static void openChat(Activity activity, String from) {
        log.debug("open support chat from %s", from);
        Support.showConversation(activity);
    }
}
