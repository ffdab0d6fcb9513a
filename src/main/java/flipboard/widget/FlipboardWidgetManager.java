/*
 * Keeps the home-screen widgets filled from the current user's cover stories section. A single
 * shared instance observes that section, rebuilds a shuffled list of eligible items when an update
 * ends, and broadcasts an APPWIDGET_UPDATE to each small and medium widget instance. AlarmReceiver
 * fires at boot or on a repeating alarm, starts a section refresh when enough time has passed, and
 * rearms the alarm. The widget count and update interval live in the widget_state preferences, and
 * widgetItems must be reloaded before updateWidgets so the widgets render the fresh list.
 * Section-reset and network events are observed so the manager follows user and connectivity
 * changes.
 */
package flipboard.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import flipboard.app.FlipboardApplication;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Load;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.functions.FuncN;

public class FlipboardWidgetManager implements Observer {
    static final Log log = Log.forName("widget");
    static FlipboardWidgetManager instance;
    final Context context;
    final SharedPreferences prefs;
    /**
     * -1 means the count is unknown; AlarmReceiver recounts installed widgets when it sees it.
     */
    int widgetCount = -1;
    ArrayList<WidgetItem> widgetItems;
    /**
     * Cleared together with widgetItems on each reload.
     */
    SparseIntArray itemIndexes;
    Section section;
    /**
     * Set by an EXCEPTION message so that the following END_UPDATE skips reloading items.
     */
    boolean sectionError;
    /**
     * When set, the next usable-network notification triggers updateWidgets and clears it.
     */
    boolean waitingForNetwork;

    /**
     * Wraps one feed item with the image and avatar URLs a widget needs; loadCount is how many of
     * those two URLs were found, from 0 to 2.
     */
    static class WidgetItem {
        final FeedItem item;
        final String imageUrl;
        final String avatarUrl;
        final FeedItem referrerItem;
        int loadCount;

        WidgetItem(FeedItem feedItem) {
            this.item = feedItem;
            // Only the first referring item is used, as the avatar fallback below.
            this.referrerItem = (feedItem.referredByItems == null || feedItem.referredByItems.isEmpty()) ? null : (FeedItem) feedItem.referredByItems.get(0);
            String imageUrl = feedItem.getImageUrl();
            if (imageUrl != null) {
                this.imageUrl = imageUrl;
                this.loadCount++;
            } else {
                this.imageUrl = null;
            }
            // The author's own avatar is preferred when both display name and image exist;
            // otherwise the first referrer's avatar is used, otherwise none.
            if (feedItem.authorDisplayName != null && feedItem.authorImage != null) {
                this.avatarUrl = feedItem.authorImage.getSmallestAvailableUrl();
                this.loadCount++;
            } else if (this.referrerItem != null && this.referrerItem.authorImage != null) {
                this.avatarUrl = this.referrerItem.authorImage.getSmallestAvailableUrl();
                this.loadCount++;
            } else {
                this.avatarUrl = null;
            }
        }

