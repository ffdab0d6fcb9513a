package flipboard.gui.section;

import android.content.Context;

import flipboard.model.Ad;
import flipboard.service.Section;

/**
 * Section page that carries a single ad and is treated as an image page.
 */
public class SectionAdPage extends SectionPage {
    private Ad ad;

    public SectionAdPage(Context context, Group group, Section section, String label, Ad ad) {
        super(context, group, section, label);
        this.ad = ad;
        // headerView can be null. 8 is View.GONE, so the ad page shows no header.
        if (this.headerView != null) {
            this.headerView.setVisibility(8);
        }
        setIsImagePage(true);
    }

    public Ad getAd() {
        return this.ad;
    }
}
