package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import flipboard.app.R;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;

/**
 * Clicks on the social bar's "open section" button open the section the reader came from and
 * close the detail screen.
 */
public class SocialBarTabletOpenSectionClickListener implements View.OnClickListener {
    private final SocialBarTablet socialBar;
    private final Section originSection;
    private final String navFrom;

    public SocialBarTabletOpenSectionClickListener(SocialBarTablet socialBar, Section originSection, String navFrom) {
        this.socialBar = socialBar;
        this.originSection = originSection;
        this.navFrom = navFrom;
    }

    @Override
    public void onClick(View v) {
        Activity activity = (Activity) socialBar.getContext();
        Intent intent = ActivityUtil.createSectionIntent(activity, originSection.sectionData.remoteid, navFrom);
        intent.putExtra("launched_by_sstream", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        activity.finish();
    }
}
