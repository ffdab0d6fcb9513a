package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;

/**
 * Widget provider of the one-row widget: always the small layouts.
 */
public class FlipboardWidgetSmall extends FlipboardWidget {
    @Override
    final boolean isSupported() {
        return true;
    }

    @Override
    final RemoteViews buildLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.flipboard_widget_small);
    }

    @Override
    public final RemoteViews buildCompactLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.flipboard_widget_compact_small);
    }

    @Override
    final RemoteViews buildViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.flipboard_widget_small_action_bar);
    }
}
