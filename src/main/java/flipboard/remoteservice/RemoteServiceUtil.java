package flipboard.remoteservice;

import android.content.Context;
import android.content.Intent;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.util.ActivityUtil;

/**
 * Opens what the partner data library (the "flipboard_data_lib" partners embed) showed and linked
 * back to through APP://showlibraryitem.
 */
public class RemoteServiceUtil {
    /**
     * A "section" content type opens the section itemId. Any other is an item of the library feed
     * of its category, read in the detail view, which fetches that feed. Returns false when there is
     * nothing to open.
     */
    public static boolean openLibraryItem(Context context, String category, String locale, String contentType, String itemId) {
        if (itemId == null || category == null && !"section".equals(contentType)) {
            return false;
        }
        FlipboardManager.sharedInstance.foregroundTag = "flipboard_data_lib";
        Intent intent;
        if ("section".equals(contentType)) {
            intent = ActivityUtil.createSectionIntent(context, itemId, "flipboard_data_lib");
        } else {
            User user = FlipboardManager.sharedInstance.currentUser;
            if (user.findSection(category) == null) {
                user.addPendingSection(new Section(category, null, "flipboard", null, false));
            }
            intent = ActivityUtil.createDetailIntent(context, itemId, category, false, false, "flipboard_data_lib");
            intent.putExtra("section_fetch_new", true);
        }
        context.startActivity(intent);
        return true;
    }
}
