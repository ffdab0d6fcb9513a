package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import flipboard.model.Metric;

/**
 * A row of metrics (value over name, e.g. followers of a profile). Each metric view has its
 * Metric as tag; only metrics of the clickable types react to taps.
 */
public class MetricBar extends LinearLayout {
    private List<String> clickableMetricTypes;

    public MetricBar(Context context) {
        super(context);
    }

    public MetricBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickableMetricTypes(List<String> types) {
        clickableMetricTypes = types;
    }

    public void clearMetrics() {
        removeAllViews();
    }

    public void addMetric(Metric metric, View.OnClickListener listener) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setText(metric.value + "\n" + metric.displayName);
        view.setTag(metric);
        if (clickableMetricTypes != null && clickableMetricTypes.contains(metric.type)) {
            view.setOnClickListener(listener);
        }
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
