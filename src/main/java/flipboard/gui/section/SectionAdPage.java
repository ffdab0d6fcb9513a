/*
 * A section page that holds an Ad given at construction and returns it from getAd. It hides the
 * inherited header view when one exists, and it marks itself as an image page.
 */
package flipboard.gui.section;

import android.content.Context;

import flipboard.model.Ad;
import flipboard.service.Section;

public class SectionAdPage extends SectionPage {
    private Ad ad;

    public SectionAdPage(Context context, Group group, Section section, String label, Ad ad) {
        super(context, group, section, label);
        this.ad = ad;
        // headerView can be null. The ad page shows no header.
        if (this.headerView != null) {
            this.headerView.setVisibility(GONE);
        }
        setIsImagePage(true);
    }

    public Ad getAd() {
        return this.ad;
    }
}