        /**
         * Builds up to two bitmap requests, the main image at full screen size and the avatar at
         * 64 by 64, and emits this item once they finish.
         */
        final synchronized Observable<WidgetItem> loadImages() {
            Observable result;
            FlipboardWidgetManager.log.info("load %s, count=%d, timeout=%,d", this.item.id, Integer.valueOf(this.loadCount), Long.valueOf(60000));
            List requests = new ArrayList(2);
            if (this.imageUrl != null) {
                DisplayMetrics displayMetrics = FlipboardApplication.instance.getResources().getDisplayMetrics();
                requests.add(Load.newLoader(FlipboardApplication.instance).load(this.imageUrl).getBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels));
            }
            if (this.avatarUrl != null) {
                requests.add(Load.newLoader(FlipboardApplication.instance).load(this.avatarUrl).getBitmap(64, 64));
            }
            // With no URLs there is nothing to wait for, so the item is emitted at once.
            if (requests.isEmpty()) {
                result = Observable.just(this);
            } else {
                // Resolve to this item once all images are loaded, or after 60s or on error
                result = Observable.zip(requests, new FuncN() {
                    @Override
                    public final Object call(Object... args) {
                        return WidgetItem.this;
                    }
                }).timeout(60000, TimeUnit.MILLISECONDS).onErrorReturn(new Func1() {
                    @Override
                    public Object call(Object obj) {
                        return WidgetItem.this;
                    }
                });
            }
            return result;
        }
    }

    /**
     * Handles boot and the repeating widget_alarm_update alarm; it does nothing unless at least
     * one widget exists, the interval is positive and the intent carries an action.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FlipboardWidgetManager.log.info("FlipboardWidgetManager.onReceive: %s", intent);
            FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
            String action = intent.getAction();
            long updateInterval = manager.getUpdateInterval();
            if (manager.widgetCount == -1) {
                manager.refreshWidgetCount();
            }
            if (((manager.widgetCount > 0 && updateInterval > 0 ? 1 : 0) != 0) && !TextUtils.isEmpty(action)) {
                boolean overdue;
                // After boot, the time since the last recorded alarm decides. If it reached the
                // interval, the refresh runs now; otherwise the interval is cut to the remainder
                // and used as the delay for the rearmed alarm. For example, an interval of
                // 3,600,000 with 1,000,000 elapsed gives a delay of 2,600,000. A missing timestamp
                // counts as zero elapsed.
                if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
                    long currentTimeMillis = System.currentTimeMillis();
                    currentTimeMillis -= manager.prefs.getLong("pref_key_last_widget_alarm_update", currentTimeMillis);
                    if (currentTimeMillis >= updateInterval) {
                        overdue = true;
                    } else {
                        updateInterval -= currentTimeMillis;
                        overdue = false;
                    }
                } else {
                    overdue = false;
                }
                if (overdue || "widget_alarm_update".equals(action)) {
                    // The timestamp is saved even when the refresh below is skipped, so boot
                    // checks measure from the last alarm, not the last refresh.
                    manager.prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply();
                    User user = FlipboardManager.sharedInstance.currentUser;
                    long now = System.currentTimeMillis();
                    boolean refresh;
                    // Refresh is skipped when the user refreshed within one interval, the network
                    // is unusable, the manager asks to defer, or background refresh is blocked;
                    // only a passing check records the refresh.
                    if (now - user.lastRefreshTime < updateInterval) {
                        User.log.debug("not performing refresh cover stories: only %,d sec since last",
                                Long.valueOf((now - user.lastRefreshTime) / 1000L));
                        refresh = false;
                    } else if (!NetworkManager.instance.isNetworkUsable()) {
                        User.log.warn("network not connected");
                        refresh = false;
                    } else if (user.flipboardManager.shouldDeferRefresh()) {
                        refresh = false;
                    } else if (NetworkManager.instance.isBackgroundRefreshBlocked()) {
                        refresh = false;
                    } else {
                        user.recordRefresh();
                        refresh = true;
                    }
                    if (refresh) {
                        Flap.UpdateRequest request = FlipboardManager.sharedInstance.newUpdateRequest(FlipboardManager.sharedInstance.currentUser, false);
                        if (request.addSection(FlipboardManager.sharedInstance.currentUser.coverStoriesSection, null, null)) {
                            // The listener is attached before submit so the first FETCH_ENDED of
                            // this fetch is not missed; when addSection returns false, nothing is
                            // submitted.
                            manager.section.itemEvents.observeOf(new Section.SectionItemMessage[]{Section.SectionItemMessage.FETCH_ENDED}).first().compose(NetworkManager.instance.backgroundTransformer("Widget updateFeed")).subscribe();
                            request.submit();
                        }
                    }
                    FlipboardWidgetManager.log.info("updating cover stories: %s", intent);
                }
                // Rearms for every accepted action, using the possibly shortened boot delay as the
                // first trigger.
                manager.resetAlarm(updateInterval);
            }
        }
    }

    @Override
    public final void onNotify(Object obj, Object obj2, Object obj3) {
        Section section = (Section) obj;
        Section.Message message = (Section.Message) obj2;
        log.info("section update: %s -> %s, status=%s", section, message, Boolean.valueOf(this.sectionError));
        if (section == this.section) {
            if (message == Section.Message.EXCEPTION) {
                this.sectionError = true;
            } else if (message == Section.Message.END_UPDATE) {
                if (this.sectionError) {
                    this.sectionError = false;
                } else if (section.hasItems()) {
                    loadWidgetItems(section);
                }
                updateWidgets();
                scheduleUpdates();
            }
        }
    }

    /**
     * Lazily creates the manager with the application context on the first call.
     */
    public static synchronized FlipboardWidgetManager getInstance() {
        FlipboardWidgetManager flipboardWidgetManager;
        synchronized (FlipboardWidgetManager.class) {
            if (instance == null) {
                instance = new FlipboardWidgetManager(FlipboardApplication.instance);
            }
            flipboardWidgetManager = instance;
        }
        return flipboardWidgetManager;
    }

    /**
     * Reads the saved widget count, attaches to the cover stories section if the user is signed
     * in, and loads stored items. An empty list triggers an immediate section update, whose
     * END_UPDATE then fills the widgets; a non-empty list fills them directly.
     */
    private FlipboardWidgetManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
        this.widgetItems = new ArrayList();
        this.itemIndexes = new SparseIntArray();
        this.widgetCount = this.prefs.getInt("widget_count", -1);
        User user = FlipboardManager.sharedInstance.currentUser;
        this.section = user.coverStoriesSection;
        if (user.hasValidUid()) {
            this.section.addObserver((Observer) this);
            if (FlipboardManager.sharedInstance.currentUser.hasValidUid()) {
                this.section.loadItems().subscribe(new Action1() {
                    @Override
                    public void call(Object obj) {
                        if (((List) obj).isEmpty()) {
                            FlipboardWidgetManager.this.section.updateNow(false);
                            return;
                        }
                        FlipboardWidgetManager.this.loadWidgetItems(FlipboardWidgetManager.this.section);
                        FlipboardWidgetManager.this.updateWidgets();
                    }
                }, Actions.empty()); // when the stored items cannot be loaded, the widgets wait for the section's update
            }
        }
        // On RESET_SECTIONS the observer moves from the old section to the new user's cover
        // stories, so messages from the old section are no longer handled.
        FlipboardManager.sharedInstance.addObserver(new Observer() {
            @Override
            public final void onNotify(Object sender, Object message, Object data) {
                if (((FlipboardManager.SectionsAndAccountMessage) message) == FlipboardManager.SectionsAndAccountMessage.RESET_SECTIONS) {
                    FlipboardWidgetManager.this.section.removeObserver((Observer) FlipboardWidgetManager.this);
                    FlipboardWidgetManager.this.section = FlipboardManager.sharedInstance.currentUser.coverStoriesSection;
                    FlipboardWidgetManager.this.section.addObserver((Observer) FlipboardWidgetManager.this);
                    FlipboardWidgetManager.log.info("switch user/section: %s", FlipboardWidgetManager.this.section);
                    FlipboardWidgetManager.this.loadWidgetItems(FlipboardWidgetManager.this.section);
                    FlipboardWidgetManager.this.scheduleUpdates();
                }
            }
        });
        NetworkManager.instance.addObserver(new Observer() {
            @Override
            public final void onNotify(Object sender, Object message, Object data) {
                if (((NetworkManager) sender).isNetworkUsable() && FlipboardWidgetManager.this.waitingForNetwork) {
                    FlipboardWidgetManager.this.waitingForNetwork = false;
                    FlipboardWidgetManager.this.updateWidgets();
                }
            }
        });
    }

    /**
     * Sums widget ids over both widget classes and stores the total; a zero count removes the key
     * so a new manager reads the default -1.
     */
    final void refreshWidgetCount() {
        int count;
        Class[] widgetClasses = new Class[]{FlipboardWidgetSmall.class, FlipboardWidgetMedium.class};
        int length = widgetClasses.length;
        int total = 0;
        int index = 0;
        while (index < length) {
            total = AppWidgetManager.getInstance(this.context).getAppWidgetIds(new ComponentName(this.context, widgetClasses[index])).length + total;
            index++;
        }
        if (total < 0) {
            count = 0;
        } else {
            count = total;
        }
        if (this.widgetCount != count) {
            log.info("widget count=%d", Integer.valueOf(count));
            this.widgetCount = count;
            if (this.widgetCount == 0) {
                this.prefs.edit().remove("widget_count").apply();
            } else {
                this.prefs.edit().putInt("widget_count", this.widgetCount).apply();
            }
        }
    }

    /**
     * Opens the same preferences file the manager itself uses, for callers without an instance.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
    }

    static boolean isSignedIn() {
        return FlipboardManager.sharedInstance.currentUser.hasValidUid();
    }

    /**
     * Sends one APPWIDGET_UPDATE broadcast per widget id, each carrying a single id, and records
     * the number sent as the new widget count.
     */
    public final int updateWidgets() {
        Class[] widgetClasses = new Class[]{FlipboardWidgetSmall.class, FlipboardWidgetMedium.class};
        int count = 0;
        for (Class cls : widgetClasses) {
            for (int appWidgetId : AppWidgetManager.getInstance(this.context).getAppWidgetIds(new ComponentName(this.context, cls))) {
                log.info("update widget %s, %d", cls.getName(), Integer.valueOf(appWidgetId));
                Intent intent = new Intent(this.context, cls);
                intent.putExtra("appWidgetIds", new int[]{appWidgetId});
                intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                this.context.sendBroadcast(intent);
                count++;
            }
        }
        saveWidgetCount(count);
        return count;
    }

    /**
     * Makes sure the section's items are loaded before handing the section out; returns null when
     * no section is set.
     */
    public final synchronized Section getSection() {
        if (this.section != null) {
            this.section.ensureItemsLoaded();
        }
        return this.section;
    }

    /**
     * Negative counts are stored as 0, and 0 removes the key rather than writing it, so the stored
     * value reads back as -1.
     */
    private void saveWidgetCount(int count) {
        if (count < 0) {
            count = 0;
        }
        if (this.widgetCount != count) {
            log.info("widget count=%d", Integer.valueOf(count));
            this.widgetCount = count;
            if (this.widgetCount == 0) {
                this.prefs.edit().remove("widget_count").apply();
            } else {
                this.prefs.edit().putInt("widget_count", this.widgetCount).apply();
            }
        }
    }

    /**
     * Flattens group items recursively, keeping only leaf items in their original order.
     */
    private static void collectItems(List<FeedItem> out, List<FeedItem> items) {
        for (FeedItem feedItem : items) {
            if (feedItem.isGroup()) {
                collectItems(out, feedItem.items);
            } else {
                out.add(feedItem);
            }
        }
    }

    public final boolean hasWidgetItems() {
        return !this.widgetItems.isEmpty();
    }

    /**
     * Rebuilds the list from the section's flattened items, keeping fitting valid items in feed
     * order until maxNumberWidgetItems is reached, then shuffles. A null items list leaves both
     * collections empty.
     */
    public final synchronized void loadWidgetItems(Section section) {
        this.widgetItems.clear();
        this.itemIndexes.clear();
        int maxNumberWidgetItems = FlipboardManager.sharedInstance.getConfigSettings().maxNumberWidgetItems;
        List flatItems = new ArrayList();
        List<FeedItem> allItems = section.items;
        if (allItems != null) {
            collectItems(flatItems, allItems);
            int size = flatItems.size();
            int full = 0;
            for (int index = 0; index < size && full == 0; index++) {
                FeedItem feedItem = (FeedItem) flatItems.get(index);
                if (ItemUtil.isValidItem(feedItem)) {
                    WidgetItem widgetItem = new WidgetItem(feedItem);
                    boolean fits;
                    // An item qualifies when it is not nsfw, has an image and is not muted for the
                    // current user. Its own image must also be wider than 200 with an image URL,
                    // or it must be an album whose first child image is wider than 200 while the
                    // item has an image URL.
                    if (widgetItem.item.nsfw == 0 && widgetItem.item.getImage() != null) {
                        User user = FlipboardManager.sharedInstance.currentUser;
                        if (user == null || !user.isMuted(widgetItem.item)) {
                            boolean albumFits = widgetItem.item.isAlbum() && widgetItem.item.items != null && !widgetItem.item.items.isEmpty() && ((FeedItem) widgetItem.item.items.get(0)).getImage() != null && ((FeedItem) widgetItem.item.items.get(0)).getImage().getOriginal_width() > 200 && widgetItem.imageUrl != null;
                            fits = (widgetItem.item.getImage().getOriginal_width() > 200 && widgetItem.imageUrl != null && widgetItem.item.nsfw == 0) || albumFits;
                        } else {
                            fits = false;
                        }
                    } else {
                        fits = false;
                    }
                    if (fits) {
                        this.widgetItems.add(widgetItem);
                        // The check follows an add, so at least one item is kept even when the
                        // maximum is 0 or less; with a maximum of 5, the scan stops right after
                        // the fifth fitting item.
                        if (this.widgetItems.size() >= maxNumberWidgetItems) {
                            full = 1;
                        } else {
                            full = 0;
                        }
                    }
                }
            }
            Collections.shuffle(this.widgetItems);
        }
    }

    /**
     * Default -1 means updates are disabled. A positive value below 3600000 is read as seconds,
     * then converted to milliseconds, which are written back only when they are at least 3600000
     * and fit in an int. For example, 7200 becomes 7,200,000.
     */
    public final long getUpdateInterval() {
        // A stored 1,800 is read as seconds and returns 1,800,000 ms, which is not written back
        // because it is under 3,600,000; values of 3,600,000 or more, 0, and -1 are returned as
        // stored.
        int interval = this.prefs.getInt("widget_updates", -1);
        if (interval > 0 && interval < 3600000L) {
            long millis = interval * 1000L;
            if (millis >= 3600000L && millis <= Integer.MAX_VALUE) {
                this.prefs.edit().putInt("widget_updates", (int) millis).apply();
            }
            return millis;
        }
        return interval;
    }

    /**
     * The same request code and action identify one PendingIntent, so cancel removes the previous
     * alarm. ELAPSED_REALTIME does not wake the device.
     */
    public final void resetAlarm(long triggerDelay) {
        log.debug("resetAlarm at %,dms, save=%s");
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService("alarm");
        Intent intent = new Intent(this.context, AlarmReceiver.class);
        intent.setAction("widget_alarm_update");
        PendingIntent broadcast = PendingIntent.getBroadcast(this.context, 8276, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long updateInterval = getUpdateInterval();
        // Cancel runs before the interval check, so an interval of 0 or less leaves no alarm.
        // triggerDelay sets only the first firing; later firings repeat at the stored interval.
        alarmManager.cancel(broadcast);
        if (updateInterval > 0) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + triggerDelay, updateInterval, broadcast);
        }
    }

    /**
     * The first update comes one full interval from now.
     */
    public final void scheduleUpdates() {
        resetAlarm(getUpdateInterval());
    }

    /**
     * Marks the app as opened from the widget and submits a tap event with the usage extras and
     * the section and item ids, adding the partner id and URL when the item is known. The extras
     * are read before they are removed.
     */
    public static void logWidgetTap(Intent intent, String sectionId, String itemId, FeedItem feedItem) {
        FlipboardManager.sharedInstance.openedFrom = "widget";
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.widget)
                .set(UsageEvent.CommonEventData.type, intent.getStringExtra(FlipboardWidget.EXTRA_USAGE_TYPE))
                .set(UsageEvent.CommonEventData.method, intent.getStringExtra(FlipboardWidget.EXTRA_USAGE_METHOD))
                .set(UsageEvent.CommonEventData.section_id, sectionId).set(UsageEvent.CommonEventData.item_id, itemId);
        if (feedItem != null) {
            event.set(UsageEvent.CommonEventData.item_partner_id, feedItem.partnerID);
            event.set(UsageEvent.CommonEventData.url, feedItem.sourceURL);
        }
        event.submit();
        intent.removeExtra("launch_from");
        intent.removeExtra(FlipboardWidget.EXTRA_USAGE_TYPE);
        intent.removeExtra(FlipboardWidget.EXTRA_USAGE_METHOD);
        intent.removeExtra("extra_opened_from_widget");
    }
}
