/*
 * Carries a metrics list to the main thread and applies it with the component's setMetrics, which
 * clears the bar and re-adds the entries.
 */
package flipboard.gui.section.component;

import java.util.List;

class MetricBarComponentSetMetricsRunnable implements Runnable {
    final List metrics;
    final MetricBarComponentCommentaryObserver observer;

    MetricBarComponentSetMetricsRunnable(MetricBarComponentCommentaryObserver observer, List metrics) {
        this.observer = observer;
        this.metrics = metrics;
    }

    @Override
    public void run() {
        this.observer.component.setMetrics(this.metrics);
    }
}
