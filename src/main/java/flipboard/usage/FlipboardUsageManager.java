/*
 * Supplies the app-specific side of usage reporting: a lazily created singleton that fills the
 * base manager's hooks with values read from FlipboardManager, NetworkManager and the telephony
 * service, and encodes events as JSON for upload and for the disk cache. Construction starts a
 * daily timer that rebuilds the session id and registers for network notifications, so coming back
 * online replays cached events through networkBecameAvailable. Static helpers let performance
 * events through only for users inside a sampling rate taken from config, then submit them.
 */
package flipboard.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import flipboard.abtest.Experiments;
import flipboard.abtest.PseudoRandom;
import flipboard.app.FlipboardApplication;
import flipboard.io.NetworkManager;
import flipboard.json.JsonIterator;
import flipboard.json.JsonSerializationWrapper;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FlipboardUsageManager extends UsageManager implements Observer {

    private static FlipboardUsageManager instance;

    private String sessionId;
    private String version;

    /**
     * Synchronized so that concurrent first calls build only one manager, which would otherwise
     * start a second timer and register a second network observer.
     */
    public static synchronized FlipboardUsageManager getInstance() {
        if (instance == null) {
            instance = new FlipboardUsageManager(FlipboardApplication.instance);
        }
        return instance;
    }

    private FlipboardUsageManager(Context context) {
        // The base constructor receives a null HTTP client when NetworkManager has not been
        // created yet.
        super(context, NetworkManager.instance != null ? NetworkManager.instance.client : null);
        // Timer that refreshes the session id once a day.
        {
            Calendar c = Calendar.getInstance();
            long oneMinute = 60 * 1000;
            // The delay to the first refresh is measured from the start of the current minute. At
            // 13:30 the elapsed time is 46,800,000 + 1,800,000, plus one minute, giving 48,660,000
            // ms, so firstTrigger is 37,740,000 ms and the timer fires at about 23:59.
            long hour = c.get(Calendar.HOUR_OF_DAY) * 60 * oneMinute;
            long minute = c.get(Calendar.MINUTE) * oneMinute;
            long millisecond = 0;
            // First run shortly before midnight
            millisecond += hour;
            millisecond += minute;
            millisecond += oneMinute;
            long firstTrigger = 86400000L - millisecond;

            Timer timer = new Timer("usage");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshSessionId();
                }
            }, firstTrigger, 86400000L);
            // Sets a session id at once, so getSessionId is never null after construction. Because
            // each refresh also increments the stored launch counters, every daily timer run
            // counts as a launch too.
            refreshSessionId();
        }
        if (NetworkManager.instance != null) {
            NetworkManager.instance.addObserver(this);
        }
    }

    @Override
    public final void onNotify(Object observable, Object data, Object arg) {
        // The cast assumes this observer is registered only with NetworkManager, as the
        // constructor does.
        NetworkManager networkManager = (NetworkManager) observable;
        if (networkManager.isOnlineMode()) {
            networkBecameAvailable();
        }
    }

    /**
     * What percentage we should collect performance usage events for.
     */
    private static float getSampleRate() {
        // Since the two literals differ, the rate is always the configured PerformanceUsageSample
        // clamped into 0..1, for example 1.7 becomes 1 and -0.2 becomes 0.
        return "play-beta".equals("store") ? 1f : JavaUtil.clamp(FlipboardManager.sharedInstance.getConfigSettings().PerformanceUsageSample, 0f, 1f);
    }

    /**
     * If true, we should collect performance usage events for this user.
     */
    public static boolean isSampled() {
        float sampleRate = getSampleRate();
        // Rates 0 and 1 decide directly. Otherwise the rate is scaled to a bound out of 1000, for
        // example 0.25 gives 250, and PseudoRandom decides from the device udid, so a given device
        // gets the same answer each time the rate is unchanged.
        return sampleRate == 0f ? false :
                sampleRate == 1f ? true :
                        PseudoRandom.isInBucketRange(0, FlipboardManager.sharedInstance.udid, 1000, 1, (int) (sampleRate * 1000f));
    }

    public static void submitTimedEvent(UsageEvent.EventAction action, String type,
                                        String streamId, String sectionId, String partnerId,
                                        String itemPartnerId, String url,
                                        long timeSpent) {
        // Only for sampled users
        if (FlipboardUsageManager.isSampled()) {
            // The rate is recorded with each event, together with a count of 1.
            UsageEvent event = UsageEvent.create(action, UsageEvent.EventCategory.performance)
                    .set(UsageEvent.CommonEventData.type, type)
                    .set(UsageEvent.CommonEventData.stream_id, streamId)
                    .set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .set(UsageEvent.CommonEventData.item_partner_id, itemPartnerId)
                    .set(UsageEvent.CommonEventData.url, url)
                    .set(UsageEvent.CommonEventData.time_spent, Long.valueOf(timeSpent))
                    .set("sample_rate", Float.valueOf(getSampleRate()))
                    .set("count", Integer.valueOf(1));
            event.submit();
        }
    }

    public static void submitEvent(UsageEvent.EventAction action, String type) {
        // Only for sampled users
        if (FlipboardUsageManager.isSampled()) {
            UsageEvent event = UsageEvent.create(action, UsageEvent.EventCategory.performance)
                    .set(UsageEvent.CommonEventData.type, type)
                    .set("count", Integer.valueOf(1))
                    .set("sample_rate", Float.valueOf(getSampleRate()));
            event.submit();
        }
    }

    public final void refreshSessionId() {
        int launchCount = 0;
        if (FlipboardManager.sharedInstance != null) {
            SharedPreferences settingsPrefs = FlipboardManager.sharedInstance.settingsPrefs;
            // Both the total and the per-version counters are read, incremented and written back
            // on every refresh. If FlipboardManager does not exist yet, nothing is stored and the
            // launch part of the id is 00.
            int totalLaunches = settingsPrefs.getInt("launchCount", 0);
            int currentLaunches = settingsPrefs.getInt("currentVersionLaunchCount", 0);
            currentLaunches++;
            launchCount = totalLaunches;
            launchCount++;
            settingsPrefs.edit()
                    .putInt("launchCount", launchCount)
                    .putInt("currentVersionLaunchCount", currentLaunches)
                    .apply();
        }

        // Generate session ID
        {
            // Get day of year, launch count and last two digits of year
            Calendar c = Calendar.getInstance();
            int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
            int year = c.get(Calendar.YEAR) % 100;
            int launch = launchCount % 100;
            // Each part is zero-padded. With year % 100 = 7, day of year 45 and launch count 123,
            // the id is "07-045-23".
            sessionId = Format.format("%02d-%03d-%02d", year, dayOfYear, launch);
        }
    }

    @Override
    public String serialize(Object obj) {
        return JsonSerializationWrapper.toJson(obj);
    }

    @Override
    public void serialize(Object obj, OutputStream outputStream) {
        // addToCache writes events one after another through this method and then adds a newline,
        // so readValues has to accept a stream of consecutive JSON values.
        JsonSerializationWrapper.writeJson(obj, outputStream);
    }

    @Override
    public List<UsageEvent> readValues(InputStream inputStream) {
        List<UsageEvent> usageEvents = new LinkedList<>();
        // Null elements from the iterator are dropped. The iterator is closed here, but the input
        // stream is left for the caller to close.
        JsonIterator<UsageEvent> iterator = JsonSerializationWrapper.createIterator(inputStream, UsageEvent.class);
        while (iterator.hasNext()) {
            UsageEvent el = iterator.next();
            if (el != null) {
                usageEvents.add(el);
            }
        }
        iterator.close();
        return usageEvents;
    }

    @Override
    public UsageEvent.ProductType getProductType() {
        return UsageEvent.ProductType.android;
    }

    @Override
    public String getUDID() {
        return FlipboardManager.sharedInstance.udid;
    }


    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public int getUserId() {
        // Returns 0 on first launch, when there is no current user, or when the uid is not a
        // decimal int.
        int uid = 0;
        FlipboardManager fm = FlipboardManager.sharedInstance;
        if (!fm.isFirstLaunch()) {
            User user = fm.currentUser;
            if (user != null) {
                try {
                    uid = Integer.parseInt(user.uid);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return uid;
    }

    @Override
    public String getVersion() {
        if (version == null) {
            // Built once and cached in the field for later calls.
            version = UsageManager.constructAppVersionString("3.4.13", 2947, false);
        }
        return version;
    }

    @Override
    public String getAppMode() {
        return FlipboardManager.sharedInstance.appMode;
    }

    @Override
    public String getActivatedVersion() {
        return FlipboardManager.sharedInstance.getInstalledVersion();
    }

    @Override
    public String getRunningExperiments() {
        return Experiments.getExperimentList();
    }

    @Override
    public boolean isChina() {
        // Reads the static build flag, so setChina in the base class has no effect on what this
        // returns.
        return FlipboardManager.isChinaBuild;
    }

    @Override
    public String getContentGuideEdition() {
        String locale;
        // Prefers the locale of the current edition and falls back to the saved content guide
        // preference. The result is null when neither is available.
        if (FlipboardManager.sharedInstance.currentEdition != null) {
            locale = FlipboardManager.sharedInstance.currentEdition.locale;
        } else {
            SharedPreferences prefs = FlipboardManager.sharedInstance.settingsPrefs;
            locale = prefs.getString("content_guide_locale", null);
        }
        return locale;
    }

    @Override
    public String getUsageUrl() {
        return FlipboardManager.sharedInstance.getConfigSettings().UsageV2Host;
    }

    @Override
    public String getNetworkOperatorName() {
        return ((TelephonyManager) FlipboardApplication.instance.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    @Override
    public String getNetwork() {
        // Returns null when NetworkManager is absent, "none" when the network is unusable, and
        // "wifi" before any mobile type is checked.
        String network = null;
        if (NetworkManager.instance != null) {
            network = "unknown";
            NetworkManager networkManager = NetworkManager.instance;
            if (!networkManager.isNetworkUsable()) {
                network = "none";
            } else if (networkManager.isWifiConnected()) {
                network = "wifi";
            } else if (networkManager.telephonyManager != null) {
                // Known mobile types return their name directly. An unlisted type, or a missing
                // TelephonyManager, leaves the result as "unknown".
                switch (networkManager.telephonyManager.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "gprs";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "edge";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "umts";
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "cdma";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return "evdo_0";
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return "evdo_a";
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return "1xRTT";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return "hsdpa";
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "hudpa";
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return "hspa";
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "iden";
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return "evdo_b";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "lte";
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "ehrpd";
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "hspap";
                }
            }
        }
        return network;
    }
}
