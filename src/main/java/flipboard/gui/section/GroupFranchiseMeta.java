/*
 * Carries an item's position and titles within a franchise group, and rebuilds that state from a
 * Bundle by finding the item among the current user's sections.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class GroupFranchiseMeta {
    public int pageInFranchise = -1;
    public int totalPagesInFranchise = -1;
    public String footerTitle;
    String title;
    String remoteId;
    final FeedItem item;

    public GroupFranchiseMeta(FeedItem item) {
        this.item = item;
    }

    /**
     * Returns null when either the section or the item can't be found. Missing int keys read as 0
     * rather than the -1 defaults, and missing strings read as null.
     */
    public static GroupFranchiseMeta fromBundle(Bundle data) {
        GroupFranchiseMeta meta = null;
        String sectionId = data.getString("franchiseGroupItemSectionId");
        Section section = FlipboardManager.sharedInstance.currentUser.findSection(sectionId);
        if (section != null) {
            String itemId = data.getString("franchiseGroupItemId");
            FeedItem item = section.findItemById(itemId);
            if (item != null) {
                meta = new GroupFranchiseMeta(item);
                meta.pageInFranchise = data.getInt("pageInFranchise");
                meta.totalPagesInFranchise = data.getInt("totalPagesInFranchise");
                meta.remoteId = data.getString("remoteid");
                meta.title = data.getString("title");
                meta.footerTitle = data.getString("footerTitle");
            }
        }
        return meta;
    }
}
