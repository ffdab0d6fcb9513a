package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.app.FlipboardApplication;
import flipboard.json.JsonSerializable;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks metered reading per content service in a preferences file named "shared_prefs_metering_"
 * plus the service name. Each file holds the count for the current period and the period start in
 * milliseconds. It also holds one entry per read article, keyed by its scheme-stripped URL, with
 * the read time in milliseconds.
 */
public class MeteringHelper {
    static Log log = Log.forName("metering");

    // Shared preference key constants
    private static final String PREF_KEY_ITEMS_READ_IN_PERIOD = "items_read_this_period";
    private static final String PREF_KEY_START_OF_PERIOD = "start_of_period";

    public enum AccessType {
        FULL, COUNTED, NONE
    }

    /**
     * Filled lazily by ensurePreferences; every lookup in this class follows a call to it for the
     * same service.
     */
    public static Map<String, SharedPreferences> sharedPreferencesByService;

    public static class MeteringFooter extends JsonSerializable {
        public final String meterMessage;

        public MeteringFooter(String meterMessage) {
            this.meterMessage = meterMessage;
        }
    }

    public static enum MeteringViewUsageType {
        roadblockPage, interstitialPage
    }

    public static enum ExitPath {
        signIn,
        cancel,
        readArticle,
        subscribe
    }


