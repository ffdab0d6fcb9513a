/*
 * Drawer list item that shows the current edition's display name as its title and a string
 * resource as its description.
 */
package flipboard.model;

import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;

public class GuideSwitch extends ContentDrawerListItemBase {

    /**
     * Reads FlipboardManager.sharedInstance.currentEdition at construction, so it must already be
     * set.
     */
    public GuideSwitch() {
        title = FlipboardManager.sharedInstance.currentEdition.displayName;
        description = String.valueOf(FlipboardApplication.instance.getString(2131427501));
    }

    @Override
    public int getItemType() {
        return 10;
    }
}
