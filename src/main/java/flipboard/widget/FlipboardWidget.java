package flipboard.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import flipboard.activities.TOCActivity;
import flipboard.app.R;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.io.NetworkManager;
import flipboard.service.Section;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Base provider of the home-screen widgets. Each update shows the next of the cover stories that
 * FlipboardWidgetManager collected (image, title, byline) under the action bar of the widget's
 * size, or the compact layout while there is none to show. A tap on the story opens it, a tap on
 * the action bar the app; both carry the extras FlipboardWidgetManager.logWidgetTap reports.
 */
public abstract class FlipboardWidget extends AppWidgetProvider {
    public static final String EXTRA_USAGE_TYPE = "extra_widget_usage_type";
    public static final String EXTRA_USAGE_METHOD = "extra_widget_usage_method";

    abstract boolean isSupported();

    abstract RemoteViews buildLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    public abstract RemoteViews buildCompactLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /** The action bar, put into the layout's widget_action_bar. */
    abstract RemoteViews buildViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /** From the height the host reports: n cell rows take 70 * n - 30 dp. No reported height gives Medium. */
    static FLWidgetSize getWidgetSize(AppWidgetManager appWidgetManager, int appWidgetId) {
        int height = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int rows = Math.round((height + 30) / 70f);
        return height == 0 || rows == 2 ? FLWidgetSize.Medium : rows < 2 ? FLWidgetSize.Small : rows == 3 ? FLWidgetSize.MedLarge : FLWidgetSize.Large;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            update(context, appWidgetManager, appWidgetId, true);
        }
    }

    /** A resize may change the size class: the same story is laid out again. */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        update(context, appWidgetManager, appWidgetId, false);
    }

    private void update(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, boolean next) {
        final FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
        final Section section = manager.getSection();
        final FLWidgetSize size = getWidgetSize(appWidgetManager, appWidgetId);
        FlipboardWidgetManager.WidgetItem widgetItem = null;
        synchronized (manager) {
            if (isSupported() && FlipboardWidgetManager.isSignedIn() && section != null && manager.hasWidgetItems()) {
                int index = manager.itemIndexes.get(appWidgetId, -1);
                index = (next ? index + 1 : Math.max(index, 0)) % manager.widgetItems.size();
                manager.itemIndexes.put(appWidgetId, index);
                widgetItem = manager.widgetItems.get(index);
            }
        }
        if (widgetItem == null) {
            appWidgetManager.updateAppWidget(appWidgetId, withActionBar(context, appWidgetManager, appWidgetId, buildCompactLayout(context, appWidgetManager, appWidgetId), size));
            return;
        }
        // Images need the network: once it is back, the manager updates the widgets again
        if (!NetworkManager.instance.isNetworkUsable()) {
            manager.waitingForNetwork = true;
        }
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        widgetItem.loadImages().flatMap(new Func1<FlipboardWidgetManager.WidgetItem, Observable<RemoteViews>>() {
            @Override
            public Observable<RemoteViews> call(final FlipboardWidgetManager.WidgetItem item) {
                // loadImages left the bitmaps at these sizes in the image cache
                return Observable.zip(bitmap(context, item.imageUrl, metrics.widthPixels, metrics.heightPixels), bitmap(context, item.avatarUrl, 64, 64), new Func2<Bitmap, Bitmap, RemoteViews>() {
                    @Override
                    public RemoteViews call(Bitmap image, Bitmap avatar) {
                        RemoteViews views = withActionBar(context, appWidgetManager, appWidgetId, buildLayout(context, appWidgetManager, appWidgetId), size);
                        views.setTextViewText(R.id.widget_item_title, ItemDisplayUtil.getTitleText(item.item));
                        views.setTextViewText(R.id.widget_item_byline, item.item.authorDisplayName == null && item.referrerItem != null
                                ? item.referrerItem.authorDisplayName : ItemDisplayUtil.getItemSubtitle(item.item));
                        if (image != null) {
                            views.setImageViewBitmap(R.id.widget_image, image);
                        }
                        if (avatar != null) {
                            views.setImageViewBitmap(R.id.widget_avatar, avatar);
                        }
                        views.setViewVisibility(R.id.widget_avatar, avatar != null ? View.VISIBLE : View.GONE);
                        Intent intent = ActivityUtil.createDetailIntent(context, item.item.id, section.sectionData.remoteid, false, false, "widget");
                        intent.putExtra("extra_opened_from_widget", true);
                        views.setOnClickPendingIntent(R.id.widget_item, tap(context, intent, appWidgetId * 2 + 1, size, "item"));
                        return views;
                    }
                });
            }
        }).subscribe(new ObserverAdapter<RemoteViews>() {
            @Override
            public void onNext(RemoteViews views) {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        });
    }

    private RemoteViews withActionBar(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, FLWidgetSize size) {
        views.removeAllViews(R.id.widget_action_bar);
        views.addView(R.id.widget_action_bar, buildViews(context, appWidgetManager, appWidgetId));
        Intent intent = new Intent(context, TOCActivity.class).putExtra("launch_from", "widget");
        views.setOnClickPendingIntent(R.id.widget_action_bar, tap(context, intent, appWidgetId * 2, size, "action_bar"));
        return views;
    }

    private static PendingIntent tap(Context context, Intent intent, int requestCode, FLWidgetSize size, String method) {
        intent.putExtra(EXTRA_USAGE_TYPE, size.name()).putExtra(EXTRA_USAGE_METHOD, method).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Observable<Bitmap> bitmap(Context context, String url, int width, int height) {
        if (url == null) {
            return Observable.just(null);
        }
        return Load.newLoader(context).load(url).getBitmap(width, height).onErrorReturn(new Func1<Throwable, Bitmap>() {
            @Override
            public Bitmap call(Throwable throwable) {
                return null;
            }
        });
    }
}
