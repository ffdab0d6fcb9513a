package flipboard.gui.section.component;

import flipboard.model.CommentaryResult;
import flipboard.model.Metric;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

import java.util.List;

/**
 * Observer for metric fetches. Only a successful result that has profile metrics changes the bar.
 */
class MetricBarComponent$1 implements Flap.CommentaryObserver {
    final MetricBarComponent component;

    MetricBarComponent$1(MetricBarComponent component) {
        this.component = component;
    }

    @Override
    public final void notifyFailure(String str) {
        // failures leave the metric bar as it is
    }

    @Override
    public final void notifySuccess(CommentaryResult obj) {
        // A null metrics list leaves the bar untouched. Otherwise the list is applied on the main
        // thread.
        List<Metric> profileMetrics = obj.getProfileMetrics();
        if (profileMetrics != null) {
            FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
            flipboardManager.runOnMainThread(new MetricBarComponent$1$1(this, profileMetrics));
        }
    }
}
