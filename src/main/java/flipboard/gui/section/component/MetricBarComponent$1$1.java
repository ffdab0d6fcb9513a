package flipboard.gui.section.component;

import java.util.List;

/**
 * Applies a fetched metric list on the main thread, where it is posted, because setMetrics changes
 * the bar's views.
 */
class MetricBarComponent$1$1 implements Runnable {
    final List metrics;
    final MetricBarComponent$1 observer;

    MetricBarComponent$1$1(MetricBarComponent$1 observer, List list) {
        this.observer = observer;
        this.metrics = list;
    }

    @Override
    public void run() {
        this.observer.component.setMetrics(this.metrics);
    }
}
