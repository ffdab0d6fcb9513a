/*
 * Receives commentary fetch results for one MetricBarComponent and hands their profile metrics to
 * it. notifySuccess posts the list through runOnMainThread rather than calling setMetrics
 * directly, so the bar is changed on the main thread.
 */
package flipboard.gui.section.component;

import flipboard.model.CommentaryResult;
import flipboard.model.Metric;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

import java.util.List;

class MetricBarComponentCommentaryObserver implements Flap.CommentaryObserver {
    final MetricBarComponent component;

    MetricBarComponentCommentaryObserver(MetricBarComponent component) {
        this.component = component;
    }

    @Override
    public final void notifyFailure(String message) {
        // failures leave the metric bar as it is
    }

    @Override
    public final void notifySuccess(CommentaryResult result) {
        List<Metric> profileMetrics = result.getProfileMetrics();
        // A result without profile metrics leaves the bar unchanged, as a failure does.
        if (profileMetrics != null) {
            FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
            flipboardManager.runOnMainThread(new MetricBarComponentSetMetricsRunnable(this, profileMetrics));
        }
    }
}
