package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Opens what a short (flip.it) link stands for, once the server has lengthened it: a section, or
 * else the web page.
 */
public class FlipItUtil {
    public static boolean isValid(LengthenURLResponse response) {
        return response != null && response.success && response.result != null
                && (response.result.remoteid != null || response.result.url != null);
    }

    public static void openResult(Context context, LengthenURLResponse.Result result, String navFrom, Intent intent) {
        if (result.remoteid != null && result.inviteToken != null) {
            // An invite link: the section's update carries the token (SectionFragment.onCreateView)
            // and the server hands the invite back to the section.
            FlipboardManager.sharedInstance.currentUser.addPendingSection(new Section(result.remoteid, result.title, "flipboard", null, false));
            context.startActivity(ActivityUtil.createSectionIntent(context, result.remoteid, navFrom).putExtra("inviteToken", result.inviteToken));
        } else if (result.remoteid != null) {
            ActivityUtil.openSectionById(context, result.remoteid, result.title, "flipboard", null, navFrom);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.url)));
        }
    }
}
