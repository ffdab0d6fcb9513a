/*
 * Fills a MetricBar with metrics fetched through the shared FlipboardManager and forwards taps on
 * them. Each load method sends an id or a FeedItem to a fetch call with one shared commentary
 * observer. On success that observer posts the result to the main thread and into setMetrics,
 * which clears the bar and re-adds up to maxMetrics entries. An optional listener receives the
 * article count instead of the bar; loadItemMetrics sets it, and it stays set for later loads.
 */
package flipboard.gui.section.component;

import android.view.View;

import flipboard.gui.MetricBar;
import flipboard.model.FeedItem;
import flipboard.model.Metric;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

import java.util.Collections;
import java.util.List;

public class MetricBarComponent implements View.OnClickListener {
    public final MetricBar metricBar;
    private final int maxMetrics;
    private OnMetricClickListener onMetricClickListener;
    private ArticleCountMetricListener articleCountMetricListener;
    private final Flap.CommentaryObserver commentaryObserver = new MetricBarComponentCommentaryObserver(this);

    public interface ArticleCountMetricListener {
        void onArticleCount(String displayName, String value);
    }

    public interface OnMetricClickListener {
        List<String> getClickableMetricTypes();

        void onMetricClick(Metric metric);
    }

    /**
     * i is the most metrics the bar shows per setMetrics call.
     */
    public MetricBarComponent(MetricBar metricBar, int i) {
        this.metricBar = metricBar;
        this.maxMetrics = i;
    }

    public final void setMetricClickListener(OnMetricClickListener onMetricClickListener) {
        // The bar is told which metric types are clickable; a null listener passes null.
        this.metricBar.setClickableMetricTypes(onMetricClickListener == null ? null : onMetricClickListener.getClickableMetricTypes());
        this.onMetricClickListener = onMetricClickListener;
    }

    @Override
    public void onClick(View v) {
        if (this.onMetricClickListener != null) {
            // Expects the clicked view's tag to hold the Metric that it shows.
            this.onMetricClickListener.onMetricClick((Metric) v.getTag());
        }
    }

    final void setMetrics(List<Metric> metrics) {
        this.metricBar.clearMetrics();
        // Example: maxMetrics 3 with metrics articles, followers, magazines, flips and an article
        // listener set gives limit 3; articles goes to the listener and the other three fill the
        // bar. With no listener, articles takes the first slot and flips is dropped. metrics must
        // not be null.
        int limit = Math.min(this.maxMetrics, metrics.size());
        int i = 0;
        for (Metric metric : metrics) {
            // the article count goes to its own listener instead of the bar
            if (this.articleCountMetricListener == null || !"articles".equals(metric.type)) {
                if (i < limit) {
                    this.metricBar.addMetric(metric, (View.OnClickListener) this);
                    i++;
                }
            } else {
                this.articleCountMetricListener.onArticleCount(metric.displayName, metric.value);
            }
        }
    }

    public final void loadMagazineMetrics(String hexValue) {
        subscribeCommentary("flipboard-_posts_:m:" + hexValue + "-0");
    }

    /** Shows the profile metrics (followers, magazines) of the user with the given uid. */
    public final void bindMetrics(String uid) {
        loadMagazineMetrics(uid);
    }

    /** Shows the metrics of the commentary (activity) with the id activityId. */
    public final void subscribeCommentary(String activityId) {
        FlipboardManager.sharedInstance.fetchActivityForIds(Collections.singletonList(activityId), this.commentaryObserver);
    }

    public final void loadItemMetrics(FeedItem item, ArticleCountMetricListener articleCountMetricListener) {
        this.articleCountMetricListener = articleCountMetricListener;
        FlipboardManager.sharedInstance.fetchActivity(Collections.singletonList(item), this.commentaryObserver);
    }
}
