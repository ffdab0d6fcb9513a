package flipboard.gui.section;

import android.content.Context;

import flipboard.gui.section.component.MetricBarComponent;
import flipboard.model.Metric;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Metric bar clicks on a profile header. Only the three types returned by getClickableMetricTypes react.
 */
class SectionHeaderViewMetricClickListener implements MetricBarComponent.OnMetricClickListener {

    final SectionHeaderView headerView;
    final Section section;

    SectionHeaderViewMetricClickListener(SectionHeaderView headerView, Section section) {
        this.headerView = headerView;
        this.section = section;
    }

    @Override
    public final List<String> getClickableMetricTypes() {
        return Arrays.asList(new String[]{"magazineCount", "follower", "favorite"});
    }

    @Override
    public final void onMetricClick(Metric metric) {
        String userId;
        // Follower and favorite clicks need a section with a user id and do nothing otherwise. For
        // followers, the metric's raw value is passed as the follower count.
        switch (metric.type) {
            case "follower":
                if (!(this.section == null || this.section.sectionData.userid == null)) {
                    userId = this.section.sectionData.userid;
                    Context context = this.headerView.getContext();
                    String authorName = this.section.getAuthorName();
                    int followerCount = metric.raw;
                    ActivityUtil.openUserFollowers(context, userId, authorName, followerCount, "profile");
                    return;
                }
                return;
            case "magazineCount":
                // The magazine count opens the section itself, with "profile" as the source.
                ActivityUtil.openSectionFragment(this.headerView.getContext(), this.section, "profile");
                return;
            case "favorite":
                if (!(this.section == null || this.section.sectionData.userid == null)) {
                    ActivityUtil.openLikes(this.headerView.getContext(), this.section.sectionData.userid, "profile");
                    return;
                }
                return;
            default:
                return;
        }
    }
}
