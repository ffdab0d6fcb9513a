/*
 * Supplies the layouts for the resizable widget based on its measured size. buildLayout picks the
 * large, small or medium content layout, and buildCompactLayout picks a compact small or medium
 * one. buildViews picks an action bar layout whose title depends on the China build flag and whose
 * caret image changes for the US locale.
 */
package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

import java.util.Locale;

public class FlipboardWidgetMedium extends FlipboardWidget {
    @Override
    final boolean isSupported() {
        return true;
    }

    @Override
    final RemoteViews buildLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        FLWidgetSize size = getWidgetSize(appWidgetManager, appWidgetId);
        // Only Large and Small have their own content layouts; MedLarge and any other size fall to
        // the medium layout.
        if (size == FLWidgetSize.Large) {
            return new RemoteViews(context.getPackageName(), R.layout.flipboard_widget_large);
        }
        if (size == FLWidgetSize.Small) {
            return new RemoteViews(context.getPackageName(), R.layout.flipboard_widget_small);
        }
        return new RemoteViews(context.getPackageName(), R.layout.flipboard_widget_medium);
    }

    @Override
    public final RemoteViews buildCompactLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), getWidgetSize(appWidgetManager, appWidgetId) == FLWidgetSize.Small ? R.layout.flipboard_widget_compact_small : R.layout.flipboard_widget_compact_medium);
    }

    @Override
    final RemoteViews buildViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews;
        FLWidgetSize size = getWidgetSize(appWidgetManager, appWidgetId);
        // Large and MedLarge share the medium-small action bar, which always gets a title: the
        // China title in that build, the subheadline otherwise.
        if (size == FLWidgetSize.Large || size == FLWidgetSize.MedLarge) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.flipboard_widget_medium_small_action_bar);
            if (FlipboardManager.isChinaBuild) {
                remoteViews.setTextViewText(R.id.widget_title, context.getString(R.string.widget_title_cn));
            } else {
                remoteViews.setTextViewText(R.id.widget_title, context.getString(R.string.widget_subheadline));
            }
            // Country codes are compared without case, so only the US locale swaps in the
            // caret-only icon.
            if ("us".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                remoteViews.setImageViewResource(R.id.action_bar_caret, R.drawable.fl_widget_icon_flip_caret_only);
            }
        } else if (size == FLWidgetSize.Small) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.flipboard_widget_small_action_bar);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.flipboard_widget_medium_action_bar);
            if (FlipboardManager.isChinaBuild) {
                remoteViews.setTextViewText(R.id.widget_title, context.getString(R.string.widget_title_cn));
            }
        }
        return remoteViews;
    }
}