    /**
     * Returns metering data to be displayed on a metered article's footer, containing the
     * metering amount specified (according to the content item's content service). Returns null
     * if metering shouldn't be shown (content is not metered, the user is entitled, or the
     * minimum number of read articles hasn't been reached yet).
     * @return metering data to be displayed on the article page, or null
     */
    public static MeteringFooter getMeteringFooter(Context context, FeedItem item) {
        // An item not yet recorded is counted toward the shown number, so the footer already
        // includes it. Example: with 2 read, a minimum of 3 and a maximum of 10, a new article
        // raises the count to 3 and the message is formatted with 3, 10 and the service name. The
        // first number is capped at the maximum.
        if (item.meteringEnabled) {
            ConfigService contentService = item.getContentConfigService();
            if (contentService != null) {

                // First, check if the user has an entitled account for the content service.
                FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
                Account contentServiceAccount = flipboardManager.currentUser.getAccount(
                        contentService.id);
                if (contentServiceAccount == null || !contentServiceAccount.isPremium()) {

                    // User is not entitled. Keep track of their reading.

                    // Retrieve how many items have been read this period.
                    int periodsRead = MeteringHelper.getItemsReadThisPeriod(context,
                            item.contentService);

                    // The count above is read before this contains check because reading it may
                    // reset the period. A reset clears the count but keeps the per-article
                    // entries.
                    ensurePreferences(context, item.contentService);
                    String key = stripUrlScheme(item.sourceURL);
                    if (!sharedPreferencesByService.get(item.contentService).contains(key)) {
                        // It's a new item, increment periodsRead
                        periodsRead++;
                    }

                    ConfigService configService = item.getContentConfigService();
                    if (configService != null) {
                        String messageFormat = getPeriodUnitLabel(configService);
                        if (messageFormat != null) {

                            if (periodsRead >= configService
                                    .minimumReadArticlesBeforeMeteringShown) {


                                String message = Format.format(messageFormat,
                                        Math.min(periodsRead,
                                                contentService.meteringMaxArticleCountPerSession),
                                        contentService.meteringMaxArticleCountPerSession,
                                        contentService.displayName());
                                return new MeteringFooter(message);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the label for the metering period (day, week or month) of the given service.
     * @param service config service for service considering metering
     * @return period label
     */
    public static String getPeriodLabel(ConfigService service) {
        // A null or "day" unit selects the day label and "week" the week label; any other value
        // falls through to the month label. getPeriodUnitLabel follows the same rule.
        int periodResourceId = 2131428327;
        if (service.meteringTimeUnit != null && !service.meteringTimeUnit.equals("day")) {
            if (service.meteringTimeUnit.equals("week")) {
                periodResourceId = 2131428329;
            } else {
                periodResourceId = 2131428328;
            }
        }
        return FlipboardApplication.instance.getString(periodResourceId);
    }

    public static String getPeriodUnitLabel(ConfigService service) {
        int periodResourceId = 2131428330;
        if (service.meteringTimeUnit != null && !service.meteringTimeUnit.equals("day")) {
            if (service.meteringTimeUnit.equals("week")) {
                periodResourceId = 2131428332;
            } else {
                periodResourceId = 2131428331;
            }
        }
        return FlipboardApplication.instance.getString(periodResourceId);
    }

    /**
     * FULL for a null item, an unmetered item, an item without a content service or an entitled
     * account. Also FULL for an article read before and not yet expired. COUNTED while this
     * period's count is below the maximum, NONE otherwise. This only decides; recordRead does the
     * counting.
     */
    public static AccessType getAccessType(Context context, FeedItem item) {
        AccessType accessType = AccessType.NONE;
        if (item != null && item.meteringEnabled && item.contentService != null) {
            FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
            Account account = flipboardManager.currentUser.getAccount(item.contentService);
            if (account != null && account.isPremium()) {
                log.debug("Allowed to read item because user is entitled");
                accessType = AccessType.FULL;
            } else {
                ensurePreferences(context, item.contentService);

                ConfigService service = flipboardManager.getConfigService(
                        item.contentService);
                String key = stripUrlScheme(item.sourceURL);

                SharedPreferences sharedPreferences = sharedPreferencesByService.get(item
                        .contentService);
                if (sharedPreferences.contains(key)) {
                    log.debug("We've seen this article before: %s", key);
                    // Check expiration.
                    long lastReadTime = sharedPreferences.getLong(key, -1L);
                    long delta = System.currentTimeMillis() - lastReadTime;
                    // The expiration time is in seconds: 86400 keeps an article free to reread for
                    // 86,400,000 ms. An expired entry is removed, so the article then needs a
                    // counted slot again.
                    if (delta > service.meteringReadArticleExpirationTime * 1000L) {
                        log.debug("But it's expired, last used %d ms ago", delta);
                        sharedPreferences.edit().remove(key).apply();
                    } else {
                        accessType = AccessType.FULL;
                    }
                }
                // Computed after any removal above, and may itself reset the period.
                int periodsRead = getItemsReadThisPeriod(context, item.contentService);
                if (accessType == AccessType.NONE &&
                        periodsRead < service.meteringMaxArticleCountPerSession) {
                    log.debug("Allowed to read item because we havent reached the daily limit yet"
                                    + " (%d/%d)",
                            periodsRead, service.meteringMaxArticleCountPerSession);
                    accessType = AccessType.COUNTED;
                }
            }
        } else {
            log.debug("Allowed to read item because item is not NYT or not metered");
            accessType = AccessType.FULL;
        }
        log.debug("Allowed to read item? %s", accessType);
        return accessType;
    }

    /**
     * Only articles not already stored are counted, so rereads never raise the count. Once the
     * maximum is reached, new articles are neither counted nor stored. The period start is set by
     * the first recorded read.
     */
    public static void recordRead(Context context, FeedItem item) {
        if (item.meteringEnabled) {
            ConfigService configService = item.getContentConfigService();
            if (configService != null) {
                ensurePreferences(context, item.contentService);

                SharedPreferences sharedPreferences = sharedPreferencesByService.get(item
                        .contentService);

                String key = stripUrlScheme(item.sourceURL);
                if (!sharedPreferences.contains(key)) {
                    // It's a new item, increment item read.
                    int itemsRead = getItemsReadThisPeriod(context, item.contentService);
                    itemsRead++;

                    // Check against maximum items allowed to be read.
                    if (itemsRead <= configService.meteringMaxArticleCountPerSession) {
                        // Store the new count and the time this item was read.
                        SharedPreferences.Editor storeEditor = sharedPreferences.edit();
                        // With a maximum of 10, the tenth new article is stored and the eleventh
                        // is not.
                        storeEditor.putInt(PREF_KEY_ITEMS_READ_IN_PERIOD, itemsRead);
                        long currentTimeMillis = System.currentTimeMillis();
                        storeEditor.putLong(key, currentTimeMillis);

                        // Record the start of the period if it's a new one.
                        if (!sharedPreferences.contains(PREF_KEY_START_OF_PERIOD)) {
                            storeEditor.putLong(PREF_KEY_START_OF_PERIOD, currentTimeMillis);
                        }
                        storeEditor.apply();
                        log.debug("Item not read yet, items read today including this one: %d",
                                itemsRead);
                    } else {
                        log.debug("Item count has exceeded metering units");
                    }
                }
            }
        }
    }

    /**
     * Opens each service's preferences once and keeps them in the static map for reuse.
     */
    private static void ensurePreferences(Context context, String serviceName) {
        if (sharedPreferencesByService == null) {
            sharedPreferencesByService = new HashMap<>(10);
        }

        if (!sharedPreferencesByService.containsKey(serviceName)) {
            // Lazily load the Shared Preferences named with a prefix and the name of the service
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "shared_prefs_metering_" + serviceName, Context.MODE_PRIVATE);
            sharedPreferencesByService.put(serviceName, sharedPreferences);
        }
    }


    /**
     * Returns the number of items read for the given service within the configured period.
     * For instance, the count of articles read that day, or the count of articles read this week.
     * @param context context for retrieving the Shared Preferences in maintaining state about how
     *                many items have been counted in this period.
     * @param serviceName name of content service, for which we track reading
     * @return the number of items the user has read from the service within the current period.
     */
    public static int getItemsReadThisPeriod(Context context, String serviceName) {
        // Clears only the count and the period start; article entries expire separately through
        // getAccessType.
        ensurePreferences(context, serviceName);

        SharedPreferences sharedPreferences = sharedPreferencesByService.get(serviceName);

        // Check if period should be reset.

        // Retrieve the start day for this period.
        if (sharedPreferences.contains(PREF_KEY_START_OF_PERIOD)) {
            long startOfPeriod = sharedPreferences.getLong(PREF_KEY_START_OF_PERIOD, 0L);
            ConfigService configService = FlipboardManager.sharedInstance.getConfigService(
                    serviceName);
            // Reset once the configured number of periods has passed or the year has changed.
            Calendar startDayCalendar = Calendar.getInstance();
            startDayCalendar.setTimeInMillis(startOfPeriod);
            Calendar now = Calendar.getInstance();
            int field;
            if (configService.meteringTimeUnit == null || configService.meteringTimeUnit.equals
                    ("day")) {
                field = Calendar.DAY_OF_YEAR;
            } else if (configService.meteringTimeUnit.equals("week")) {
                field = Calendar.WEEK_OF_YEAR;
            } else {
                // Count by months.
                field = Calendar.MONTH;
            }
            // Periods are compared by calendar field, not elapsed time. With the day unit and one
            // unit per session, a read at 23:59 and a check at 00:01 already count as a new
            // period. With the week unit, two units and a start in week 10, the reset comes in
            // week 12. Any change of year also resets.
            int periodDiff = now.get(field) - startDayCalendar.get(field);
            if (periodDiff >= configService.meteringUnitsPerSession ||
                    now.get(Calendar.YEAR) > startDayCalendar.get(Calendar.YEAR)) {
                // Clear PREF_KEY_START_OF_PERIOD and PREF_KEY_ITEMS_READ_IN_PERIOD.
                sharedPreferences.edit().remove(PREF_KEY_START_OF_PERIOD)
                        .remove(PREF_KEY_ITEMS_READ_IN_PERIOD).apply();
            }
        }
        return sharedPreferences.getInt(PREF_KEY_ITEMS_READ_IN_PERIOD, 0);
    }

    /**
     * Strips the scheme from the url specified, keeping everything from the first colon on.
     * @param url url to strip
     * @return stripped url string, or null if not given
     */
    private static String stripUrlScheme(String url) {
        if (url == null) {
            return null;
        }
        String stripped = url;
        int schemeLength = url.indexOf(':');
        if (schemeLength > 0) {
            stripped = stripped.substring(schemeLength);
        }
        return stripped;
    }
}
