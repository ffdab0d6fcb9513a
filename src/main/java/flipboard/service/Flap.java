/*
 * Each server call is a small request object: a public method or caller fills its fields, submit
 * hands it to the shared background executor, and doRequest builds a URL, runs one blocking HTTP
 * call, parses the JSON and reports to an observer on that background thread. Every content URL
 * goes through buildUrl and every ad URL through buildAdUrl; both end in appendParams, which reads
 * a flat list of key/value pairs, each optionally guarded by a Boolean. RetryRequest repeats ad
 * calls on 5xx answers, AccountRequest maps sign-in status codes onto AccountRequestObserver, and
 * UpdateRequest streams feed items for several sections and routes each one to its section's
 * UpdateObserver. The object must itself be a FlipboardManager, and pending UpdateRequests share
 * one list that is locked on itself when changed.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import flipboard.abtest.Experiments;
import flipboard.activities.FLPreferenceFragment;
import flipboard.app.FlipboardApplication;
import flipboard.gui.FLWebView;
import flipboard.io.NetworkManager;
import flipboard.json.JsonIterator;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.Ad;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.FlintObject;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.SearchResultStream;
import flipboard.model.SectionListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserState;
import flipboard.model.WeChatAccessTokenResponse;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.Callback;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.util.NativeAdHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds and runs the requests sent to the content and ad servers.
 * All requests are asynchronous; their results are delivered through observers.
 */
public class Flap {
    public static final Log log = Log.forName("flap");
    public String userAgentSuffix;
    /**
     * Base of every URL built by buildUrl. It is read from preferences in the constructor, and the
     * preference listener replaces it whenever the stored value changes, so requests built after
     * the change go to the new server without a restart.
     */
    String serverBaseUrl;
    /**
     * Ad server base. It stays null until buildAdUrl first reads it from preferences, or until the
     * listener below sees the preference change.
     */
    String adServerBaseUrl;
    /**
     * Cached manufacturer-model string for ad URLs, built on the first buildAdUrl call and reused
     * afterwards.
     */
    private String deviceModel;
    final Context context;
    /**
     * Query fragment with the advertising id and limit-tracking flag. It is kept for the lifetime
     * of this object once a lookup succeeds, and is null while no lookup has succeeded.
     */
    private String adIdParams;
    /**
     * Number of failed advertising id lookups. After three failures buildAdUrl stops trying, and
     * every later ad URL is sent without the id.
     */
    private int adIdFailures;
    /**
     * Read once from the audio preference, which defaults to true when it is unset.
     */
    protected boolean audioEnabled;

    /**
     * Downcast of this object. Any instance that is not a FlipboardManager fails with
     * ClassCastException while this field is initialised, so Flap can only serve as the base of
     * FlipboardManager. The request classes reach shared state such as currentUser, udid,
     * settingsPrefs and the API tokens through this field.
     */
    public final FlipboardManager flipboardManager = (FlipboardManager) this;

    /**
     * Built lazily by getVersionKey. It is public, so code that reads the field directly sees null
     * until the first call.
     */
    public String versionKey;
    /**
     * Filled on the first getDeviceKey call and returned from the cache afterwards.
     */
    private String deviceKey;
    /**
     * Either apad or aphone, chosen once from the application's tablet flag. It forms the first
     * part of the device key.
     */
    public final String deviceType;

    /**
     * Names of the config files served by the server. isConfigFile tests membership with an exact,
     * case-sensitive match against this fixed list.
     */
    public static final List<String> configFileNames = Arrays.asList(new String[] {
            "contentGuide.json",
            "services.json",
            "config.json",
            "dynamicStrings.json",
            "trendingSearches.json",
            "externalLibraryFeeds.json",
            "apiClients.json",
            "firstLaunchFeedDirect.json"
    });
    public static final String chinaFirstLaunchUrl = "https://m.service-cn.example" + "/proxy/v1/firstLaunchSectionGroup.json";
    /**
     * UpdateRequests that are currently registered. The UpdateRequest constructor adds to it, and
     * finish and cancelUpdateRequests remove from it; each of those changes synchronizes on the
     * list itself.
     */
    final List<UpdateRequest> updateRequests = new ArrayList<>();

    private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;

    /**
     * Reads the content base URL and the audio flag from the private settings preferences and
     * registers a listener that keeps both base URLs in step with later edits. The ad base URL is
     * not read here; buildAdUrl reads it lazily.
     */
    Flap(Context context) {
        this.context = context;
        deviceType = FlipboardApplication.instance.isTablet ? "apad" : "aphone";

        SharedPreferences settings = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        serverBaseUrl = settings.getString("server_baseurl", "https://api.service.example");
        audioEnabled = settings.getBoolean("enable_audio", true);
        // Kept in a field: the preferences hold their listeners only weakly
        settings.registerOnSharedPreferenceChangeListener(settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the two base URL keys matter to the listener; changes to any other
                // preference are ignored. The ad URL falls back to FLPreferenceFragment's default
                // when the preference is removed.
                if (key.equals("server_baseurl")) {
                    serverBaseUrl = sharedPreferences.getString("server_baseurl", "https://api.service.example");
                } else if (key.equals("adserver_baseurl")) {
                    adServerBaseUrl = sharedPreferences.getString("adserver_baseurl", FLPreferenceFragment.getDefaultAdServerUrl());
                }
            }
        });
    }

    /**
     * Builds the key on the first call and caches it afterwards. For example, a phone on SDK 23
     * gives aphone-MAKER-MODEL-23, with the manufacturer and model taken from android.os.Build.
     * buildUrl and buildAdUrl both URL-encode it before use.
     */
    public final String getDeviceKey() {
        String deviceKey = this.deviceKey;
        if (deviceKey == null) {
            deviceKey =
                    Format.format("%s-%s-%s-%s", deviceType, android.os.Build.MANUFACTURER, android.os.Build.MODEL, Build.VERSION.SDK_INT);
            this.deviceKey = deviceKey;
        }
        return deviceKey;
    }

    /**
     * Builds and caches the version used in every URL. For example, version name 4.2.1 beta with
     * build number 1234 gives 4.2.1.1234.
     */
    public final String getVersionKey() {
        if (versionKey == null) {
            String version = FlipboardApplication.getVersionName();
            // Only the text before the first space is kept. A space at index 0 is not used as a
            // cut, because spaceOffset must be positive.
            int spaceOffset = version.indexOf(' ');
            if (spaceOffset > 0) {
                version = version.substring(0, spaceOffset);
            }
            version += "." + FlipboardApplication.getBuildNumber();
            versionKey = version;
        }
        return versionKey;
    }

    /**
     * The returned request has already registered itself in updateRequests through its
     * constructor. A request that is created but never submitted therefore stays listed until
     * cancelUpdateRequests removes it.
     */
    public final UpdateRequest newUpdateRequest(User user, boolean autoRefresh) {
        if (user == null) {
            throw new IllegalArgumentException("null user is not supported!");
        }
        return new UpdateRequest(user, autoRefresh);
    }

    /**
     * Signs in with an external service token on behalf of the manager's current user.
     * apiServerUrl is passed as null, so appendParams leaves api_server_url out of the URL.
     */
    public final LoginOrCreateRequestWithServiceWithTokenRequest loginWithToken(String service, String token,
            TypedResultObserver<UserInfo> observer) {
        return new LoginOrCreateRequestWithServiceWithTokenRequest(flipboardManager.currentUser)
                .login(service, token, null, "/v1/flipboard/loginWithToken", observer);
    }

    /**
     * The endpoint is passed in rather than fixed, so CommentaryRequest can serve other endpoints
     * too. start always resets pageKey to null, so only the first page is ever requested this way.
     */
    public final CommentaryRequest getCommentary(User user, List<String> oids, CommentaryObserver observer) {
        return new CommentaryRequest(user).start(oids, "/v1/social/commentary", observer);
    }

    /**
     * Always acts for the shared instance's current user. A null oid posts a new message; a
     * non-null oid shares that item with a comment (see ComposeRequest.doRequest).
     */
    public final void compose(String oid, String message, String service, List<String> targets, String url, Section section,
            ServiceReloginObserver observer) {
        new ComposeRequest(FlipboardManager.sharedInstance.currentUser, oid, section).start(message, service, targets, url, observer);
    }

    /**
     * The service's subsectionMethodName becomes the URL path, with a slash put in front of it. It
     * must be set on any service passed here.
     */
    public final void getSectionList(User user, ConfigService service, String pageKey, SectionListObserver observer) {
        new SectionListRequest(user).start(service.subsectionMethodName, pageKey, observer);
    }

    /**
     * Fetches the user's share lists for the service, sending its id. Only the first page is
     * fetched, because start clears pageKey.
     */
    public final ShareListRequest getShareLists(User user, ConfigService service, SectionListObserver observer) {
        return new ShareListRequest(user).start(service, observer);
    }

    /**
     * Sends moveId and anchorId to the curator endpoint. The map reply reaches the observer
     * through requestMap.
     */
    public final MoveMagazineRequest moveMagazine(User user, String moveId, String anchorId,
            TypedResultObserver<Map<String, Object>> observer) {
        return new MoveMagazineRequest(user).start(moveId, anchorId, observer);
    }

    /**
     * Walks the list from the end, so removing by index never skips an element that has not been
     * visited yet. Requests are matched by User identity, not by equals. Each match is removed
     * before it is cancelled, and finish skips its own removal for a cancelled request, so it is
     * never removed twice.
     */
    public final void cancelUpdateRequests(User user) {
        // Size check outside the lock, so the common case with nothing pending skips both logging
        // and locking.
        if (updateRequests.size() > 0) {
            log.info("canceling update requests for: %s: %d to choose from ...", user, updateRequests.size());
            synchronized (updateRequests) {
                for (int i = updateRequests.size() - 1; i >= 0; i--) {
                    UpdateRequest request = updateRequests.get(i);
                    if (request.user == user) {
                        updateRequests.remove(i);
                        log.info("    canceling: %s", request);
                        request.cancel();
                    }
                }
            }
        }
    }

    /**
     * Signs in with a username and password. When forgetCurrentAccount is true, the server is told
     * to drop the current account; the result or error reaches the observer through
     * AccountRequest's status handling.
     */
    public final void login(User user, String username, String password, boolean forgetCurrentAccount, AccountRequestObserver observer) {
        new LoginRequest(user).login(username, password, forgetCurrentAccount, observer);
    }

    /** Signs out of a service (removeService); a null observer is not told the result. */
    public final void logout(User user, String service, TypedResultObserver<Map<String, Object>> observer) {
        LogoutRequest request = new LogoutRequest(user);
        request.service = service;
        request.observer = observer;
        request.submit();
    }

    /**
     * A negative revision leaves the revision parameter out of the getState URL. Zero and above
     * are sent as they are.
     */
    public final void getState(User user, int revision, TypedResultObserver<UserState> observer) {
        new UserStateRequest(user).getState(revision, observer);
    }

    /**
     * Sends the state's data, serialised with toString, together with the state's own revision, in
     * a deflated POST body.
     */
    public final void putState(User user, UserState state, TypedResultObserver<UserState> observer) {
        new UserStateRequest(user).putState(state, observer);
    }

    /** Marks the items read; a failure is only logged. */
    public final void markRead(User user, String sectionId, String service, Collection<FeedItem> items) {
        new ReadRequest(user).start(sectionId, service, items, new TypedResultObserver<Map<String, Object>>() {
            // The success callback is empty, so the caller gets no sign of completion. Marking
            // items read is fire-and-forget from here.
            @Override
            public void notifySuccess(Map<String, Object> result) {
            }

            @Override
            public void notifyFailure(String errorMessage) {
                log.warn("marking items read failed: %s", errorMessage);
            }
        });
    }

    public final void fetchActivity(User user, List<String> oids, CommentaryObserver observer) {
        new ActivityRequest(user).start(oids, observer);
    }

    public final void acceptContributorInvite(User user, String magazineId, String inviteToken, TypedResultObserver<Map<String, Object>> observer) {
        new AcceptContributorInviteRequest(user).start(magazineId, inviteToken, observer);
    }

    /** Fetches an API token for the partner library and keeps it (apiAccessToken, apiRefreshToken). */
    public final void requestApiToken(final TypedResultObserver<Map<String, Object>> observer) {
        // clientId is null, so the client_id parameter is left out. Both tokens are stored on the
        // manager before the caller's observer runs, so that observer can already read them from
        // flipboardManager.
        new APITokenRequest(flipboardManager.currentUser).start(null, new TypedResultObserver<Map<String, Object>>() {
            @Override
            public void notifySuccess(Map<String, Object> result) {
                // JavaUtil.getString reads each token from the reply map. A missing key stores
                // whatever that helper returns for it.
                flipboardManager.apiAccessToken = JavaUtil.getString(result, "access_token");
                flipboardManager.apiRefreshToken = JavaUtil.getString(result, "refresh_token");
                observer.notifySuccess(result);
            }

            @Override
            public void notifyFailure(String errorMessage) {
                observer.notifyFailure(errorMessage);
            }
        });
    }

    /** Reserves a URL on the server for an image about to be uploaded. */
    public final void reserveUrl(TypedResultObserver<Map<String, Object>> observer) {
        new ReserveUrlRequest(flipboardManager.currentUser).start(observer);
    }

    /**
     * Raised by UpdateRequest on an HTTP 418 answer and handed to UpdateObserver.onFailure for
     * every section that has not finished.
     */
    public static class ServiceDownForMaintenanceException extends IOException {
        ServiceDownForMaintenanceException() {
            super("flap service down");
        }
    }

    /**
     * An observer of request completion events.
     *
     * @param <T> the type of the result passed to {@linkplain TypedResultObserver#notifySuccess}.
     */
    public interface TypedResultObserver<T> {
        /** Notifies about the successful completion of an asynchronous request */
        void notifySuccess(T result);
        /** Notifies about the failed completion of an asynchronous request */
        void notifyFailure(String errorMessage);
    }

    /**
     * An observer of login/account request events
     */
    public static abstract class AccountRequestObserver implements TypedResultObserver<UserInfo> {
        /**
         * Notifies of a failed completion of an asynchronous request.
         */
        public abstract void onError(int errorCode, String errorMessage);

        /**
         * Maintenance, rejection and generic failures all reach onError with the fixed code 1100.
         * Only a parsed server error (see AccountRequest) passes its own code, so subclasses
         * usually override onError alone.
         */
        public void onDownForMaintenance() {
            onError(1100, "Down for maintenance");
        }

        /** The server refused to sign in through the API (HTTP 403). */
        public void onRejected() {
            onError(1100, "Rejected");
        }

        @Override
        public final void notifyFailure(String errorMessage) {
            // Final, so that every failure reported through the TypedResultObserver interface is
            // routed to onError with code 1100 and cannot be handled separately.
            onError(1100, errorMessage);
        }
    }

    /**
     * Base of all requests; {@linkplain #submit} runs it on the background executor.
     */
    public abstract static class FlapRequest implements Runnable {
        /**
         * The user the request acts for. buildUrl accepts null and then sends uid 0, but
         * buildAdUrl reads user.uid directly, so ad requests need a non-null user.
         */
        final User user;

        protected FlapRequest(User user) {
            this.user = user;
        }

        /** The thread priority (java.lang.Thread) while the request runs; 0 leaves it as it is */
        int priority;

        public final void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * Raises or lowers the executor thread's priority only for the duration of doRequest. The
         * finally block restores the previous value even if doRequest throws, so a pooled thread
         * does not carry one request's priority into the next task.
         */
        @Override
        public void run() {
            if (priority == 0) {
                doRequest();
                return;
            }
            Thread thread = Thread.currentThread();
            int previous = thread.getPriority();
            thread.setPriority(priority);
            try {
                doRequest();
            } finally {
                thread.setPriority(previous);
            }
        }

        protected abstract void doRequest();

        /**
         * Requests run on the shared background executor, so every observer callback in this class
         * arrives on that thread, not on the UI thread. UpdateRequest overrides this method to
         * stamp its start time first.
         */
        public void submit() {
            FlipboardManager.backgroundExecutor.execute(this);
        }
    }

    /**
     * Maps the locale to the language code sent as lang. Any zh locale becomes a script tag: zh_TW
     * and zh_HK give zh-Hant, and every other zh variant, such as zh_CN, gives zh-Hans. Other
     * locales give the plain language, e.g. en_US gives en.
     */
    public static String normalizeLocale(String language, String locale) {
        if (locale.startsWith("zh")) {
            return !locale.equals("zh_TW") && !locale.equals("zh_HK") ?
                    "zh-Hans" : "zh-Hant";
        } else {
            return language;
        }
    }

    /**
     * Exact, case-sensitive lookup in configFileNames.
     */
    public static boolean isConfigFile(String fileName) {
        return configFileNames.contains(fileName);
    }

    /**
     * Builds an HTTP URL for servers.
     *
     * @param action controller path on the servers
     * @param user   user object associated with the request
     * @param extra  the rest of the parameters and values, in pairs, each optionally preceded by a Boolean condition
     */
    public final String buildUrl(String action, User user, Object... extra) {
        // Result shape for action /v1/social/share and a user with uid 42: base +
        // /v1/social/share/42?userid=42&udid=…&tuuid=…&ver=…&device=…&lang=…&locale=…&screensize=…&locale_cg=…&jobid=…,
        // followed by the extra pairs. A null user puts 0 in both the path and userid.
        SharedPreferences prefs = flipboardManager.settingsPrefs;

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String localeString = locale.toString();
        // The content guide locale preference overrides the device locale only for locale_cg. lang
        // and locale always come from the device's default Locale.
        String localeCg = prefs.getString("content_guide_locale", localeString);
        // A new id is generated for every URL built, so two requests never share a jobid, while
        // retries of one RetryRequest reuse the URL and therefore the id.
        String jobid = NetworkManager.generateRequestId();
        String localeForFlap = normalizeLocale(language, localeString);

        StringBuilder builder = new StringBuilder(128);
        builder.append(serverBaseUrl).append(action).append("/");
        builder.append(user == null ? 0 : user.uid);

        // Only the device key is URL-encoded in this block; udid, tuuid, version and the locales
        // are inserted as they are. %.1f renders the screen size with one decimal, e.g. 5.5.
        builder.append(Format.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s",
                String.valueOf(user == null ? 0 : user.uid),
                flipboardManager.udid,
                flipboardManager.tuuid,
                getVersionKey(), HttpUtil.urlEncode(getDeviceKey()),
                localeForFlap,
                localeString,
                FlipboardApplication.instance.getScreenSizeInches(),
                localeCg
        ));
        builder.append(String.format("&jobid=%s", jobid));
        return appendParams(builder, extra);
    }

    /**
     * Reads extra left to right. A Boolean in key position is a condition covering the next two
     * entries: true appends them, false skips them. For example, ("type","user",
     * false,"revision",5, "oid",[a,b]) gives &type=user&oid=a&oid=b. A Boolean in value position
     * is an ordinary value, because it is consumed through ++i. extra must therefore hold complete
     * pairs, plus a full pair after every condition.
     */
    private static String appendParams(StringBuilder builder, Object... extra) {
        for (int i = 0; i < extra.length; i++) {
            Object evaluated = extra[i];
            Object key;
            Object value;
            if (evaluated instanceof Boolean) {
                Boolean condition = (Boolean) evaluated;
                // A true condition takes the following key and value; the two ++i steps move past
                // them.
                if (!Boolean.FALSE.equals(condition)) {
                    key = extra[++i];
                    value = extra[++i];
                } else {
                    // Skips the key and value of a false condition; the loop's own i++ then moves
                    // on to the next entry.
                    i += 2;
                    continue;
                }
            } else {
                key = evaluated;
                value = extra[++i];
            }
            // A null value leaves its key out entirely. This is how optional parameters such as
            // pageKey or a null service disappear from the URL.
            if (value != null) {
                // Arrays and Lists repeat the key once per element, e.g. "oid",[a,b] gives
                // &oid=a&oid=b. Elements are URL-encoded; keys never are, so keys must already be
                // URL-safe.
                if (value instanceof Object[]) {
                    for (Object v : (Object[])value) {
                        builder.append("&").append(key).append('=')
                                .append(HttpUtil.urlEncode(v.toString()));
                    }
                } else if (value instanceof List) {
                    for (Object v : (List<Object>)value) {
                        builder.append("&").append(key).append('=')
                                .append(HttpUtil.urlEncode(v.toString()));
                    }
                } else {
                    // Values are converted with toString before encoding, so numbers and booleans
                    // are sent as text such as 10 or true.
                    builder.append("&").append(key).append('=').append(HttpUtil.urlEncode(value.toString()));
                }
            }
        }
        // Appended after all of the caller's parameters, in both buildUrl and buildAdUrl.
        if (FlipboardManager.isChinaBuild) {
            builder.append("&variant=china");
        }
        return builder.toString();
    }

    /**
     * Builds a URL for the ad server.
     *
     * @param action controller path on the servers
     * @param user   user object associated with the request
     * @param extra  the rest of the parameters and values, in pairs, each optionally preceded by a Boolean condition
     */
    public final String buildAdUrl(String action, User user, Object... extra) {
        // Unlike buildUrl, user.uid is read directly, so user must not be null. No locale, udid or
        // jobid is added; the parameters are device, user_id, model and ver, then the budgeting
        // and advertising id fragments.
        StringBuilder builder = new StringBuilder(128);
        // Read lazily from preferences on the first ad request. After that, the constructor's
        // listener keeps it up to date when the preference changes.
        if (this.adServerBaseUrl == null) {
            SharedPreferences prefs = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
            this.adServerBaseUrl = prefs.getString("adserver_baseurl", FLPreferenceFragment.getDefaultAdServerUrl());
        }
        builder.append(this.adServerBaseUrl);
        builder.append(action);

        // Manufacturer and model joined by a dash, e.g. MAKER-MODEL. The string is cached in
        // deviceModel and URL-encoded when appended.
        String model = deviceModel;
        if (model == null) {
            model = Format.format("%s-%s", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
            deviceModel = model;
        }
        builder.append(Format.format("?device=%s&user_id=%s&model=%s&ver=%s",
                HttpUtil.urlEncode(getDeviceKey()),
                user.uid,
                HttpUtil.urlEncode(model),
                HttpUtil.urlEncode(getVersionKey())
        ));
        // The default for disable_ad_budgeting comes from an app boolean resource. A stored
        // preference value overrides that default.
        boolean defaultDisableBudgeting = flipboardManager.appContext.getResources().getBoolean(2131755022);
        if (flipboardManager.settingsPrefs.getBoolean("disable_ad_budgeting", defaultDisableBudgeting)) {
            builder.append("&disable_budgeting=true");
        }

        // Try to fill in advertising ID parameters
        if (adIdParams == null && adIdFailures < 3) {
            try {
                // getAdvertisingIdInfo blocks while it asks the advertising service; this method
                // is reached from the requests' background threads. Once a lookup succeeds, the
                // fragment is reused for the object's lifetime; after three failures, no further
                // lookup is made.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // The id and the limit-tracking flag are inserted without URL encoding.
                adIdParams = Format.format("&advertising_id=%s&limit_ad_tracking=%s", info.getId(), info.isLimitAdTrackingEnabled());
            } catch (Exception e) {
                Log.mainLog.warn("%-e", e);
                adIdFailures++;
            }
        }
        if (adIdParams != null) {
            builder.append(adIdParams);
        }

        return appendParams(builder, extra);
    }

    /**
     * Chooses the sectionSearch variant in SearchRequest. FULL sends only q; MEDIUM asks for the
     * medium category; MEDIUM2 and MORE ask for medium2 without a stream and parse grouped
     * categories; MORE also sends see_more.
     */
    public enum SearchType {FULL, MEDIUM, MEDIUM2, MORE}

    // Special handling for responses that are returned as a Map (that don't inherit from FlintObject)
    @SuppressWarnings("unchecked")
    static void requestMap(final TypedResultObserver<Map<String, Object>> observer, final String url) {
        // Runs synchronously on the caller's thread; each caller here is a doRequest on the
        // background executor. The request is a GET carrying a form Content-Type header but no
        // body. Outcomes: non-200 fails with the HTTP message; a reply without success true fails
        // with its errormessage; a null parse fails with a message naming the URL.
        try {
            Response response = NetworkManager.instance.client
                    .newCall(NetworkManager.instance.createRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
            if (response.code() != 200) {
                observer.notifyFailure("Unexpected response from flap: " + response.message());
                return;
            }
            Map<String, Object> result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), Map.class);
            if (result != null) {
                if (JavaUtil.getBoolean(result, "success", false)) {
                    observer.notifySuccess(result);
                } else {
                    observer.notifyFailure(JavaUtil.getString(result, "errormessage"));
                }
            } else {
                observer.notifyFailure("Unexpected null response for: " + url);
            }
        } catch (NetworkManager.BaseException e) {
            observer.notifyFailure(e.getMessage());
        } catch (IOException e) {
            Flap.log.error("%-E", e);
            observer.notifyFailure("unexpected exception: " + e);
        }
    }

    /**
     * Sends a ready-made URL with RetryRequest's retries on 5xx. parseResult is false and neither
     * hook is overridden, so the outcome is never reported to anyone.
     */
    public class HttpRetryRequest extends RetryRequest {
        HttpRetryRequest(User user) {
            super(user, false);
        }

        String url;

        @Override
        protected final String buildUrl() {
            return url;
        }

        /**
         * url must be set before submit, because buildUrl simply returns the field on the executor
         * thread.
         */
        public final HttpRetryRequest start(String url) {
            this.url = url;
            submit();
            return this;
        }
    }

    /**
     * Request that is retried with exponential backoff on server errors (5xx).
     */
    public abstract class RetryRequest extends FlapRequest {
        /**
         * When false, a 200 answer is accepted without reading the body, and onResult is never
         * called.
         */
        private final boolean parseResult;
        /**
         * When true, the request is a plain GET, with no form Content-Type and no ab_test body,
         * even if experiments are active.
         */
        public boolean raw = false;

        RetryRequest(User user, boolean parseResult) {
            super(user);
            this.parseResult = parseResult;
        }

        protected abstract String buildUrl();

        /**
         * The default hooks do nothing. The ad requests override both and forward to their
         * observer.
         */
        protected void onResult(FlintObject result) {}
        protected void onError(String errorMessage) {}

        @Override
        protected final void doRequest() {
            // The URL is built once, before the first attempt, so every retry sends the same
            // query, including the same jobid and ad timestamps.
            String url = buildUrl();
            try {
                // attempt numbers the next try, and calls happen at attempts 1, 2 and 3. If every
                // answer is 503: first call, wait 1000 ms, second call, wait 2000 ms, third call.
                // attempt is then 4, so the loop stops and the last 503 goes to onError.
                int attempt = 1;
                int backoff = 1000;
                Response response;
                while (true) {
                    log.debug("URL %s", url);

                    Request.Builder builder = NetworkManager.instance.createRequestBuilder().url(url);

                    // With a non-empty experiment list the request becomes a POST whose form body
                    // repeats ab_test once per comma-separated entry, e.g. a,b gives
                    // ab_test=a&ab_test=b. With no experiments it stays a GET.
                    if (!raw) {
                        builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        String abTestList = Experiments.getExperimentList();
                        if (!JavaUtil.isEmpty(abTestList)) {
                            String[] abTestValues = abTestList.split(",");
                            for (String value : abTestValues) {
                                formBuilder.add("ab_test", value);
                            }
                            builder.method("POST", formBuilder.build());
                        }
                    }
                    // pair.first is the default user agent and pair.second flags that it was
                    // altered. The flag is only reported as a usage event; the value is still
                    // used.
                    final Pair<String, Boolean> pair = AndroidUtil.getDefaultUserAgent(Flap.this.context);
                    if (pair.second) {
                        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "defaultUserAgent_modified");
                    }
                    String userAgentUserAgentSuffixed = pair.first;
                    if (userAgentUserAgentSuffixed != null) {
                        // FLWebView.buildUserAgent extends the default agent. When there is no
                        // default agent, the request goes without a custom User-Agent and a usage
                        // event records this.
                        builder.header("User-Agent", FLWebView.buildUserAgent(userAgentUserAgentSuffixed));
                    } else {
                        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "defaultUserAgent_null");
                    }
                    response = NetworkManager.instance.client.newCall(builder.build()).execute();
                    attempt++;
                    // Any status outside 500–599 ends the loop at once, so 4xx answers are never
                    // retried. A 5xx stops after the third call.
                    if (response.code() < 500 || response.code() >= 600 || attempt > 3) {
                        break;
                    }
                    try {
                        log.info("RETRY attempt %s after %s ms: %s", attempt, backoff, url);
                        // The wait blocks this executor thread. The backoff doubles after each
                        // wait, giving 1000 ms and then 2000 ms.
                        Thread.sleep(backoff);
                        // Exponential backoff
                        backoff *= 2;
                    } catch (Throwable t) {
                        // An interrupt during the wait is only logged. The retry then goes ahead
                        // at once, and because the doubling line is skipped, the next wait keeps
                        // its current length.
                        Log.mainLog.warn("%-e", t);
                    }
                }
                // Only 200 counts as success. Any other final status, including a 5xx left over
                // after the retries, goes to onError with the response message.
                if (response.code() != 200) {
                    onError("Unexpected response: " + response.message());
                    return;
                }
                // Only requests built with parseResult read the body. A body that parses to null
                // is reported as an error naming the URL.
                if (parseResult) {
                    FlintObject result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), FlintObject.class);
                    if (result != null) {
                        onResult(result);
                        return;
                    }
                    onError("Unexpected null response from " + url);
                }
            } catch (NetworkManager.BaseException e) {
                onError(e.getMessage());
            } catch (Exception e) {
                // Any other exception, including runtime ones thrown while building the request or
                // parsing, is logged and reported. onError is therefore the single failure channel
                // of this class.
                Flap.log.error("%-E", e);
                onError("unexpected exception: " + e);
            }
        }
    }

    /**
     * One class serves both getState and putState: a non-null stateData means a put, null means a
     * get. Subclasses choose the result type through parseResult. Every result, success or
     * failure, goes to the observer exactly once, on the executor thread.
     */
    private abstract class StateRequest<T extends FlapObjectResult> extends FlapRequest {
        protected String type;
        protected TypedResultObserver<T> observer;
        /**
         * Serialised state for a put. It stays null for a get, because the three-argument start
         * never sets it.
         */
        protected String stateData;

        // The revision to get or put; a negative revision is not sent.
        protected int revision;

        StateRequest(User user) {
            super(user);
        }

        /**
         * Get form: it sets type, revision and observer, but not stateData, so on a new object the
         * request is a get.
         */
        public final StateRequest<T> start(String type, int revision, TypedResultObserver<T> observer) {
            this.type = type;
            this.revision = revision;
            this.observer = observer;
            submit();
            return this;
        }

        public final StateRequest<T> start(String type, String rawStateData, int revision, TypedResultObserver<T> observer) {
            this.type = type;
            this.observer = observer;
            stateData = rawStateData;
            this.revision = revision;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            boolean isPut = stateData != null;
            // Builds /v1/social/getState or /v1/social/putState with type. Because of the revision
            // >= 0 condition, revision -1 sends only type, while revision 0 sends revision=0.
            String url = buildUrl(new StringBuilder("/v1/social/").append(isPut ? "put" : "get")
                            .append("State").toString(),
                    user, "type", type, revision >= 0, "revision", revision);
            log.debug("%s state('%s') url: %s", isPut ? "put" : "get", type, url);

            try {
                Request.Builder builder = NetworkManager.instance.createRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                if (isPut) {
                    // The body is compressed with deflate, and this header announces the
                    // compression to the server.
                    builder.header("Content-Encoding", "deflate");
                    String encoded;
                    // If encoding a large state runs out of memory, the code records a usage
                    // event, clears the image cache to free memory and encodes once more. A second
                    // OutOfMemoryError is not caught here.
                    try {
                        encoded = HttpUtil.urlEncode(stateData);
                    } catch (OutOfMemoryError e) {
                        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "out_of_memory_during_putState");
                        Load.clearGlideCache();
                        encoded = HttpUtil.urlEncode(stateData);
                    }
                    // The body is the bytes of data=<URL-encoded state>, deflated. getBytes uses
                    // the platform default charset, which on Android is UTF-8.
                    builder.method("POST", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), HttpUtil.deflate(("data=" + encoded).getBytes())));
                }

                Response response = NetworkManager.instance.client.newCall(builder.build()).execute();
                // The stream is decoded before the status check, so the finally below closes it on
                // every path, including a non-200 answer.
                InputStream responseStream = NetworkManager.instance.decodeResponse(response);
                try {
                    if (response.code() != 200) {
                        observer.notifyFailure("Unexpected response from flap: " + response.message());
                        return;
                    }

                    T result = parseResult(responseStream);
                    if (result == null) {
                        observer.notifyFailure("null result from flap");
                        return;
                    }
                    observer.notifySuccess(result);
                } finally {
                    responseStream.close();
                }

            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                // Drops the observer after reporting, so the finished request no longer holds a
                // reference to it.
                observer = null;
            }
        }

        protected abstract T parseResult(InputStream responseStream);
    }

    /**
     * Parses the reply as UserState for the state type "user".
     */
    private class UserStateRequest extends StateRequest<UserState> {
        @Override
        protected final UserState parseResult(InputStream responseStream) {
            return JsonSerializationWrapper.fromJson(responseStream, UserState.class);
        }

        UserStateRequest(User user) {
            super(user);
        }

        public final StateRequest<UserState> getState(int revision, TypedResultObserver<UserState> observer) {
            return start("user", revision, observer);
        }

        public final StateRequest<UserState> putState(UserState state, TypedResultObserver<UserState> observer) {
            // The payload is state.state.data serialised with toString, sent under
            // state.getRevision(). state and its nested data must be non-null.
            return start("user", state.state.data.toString(), state.getRevision(), observer);
        }
    }

    /**
     * Reports an ad click to the ad server's /click, using RetryRequest's retries on 5xx. The
     * parsed FlintObject, or the error, goes to the observer.
     */
    public class AdClickRequest extends RetryRequest {
        TypedResultObserver<FlintObject> observer;

        public AdClickRequest(User user) {
            super(user, true);
        }

        private String clickValue;
        private long clickTimestamp;

        public final AdClickRequest start(String clickValue, long clickTimestamp, TypedResultObserver<FlintObject> observer) {
            this.clickValue = clickValue;
            this.clickTimestamp = clickTimestamp;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void onResult(FlintObject result) { observer.notifySuccess(result); }

        @Override
        protected final void onError(String errorMessage) { observer.notifyFailure(errorMessage); }

        @Override
        protected final String buildUrl() {
            // clickTimestamp is a long and is appended as a plain number through toString.
            return buildAdUrl("/click", user, "click_value", clickValue, "click_timestamp", clickTimestamp);
        }
    }

    /**
     * Reports an ad metric with its duration and timestamp to /metric. Like the click request, it
     * retries on 5xx and forwards the result or error to the observer.
     */
    public class AdMetricRequest extends RetryRequest {
        TypedResultObserver<FlintObject> observer;

        public AdMetricRequest(User user) {
            super(user, true);
        }

        private String metricValue;
        private long metricDuration;
        private long metricTimestamp;

        public final AdMetricRequest start(String metricValue, long metricDuration, long metricTimestamp, TypedResultObserver<FlintObject> observer) {
            this.metricValue = metricValue;
            this.metricDuration = metricDuration;
            this.metricTimestamp = metricTimestamp;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void onResult(FlintObject result) { observer.notifySuccess(result); }

        @Override
        protected final void onError(String errorMessage) { observer.notifyFailure(errorMessage); }

        @Override
        protected final String buildUrl() {
            // Each value is URL-encoded by appendParams; a null metricValue leaves metric_value
            // out.
            return buildAdUrl("/metric", user, "metric_value", metricValue, "metric_duration", metricDuration, "metric_timestamp", metricTimestamp);
        }
    }

    /**
     * Reports an ad impression event to /impression with retries. The result or error goes to the
     * observer.
     */
    public class AdImpressionRequest extends RetryRequest {
        TypedResultObserver<FlintObject> observer;

        public AdImpressionRequest(User user) {
            super(user, true);
        }

        private String impressionValue;
        private String impressionEvent;
        private long impressionTimestamp;

        public final AdImpressionRequest start(String impressionValue, String impressionEvent, long impressionTimestamp, TypedResultObserver<FlintObject> observer) {
            this.impressionValue = impressionValue;
            this.impressionEvent = impressionEvent;
            this.impressionTimestamp = impressionTimestamp;
            this.observer = observer;
            submit();
            // The debug line is written after submit, so it may appear after the request has
            // already started on the executor.
            FLAdManager.log.debug("impression: %s", impressionEvent);
            return this;
        }

        @Override
        protected final void onResult(FlintObject result) { observer.notifySuccess(result); }

        @Override
        protected final void onError(String errorMessage) { observer.notifyFailure(errorMessage); }

        @Override
        protected final String buildUrl() {
            return buildAdUrl("/impression", user, "impression_value", impressionValue, "impression_event", impressionEvent, "impression_timestamp", impressionTimestamp);
        }
    }

    /**
     * Asks the ad server for an ad for a feed page. The reply is filtered and adjusted in onResult
     * before the ad reaches the observer.
     */
    public class AdQueryRequest extends RetryRequest {
        TypedResultObserver<Ad> observer;

        public AdQueryRequest(User user) {
            super(user, true);
        }

        private String feedId;
        private String partnerId;
        private int pageIndex;
        private List<String> topicFeedIds;
        private String impressionValue;
        private String impressionEvent;
        private long impressionTimestamp;
        private int pagesSinceLastAd;
        private String subscriptionStatus;

        /**
         * Every parameter is stored first and submit is called last, because doRequest reads these
         * fields on the executor thread.
         */
        public final AdQueryRequest start(String feedId, String partnerId, boolean refresh, int pageIndex, String impressionValue, String impressionEvent, long impressionTimestamp, int pagesSinceLastAd, String subscriptionStatus, TypedResultObserver<Ad> observer, String connectionType, int connectionSubtype, List<String> topicFeedIds) {
            this.feedId = feedId;
            this.partnerId = partnerId;
            this.refresh = refresh;
            this.pageIndex = pageIndex;
            this.impressionValue = impressionValue;
            this.impressionEvent = impressionEvent;
            this.impressionTimestamp = impressionTimestamp;
            this.pagesSinceLastAd = pagesSinceLastAd;
            this.subscriptionStatus = subscriptionStatus;
            this.observer = observer;
            this.connectionType = connectionType;
            this.connectionSubtype = connectionSubtype;
            this.topicFeedIds = topicFeedIds;
            submit();
            FLAdManager.log.debug("query: refresh=%s, event=%s", refresh, impressionEvent);
            return this;
        }

        /**
         * These three fields are declared after start but are set by it, just like the fields
         * above.
         */
        private boolean refresh;
        private String connectionType;
        private int connectionSubtype;

        /**
         * Only the first ad in the list is examined. A successful reply with no ads is reported as
         * a failure, and an unsuccessful reply passes the server's errormessage on.
         */
        @Override
        protected final void onResult(FlintObject result) {
            if (observer != null) {
                if (result.success) {
                    if (result.ads != null && !result.ads.isEmpty()) {
                        Ad ad = result.ads.get(0);
                        if (ad.isValid()) {
                            if (ad.isNative()) {
                                // Add backward compatibility
                                if (ad.min_items_before_shown == 0) {
                                    // When the newer count is 0, the page count is copied over.
                                    // For example, min_pages_before_shown 3 with
                                    // min_items_before_shown 0 leaves both at 3.
                                    ad.min_items_before_shown = ad.min_pages_before_shown;
                                }
                                if (ad.item != null) {
                                    // Use the subtitle as excerpt when there is no excerpt text
                                    FeedItem item = ad.item;
                                    if (JavaUtil.isEmpty(item.excerptText)) {
                                        item.excerptText = item.subtitle;
                                        item.subtitle = null;
                                    }
                                }
                            }
                            // The whole ad list goes through NativeAdHelper, and each ad it emits
                            // is passed to notifySuccess. The observer may therefore be called
                            // after this method has returned, and possibly more than once.
                            NativeAdHelper.handleNetworkAds(result.ads).subscribe(new ObserverAdapter() {
                                @Override
                                public void onNext(Object o) {
                                    Ad ad = (Ad)o;
                                    observer.notifySuccess(ad);
                                }
                            });
                        }
                    } else {
                        observer.notifyFailure("No ad key in result object: " + result);
                    }
                } else {
                    observer.notifyFailure(result.errormessage);
                }
            }
        }

        @Override
        protected final void onError(String errorMessage) {
            // observer is checked for null here and in onResult, so a query started without an
            // observer still runs and simply reports nothing.
            if (observer != null) {
                observer.notifyFailure(errorMessage);
            }
        }

        @Override
        protected final String buildUrl() {
            // Impression fields are sent only when there is an impression value or event. In that
            // case all three are guarded by the same flag, and a null value still drops only its
            // own pair.
            final boolean hasImpression = impressionValue != null || impressionEvent != null;
            String adOverride = FlipboardManager.sharedInstance.settingsPrefs.getString("ad_override", null);
            String adOrderOverride = FlipboardManager.sharedInstance.settingsPrefs.getString("order_override", null);
            // Trace with no impression, pagesSinceLastAd 0, refresh false and frequency capping
            // on: feed_id, partner_id, one topic_feed_ids per id, page_index, the two overrides
            // when set, subscription_status, connection_type and connection_subtype are sent.
            // Every guarded pair is skipped, and null values are dropped.
            return buildAdUrl("/query", user, "feed_id", feedId, "partner_id", partnerId, "topic_feed_ids", topicFeedIds,
                    "page_index", pageIndex, "ad_override", adOverride, "order_override", adOrderOverride, hasImpression,
                    "impression_value", impressionValue, hasImpression, "impression_event", impressionEvent,
                    hasImpression, "impression_timestamp", impressionTimestamp,
                    pagesSinceLastAd > 0, "pages_since_last_ad", pagesSinceLastAd, "subscription_status", subscriptionStatus,
                    "connection_type", connectionType, "connection_subtype", connectionSubtype,
                    FLAdManager.isAdFrequencyCapDisabled(), "disable_frequency_capping", true, refresh, "refresh", true);
        }
    }

    /**
     * Maps each kind of follow list to its endpoint path. FollowListRequest uses that path as the
     * URL action.
     */
    public enum FollowListType {
        FOLLOWERS("/v1/social/followers"),
        FOLLOWING("/v1/social/follows"),
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        FollowListType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Requests an API token through requestMap. Any success or failure is delivered to the
     * observer as a raw map.
     */
    private class APITokenRequest extends FlapRequest {
        TypedResultObserver<Map<String, Object>> observer;
        String clientId;

        APITokenRequest(User user) {
            super(user);
        }

        public final APITokenRequest start(String clientId, TypedResultObserver<Map<String, Object>> observer) {
            log.info("requesting api token");
            this.clientId = clientId;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            // A null clientId leaves client_id out of the URL.
            String flapUrl = buildUrl("/v1/users/getApiToken", user, "client_id", clientId);

            log.debug("flap.geAPIToken: url=%s", flapUrl);
            requestMap(observer, flapUrl);
        }
    }

    /**
     * Sends an OAuth token to be converted and reports the server's map reply through requestMap.
     */
    public class ConvertTokenRequest extends FlapRequest {
        private String token;
        TypedResultObserver<Map<String, Object>> observer;

        public ConvertTokenRequest(User user) {
            super(user);
        }

        public final ConvertTokenRequest start(String token, TypedResultObserver<Map<String, Object>> observer) {
            log.debug("converting oauth token");
            this.token = token;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            // The token is URL-encoded as a query value by appendParams.
            String flapUrl = buildUrl("/v1/users/convertToken", user, "token", token );

            // Only the path is logged, the query holds the token
            int queryStart = flapUrl.indexOf('?');
            log.debug("flap.convertToken: url=%s", queryStart >= 0 ? flapUrl.substring(0, queryStart) : flapUrl);
            requestMap(observer, flapUrl);
        }
    }

    /**
     * Moves one magazine relative to another, identified by moveId and anchorId.
     */
    private class MoveMagazineRequest extends FlapRequest {
        private String moveId;
        private String anchorId;
        TypedResultObserver<Map<String, Object>> observer;

        MoveMagazineRequest(User user) {
            super(user);
        }

        public final MoveMagazineRequest start(String moveId, String anchorId, TypedResultObserver<Map<String, Object>> observer) {
            log.debug("moving magazine %s before %s", moveId, anchorId);
            this.moveId = moveId;
            this.anchorId = anchorId;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            // anchorId is sent before moveId; appendParams keeps the order in which the pairs are
            // listed.
            String flapUrl = buildUrl("/v1/curator/moveMagazineAfterMagazine", user,
                    "anchorId", anchorId,
                    "moveId", moveId);

            log.debug("flap.moveMagazineAfterMagazine: url=%s", flapUrl);

            requestMap(observer,flapUrl);
        }
    }

    /**
     * Edits several magazine fields at once by sending repeated key and value parameters. The
     * magazineCategory key and the category value each have their own category != null guard, so a
     * null category drops both.
     */
    public class EditMagazineRequest extends FlapRequest {
        private String target;
        private Section.MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        private boolean contributorsCanInvite;


        TypedResultObserver<Map<String, Object>> observer;

        public EditMagazineRequest(User user) {
            super(user);
        }

        public final EditMagazineRequest start(String target, Section.MagazineVisibility visibility, String title, String description, String category, boolean contributorsCanInvite, TypedResultObserver<Map<String, Object>> observer) {
            log.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", target, title, description, visibility, category);
            this.target = target;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.observer = observer;
            this.category = category;
            this.contributorsCanInvite = contributorsCanInvite;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            // Every key is a fixed string. The values are encoded with toString, so visibility is
            // sent as the enum's name and contributorsCanInvite as true or false.
            String flapUrl = buildUrl("/v1/curator/editMagazine", user,
                    "target", target,
                    "key", "magazineVisibility",
                    "key", "title",
                    "key", "description",
                    "key", "magazineContributorsCanInviteOthers",
                    category != null,"key", "magazineCategory",
                    "value", visibility,
                    "value", title,
                    "value", description,
                    category != null, "value", category,
                    "value", contributorsCanInvite);

            log.debug("flap.editMagazine: url=%s", flapUrl);

            requestMap(observer,flapUrl);
        }
    }

    /**
     * Removes an item from a magazine through /v1/social/destroy. The item is identified by both
     * its oid and its source URL, with the magazine as target.
     */
    public class RemoveFromMagazineRequest extends FlapRequest {
        private String magazineId;
        private String oid;
        private String sourceUrl;

        TypedResultObserver<Map<String, Object>> observer;

        public RemoveFromMagazineRequest(User user) {
            super(user);
        }

        public final RemoveFromMagazineRequest start(String magazineId, FeedItem item, TypedResultObserver<Map<String, Object>> observer) {
            // item must be non-null. Its id and source URL are copied here on the caller's thread,
            // before submit.
            log.debug("Removin item %s from magazine %s", item.getTitle(), magazineId);
            this.magazineId = magazineId;
            this.oid = item.id;
            this.sourceUrl = item.sourceURL;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            // A null source URL or oid drops its own pair, so the server then receives only the
            // other identifier.
            String flapUrl = buildUrl("/v1/social/destroy", user,
                    "url",sourceUrl,
                    "oid",oid,
                    "target",magazineId);

            log.debug("flap.removeItemFromMagazine: url=%s", flapUrl);

            requestMap(observer,flapUrl);
        }
    }

    /**
     * Sets or clears a magazine's cover item through the editMagazine endpoint. The map reply is
     * delivered through requestMap.
     */
    public class PromoteToCoverRequest extends FlapRequest {
        private String magazineId;
        private FeedItem coverItem;

        TypedResultObserver<Map<String, Object>> observer;

        public PromoteToCoverRequest(User user) {
            super(user);
        }

        public final PromoteToCoverRequest start(String magazineId, FeedItem coverItem, TypedResultObserver<Map<String, Object>> observer) {
            if (coverItem != null && coverItem.getTitle() != null) {
                log.debug("promoting item %s to cover of magazine %s", coverItem.getTitle(), magazineId);
            }
            this.magazineId = magazineId;
            this.coverItem = coverItem;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String flapUrl;
            // A null cover item sends coverItemId with an empty value and no image parameters.
            if (coverItem == null) {
                flapUrl = buildUrl("/v1/curator/editMagazine", user,
                        "target", magazineId,
                        "key", "coverItemId",
                        "value", "");
            } else {
                final String coverImageUrl = coverItem.getImageUrl();
                // The imageURL key and its value have matching guards, so the two lists line up:
                // coverItemId goes with the item id, and imageURL goes with the image URL when the
                // item has one.
                flapUrl = buildUrl("/v1/curator/editMagazine", user,
                        "target", magazineId,
                        "key", "coverItemId",
                        coverImageUrl != null,"key", "imageURL",
                        "value", coverItem.id,
                        coverImageUrl != null, "value", coverImageUrl);
            }

            log.debug("flap.editMagazine: url=%s", flapUrl);
            requestMap(observer,flapUrl);
        }
    }

    /**
     * Accepts a contributor invitation, sending the magazine id as target together with the invite
     * token.
     */
    private class AcceptContributorInviteRequest extends FlapRequest {
        private String magazineId;
        private String inviteToken;
        TypedResultObserver<Map<String, Object>> observer;

        public AcceptContributorInviteRequest(User user) {
            super(user);
        }

        public final AcceptContributorInviteRequest start(String magazineId, String inviteToken, TypedResultObserver<Map<String, Object>> observer) {
            log.debug("accept contributor invite to %s with token %s", magazineId, inviteToken);
            this.magazineId = magazineId;
            this.observer = observer;
            this.inviteToken = inviteToken;
            submit();

            return this;
        }

        @Override
        protected final void doRequest() {
            // Both values are URL-encoded by appendParams; the map reply goes to the observer.
            String flapUrl = buildUrl("/v1/curator/acceptContributorInvite", user,
                    "target", magazineId,
                    "inviteToken", inviteToken);

            log.debug("flap.acceptContributorInvite: url=%s", flapUrl);

            requestMap(observer,flapUrl);
        }
    }

    /**
     * Removes a contributor from a magazine, sending the magazine id as target and contributorid.
     */
    public class RemoveContributorRequest extends FlapRequest {
        private String magazineId;
        private String contributorId;
        TypedResultObserver<Map<String, Object>> observer;

        public RemoveContributorRequest(User user) {
            super(user);
        }

        public final RemoveContributorRequest start(String magazineId, String contributorId, TypedResultObserver<Map<String, Object>> observer) {
            log.debug("remove contributor %s from %s", contributorId, magazineId);
            this.magazineId = magazineId;
            this.observer = observer;
            this.contributorId = contributorId;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl("/v1/curator/removeContributor", user,
                    "target", magazineId,
                    "contributorid", contributorId);

            log.debug("flap.removeContributor: url=%s", flapUrl);

            requestMap(observer,flapUrl);
        }
    }

    /**
     * Deletes a magazine by its id, sent as target.
     */
    public class DeleteMagazineRequest extends FlapRequest {
        private String magazineId;

        TypedResultObserver<Map<String, Object>> observer;

        public DeleteMagazineRequest(User user) {
            super(user);
        }

        public final DeleteMagazineRequest start(String mId, TypedResultObserver<Map<String, Object>> observer) {
            log.debug("deleting magazine %s", mId);
            this.magazineId = mId;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl("/v1/curator/destroyMagazine", user,
                    "target", magazineId);

            log.debug("flap.deleteMagazine: url=%s", flapUrl);

            requestMap(observer,flapUrl);
        }
    }

    /**
     * Creates a magazine. Both start forms set category to null, so magazineCategory never reaches
     * the URL.
     */
    public class CreateMagazineRequest extends FlapRequest {
        private String title;
        private String description;
        private Section.MagazineVisibility visibility;
        private String category;
        TypedResultObserver<Map<String, Object>> observer;
        private String link;

        public CreateMagazineRequest(User user) {
            super(user);
        }

        public final CreateMagazineRequest start(String title, String description, Section.MagazineVisibility visibility, TypedResultObserver<Map<String, Object>> observer) {
            log.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, description, visibility);
            this.title = title;
            this.description = description;
            this.visibility = visibility;
            this.observer = observer;
            // Reset explicitly, so a reused object does not keep an old category.
            this.category = null;
            submit();
            return this;
        }
        /**
         * Link-based form: description is set to null and is therefore left out, while link is
         * sent.
         */
        public final CreateMagazineRequest start(String magazineTitle, Section.MagazineVisibility visibility, String link, TypedResultObserver<Map<String, Object>> observer) {
            log.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", magazineTitle, null, visibility);
            this.title = magazineTitle;
            this.description = null;
            this.visibility = visibility;
            this.observer = observer;
            this.category = null;
            this.link = link;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl("/v1/curator/createMagazine", user,
                    "magazineVisibility", visibility,
                    "title", title,
                    "description", description,
                    "magazineCategory", category,
                    "link",link);

            log.debug("flap.createMagazine: url=%s", flapUrl);

            requestMap(observer,flapUrl);
        }
    }

    /**
     * Asks the server for the magazine source of a URL and delivers the raw map reply.
     */
    private class SourceMagazineURLRequest extends FlapRequest {
        private String url = null;
        TypedResultObserver<Map<String, Object>> observer;

        public SourceMagazineURLRequest(User user) {
            super(user);
        }

        public final SourceMagazineURLRequest start(String url, TypedResultObserver<Map<String, Object>> observer) {
            log.debug("Constructor request sourceMagazineURL for %s", url);
            this.url = url;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl("/v1/users/sourceMagazineURL", user, "url", url);
            log.debug("request sourceMagazinURL url: flapurl=%s", flapUrl);
            try {
                // An explicit GET with no body. Unlike requestMap, no Content-Type header is set.
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).method("GET", null).build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                Map<String, Object> result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), Map.class);
                if (result != null) {
                    if (JavaUtil.getBoolean(result, "success", false)) {
                        observer.notifySuccess(result);
                    } else {
                        observer.notifyFailure(JavaUtil.getString(result, "errormessage"));
                    }
                } else {
                    observer.notifyFailure("Unexpected null response from flap");
                }
            } catch (NetworkManager.BaseException e) {
                // Here a BaseException is reported with the same unexpected-exception prefix as an
                // IOException, rather than with its bare message.
                observer.notifyFailure("unexpected exception: " + e);
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Marks items read or unread. The first start form chooses read and sets a service; the second
     * chooses unread and leaves service null, so it is dropped from the URL.
     */
    private class ReadRequest extends FlapRequest {
        String action;
        String sectionId;
        Collection<FeedItem> items;
        String service;
        TypedResultObserver<Map<String, Object>> observer;

        public ReadRequest(User user) {
            super(user);
        }

        public final void start(String sectionId, String service, Collection<FeedItem> items, TypedResultObserver<Map<String, Object>> observer) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.observer = observer;
            submit();
        }

        /**
         * Unread form: action is set to unread and service is not set.
         */
        public final void start(String sectionId, Collection<FeedItem> items, TypedResultObserver<Map<String, Object>> observer) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.observer = observer;
            submit();
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl("/v1/social/" + action, user, "sectionid", sectionId, "service", service);

            // Builds the POST body from oid=<id> entries joined by &, e.g. oid=a&oid=b. The body
            // is empty when items is null.
            StringBuilder data = new StringBuilder();
            if (items != null) {
                for (FeedItem item : items) {
                    if (data.length() > 0) {
                        data.append("&");
                    }
                    // Only the ids are encoded; the oid= prefix and the & separators stay literal.
                    data.append("oid=");
                    data.append(HttpUtil.urlEncode(item.id));
                }
            }

            String postParams = data.toString();
            log.debug("flap.%s: url=%s?%s", action, flapUrl, postParams);

            try {
                Response response = NetworkManager.instance.client
                        .newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).method("POST", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), postParams.getBytes())).build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                Map<String, Object> result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), Map.class);
                if (result != null) {
                    if (JavaUtil.getBoolean(result, "success", false)) {
                        observer.notifySuccess(result);
                    } else {
                        observer.notifyFailure(JavaUtil.getString(result, "errormessage"));
                    }
                } else {
                    observer.notifyFailure("Unexpected null response from flap");
                }
            } catch (IOException e) {
                observer.notifyFailure(e.getMessage());
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Per-section state for one UpdateRequest: the section, its observers, its paging key and
     * extra parameters, and how long the section took to finish.
     */
    static class SectionInfo {
        final Section section;
        final List<UpdateObserver> observers;
        final String pageKey;
        final Bundle bundle;
        /**
         * Milliseconds from submit to this section's end marker. Zero means the section has not
         * finished; notifyError and the timing log in finish both rely on this.
         */
        long elapsedMs;
        private final boolean sectionHadItems;

        SectionInfo(Section section, String pageKey, Bundle bundle, UpdateObserver... observers) {
            this.section = section;
            this.pageKey = pageKey;
            this.observers = new ArrayList<>();
            // Reads exactly the first two observers and keeps the non-null ones. addSection always
            // passes the section's own observer followed by null.
            for (int i = 0; i < 2; i++) {
                UpdateObserver observer = observers[i];
                if (observer != null) {
                    this.observers.add(observer);
                }
            }
            this.bundle = bundle;

            // Whether the section already had items; used for the load timing events.
            sectionHadItems = section.hasItems();
        }

        @Override
        public String toString() {
            return section.sectionData.remoteid;
        }
    }

    public interface CommentaryObserver extends TypedResultObserver<CommentaryResult> {
    }

    /**
     * Fetches commentary for several items at once; the oids are sent as repeated oid parameters.
     */
    private class CommentaryRequest extends FlapRequest {
        List<String> oids;
        CommentaryObserver observer;
        private String pageKey;
        private String endpoint = "/v1/social/commentary";

        CommentaryRequest(User user) {
            super(user);
        }

        public final CommentaryRequest start(List<String> oidsList, String urlEndPoint, CommentaryObserver resultObserver) {
            this.oids = oidsList;
            this.observer = resultObserver;
            this.endpoint = urlEndPoint;
            // pageKey is always cleared, so a null pageKey is never sent.
            this.pageKey = null;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl(endpoint, user, "oid", oids, "pageKey", pageKey);
            log.debug("flap.commentary: url=%s", flapUrl);
            try {
                Response response = NetworkManager.instance.client
                        .newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();

                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                final CommentaryResult entriesResult = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), CommentaryResult.class);
                observer.notifySuccess(entriesResult);
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("Unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Fetches activity for several items from /v1/social/activity, sending the oids as repeated
     * oid parameters.
     */
    private class ActivityRequest extends FlapRequest {
        List<String> oids;
        CommentaryObserver observer;

        ActivityRequest(User user) {
            super(user);
        }

        public final ActivityRequest start(List<String> oids, CommentaryObserver observer) {
            this.oids = oids;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl("/v1/social/activity", user, "oid", oids);
            log.debug("flap.activity: url=%s", flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                final CommentaryResult results = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), CommentaryResult.class);
                // A reply that parses to null is reported as a failure, not delivered as a result.
                if (results != null) {
                    observer.notifySuccess(results);
                } else {
                    observer.notifyFailure("CommentaryResult is null");
                }
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("Unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Posts a message or shares an item with a comment. A failure that asks for re-login is
     * reported through showRelogin instead of notifyFailure.
     */
    private class ComposeRequest extends FlapRequest {
        private final String oid;
        private final Section section;
        String message;
        String service;
        private List<String> targets;
        private String url = null;
        ServiceReloginObserver observer;

        ComposeRequest(User user, String oid, Section section) {
            super(user);
            this.oid = oid;
            this.section = section;
        }

        public final ComposeRequest start(String message, String service, List<String> targets, String url, ServiceReloginObserver observer) {
            log.debug("Compose message: \"%s\" to be sent on %s", message, service);
            this.message = message;
            this.service = service;
            this.targets = targets;
            this.url = url;
            this.observer = observer;
            submit();
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final void doRequest() {
            // sectionid is sent only when the section exists and has a non-empty remote id;
            // otherwise the null value drops it.
            String remoteid = section != null && !JavaUtil.isEmpty(section.sectionData.remoteid) ? section.sectionData.remoteid : null;
            String flapUrl;
            // A null oid posts to compose and sends the text as message. A non-null oid shares
            // that item through shareWithComment and sends the text as text.
            if (oid == null) {
                flapUrl = buildUrl("/v1/social/compose", user,
                        "message", message,
                        "service", service,
                        "url", url,
                        "sectionid", remoteid,
                        "target", targets
                );
            } else {
                flapUrl = buildUrl("/v1/social/shareWithComment", user,
                        "text", message,
                        "service", service,
                        "oid", oid,
                        "url", url,
                        "sectionid", remoteid,
                        "target", targets
                );
            }
            log.debug("flap.shareWithComment: url=%s", flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                Map<String, Object> result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), Map.class);
                if (result != null) {
                    if (JavaUtil.getBoolean(result, "success", false)) {
                        observer.notifySuccess(result);
                    } else {
                        // On failure, targetResponses is scanned for a target whose action is
                        // relogin and which names a service. For example, {x:{action:relogin,
                        // service:s}} leads to showRelogin(s, message), and notifyFailure is
                        // skipped.
                        Map<String, Object> readLaterResponses = JavaUtil.getMap(result, "targetResponses");
                        String errorMessage = JavaUtil.getString(result, "errormessage");
                        boolean needsRelogin = false;
                        if (readLaterResponses != null) {
                            for (String name : readLaterResponses.keySet()) {
                                Map<String, Object> targetResponse = JavaUtil.getMap(readLaterResponses, name);
                                String action = JavaUtil.getString(targetResponse, "action");
                                String service = JavaUtil.getString(targetResponse, "service");
                                // Reassigned for every target, so after the loop it is true only
                                // if the loop stopped at a relogin target.
                                needsRelogin = service != null && action != null && action.equals("relogin");
                                if (needsRelogin) {
                                    observer.showRelogin(service, errorMessage);
                                    break;
                                }
                            }
                        }
                        if (!needsRelogin) {
                            observer.notifyFailure(errorMessage);
                        }
                    }
                } else {
                    observer.notifyFailure("Unexpected null response from flap");
                }
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Saves an item to a service, sending the item's source URL, title and id.
     */
    public class SaveRequest extends FlapRequest {
        String service;
        FeedItem item;
        TypedResultObserver<Map<String, Object>> observer;

        public SaveRequest(User user) {
            super(user);
        }

        public final SaveRequest start(String service, FeedItem item, TypedResultObserver<Map<String, Object>> observer) {
            this.service = service;
            this.item = item;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            // item must be non-null; any of its fields that is null just drops its parameter.
            String flapUrl = buildUrl("/v1/social/save", user,
                    "url", item.sourceURL,
                    "service", service,
                    "title", item.title,
                    "oid", item.id
            );

            log.debug("flap.save: service=%s url=%s", service, flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                Map<String, Object> result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), Map.class);
                if (result != null) {
                    if (JavaUtil.getBoolean(result, "success", false)) {
                        observer.notifySuccess(result);
                    } else {
                        observer.notifyFailure(JavaUtil.getString(result, "errormessage"));
                    }
                } else {
                    observer.notifyFailure("Unexpected null response from flap");
                }
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Shares an item through /v1/social/share. The oid sent is the item's social id, and the
     * service is the item's own service.
     */
    public class ShareRequest extends FlapRequest {
        TypedResultObserver<Map<String, Object>> observer;
        final FeedItem item;

        public ShareRequest(User user, FeedItem item) {
            super(user);
            this.item = item;
        }

        public final ShareRequest start(TypedResultObserver<Map<String, Object>> observer) {
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            // getSocialId is used as the oid here, while LikeUnlikeRequest uses the item's
            // activity id.
            String flapUrl = buildUrl("/v1/social/share", user, "oid", item.getSocialId(), "service", item.service);
            log.debug("flap.share: url=%s", flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                Map<String, Object> result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), Map.class);
                if (result != null) {
                    if (JavaUtil.getBoolean(result, "success", false)) {
                        // On success, the item's ad share metric is logged, when the item carries
                        // ad metric values, before the observer is told.
                        AdNativeImpressionValues adMetricValues = item.getAdMetricValues();
                        if (adMetricValues != null) {
                            FLAdManager.logAdMetricIfPresent(adMetricValues.share);
                        }
                        observer.notifySuccess(result);
                    } else {
                        observer.notifyFailure(JavaUtil.getString(result, "errormessage"));
                    }
                } else {
                    observer.notifyFailure("Unexpected null response from flap");
                }
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Uploads an avatar image in the request body, with the type Avatar sent as a URL parameter.
     */
    public class UploadAvatarRequest extends FlapRequest {
        TypedResultObserver<Map<String, Object>> observer;
        private byte[] imageData;
        private String mimeType;

        public UploadAvatarRequest(User user) {
            super(user);
        }

        public final UploadAvatarRequest start(byte[] imageData, String mimeType, TypedResultObserver<Map<String, Object>> observer) {
            log.debug("Upload image with mimetype %s ", mimeType);
            this.imageData = imageData;
            this.mimeType = mimeType;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl("/v1/flipboard/uploadImage", user, "type", "Avatar");
            log.debug("upload image: url=%s", flapUrl);
            try {
                // The raw image bytes form the POST body, typed with the given MIME type.
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).method("POST", RequestBody.create(MediaType.parse(mimeType), imageData)).build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                Map<String, Object> result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), Map.class);
                if (result != null) {
                    if (JavaUtil.getBoolean(result, "success", false)) {
                        observer.notifySuccess(result);
                    } else {
                        observer.notifyFailure(JavaUtil.getString(result, "errormessage"));
                    }
                } else {
                    observer.notifyFailure("Unexpected null response from flap");
                }
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Reserves an upload URL through an explicit GET with no body. The map reply goes to the
     * observer.
     */
    private class ReserveUrlRequest extends FlapRequest {
        TypedResultObserver<Map<String, Object>> observer;

        ReserveUrlRequest(User user) {
            super(user);
        }

        public final ReserveUrlRequest start(TypedResultObserver<Map<String, Object>> observer) {
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl("/v1/social/reserveURL", user);
            log.debug("reserve url: flapurl=%s", flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).method("GET", null).build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                Map<String, Object> result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), Map.class);
                if (result != null) {
                    if (JavaUtil.getBoolean(result, "success", false)) {
                        observer.notifySuccess(result);
                    } else {
                        observer.notifyFailure(JavaUtil.getString(result, "errormessage"));
                    }
                } else {
                    observer.notifyFailure("Unexpected null response from flap");
                }
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * The fields are public and set directly by the caller before submit. type must be set,
     * because its endpoint becomes the URL path.
     */
    public class FollowListRequest extends FlapRequest {
        public FollowListType type;
        public List<String> friendServices;
        public String serviceUserId;
        public String pageKey;
        public boolean showStaffPicks;
        public TypedResultObserver<Map<String, Object>> observer;
        /**
         * Default service name; the caller may overwrite it before submit.
         */
        public String service = "flipboard";

        public FollowListRequest(User user) {
            super(user);
        }

        @Override
        protected final void doRequest() {
            ArrayList<Object> hashedServices = null;
            if (friendServices != null) {
                hashedServices = new ArrayList<>();
                for (String name : friendServices) {
                    // Each friend service name is lowercased, suffixed with friend and hashed; for
                    // example, Mail becomes the hash of mailfriend. The hashes are sent as
                    // repeated email parameters.
                    hashedServices.add(JavaUtil.hash(name.toLowerCase() + "friend"));
                }
            }
            // showStaffPicks is in value position, so appendParams always sends it, as true or
            // false.
            String flapUrl = buildUrl(type.endpoint, user, "pageKey", pageKey, "service", service, "serviceUserid", serviceUserId,
                    "email", hashedServices, "showStaffPicks", showStaffPicks);
            log.debug("flap.followList: url=%s", flapUrl);
            requestMap(observer, flapUrl);
        }
    }

    /**
     * Likes or unlikes an item. A failure that asks for re-login goes to showRelogin instead of
     * notifyFailure.
     */
    public class LikeUnlikeRequest extends FlapRequest {
        boolean like;
        ServiceReloginObserver observer;
        private Bundle extraParams;
        final FeedItem item;

        public LikeUnlikeRequest(User user, FeedItem item) {
            super(user);
            this.item = item;
        }

        public final LikeUnlikeRequest start(boolean like, Bundle extraParams, ServiceReloginObserver observer) {
            this.like = like;
            this.observer = observer;
            this.extraParams = extraParams;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String action = like ? "like" : "unlike";
            // The oid is the item's activity id, not its plain id.
            String flapUrl = buildUrl("/v1/social/" + action, user, "oid", item.getItemActivityId());
            // Extra bundle entries are appended after the built URL, with both key and value
            // URL-encoded, so they come after all of buildUrl's parameters.
            if (extraParams != null) {
                for (String key : extraParams.keySet()) {
                    flapUrl = flapUrl + "&" + HttpUtil.urlEncode(key) + "=" + HttpUtil.urlEncode(extraParams.getString(key));
                }
            }
            log.debug("flap.%s: url=%s", action, flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                Map<String, Object> result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), Map.class);
                if (result != null) {
                    if (JavaUtil.getBoolean(result, "success", false)) {
                        observer.notifySuccess(result);
                    } else {
                        // A failure with action relogin prompts re-login for the service in the
                        // reply. Other failures with a message go to notifyFailure.
                        String serverAction = JavaUtil.getString(result, "action");
                        String errorMessage = JavaUtil.getString(result, "errormessage");
                        if (errorMessage != null) {
                            if (serverAction != null && serverAction.equals("relogin")) {
                                observer.showRelogin(JavaUtil.getString(result, "service"), errorMessage);
                            } else {
                                observer.notifyFailure(JavaUtil.getString(result, "errormessage"));
                            }
                        }
                    }
                } else {
                    observer.notifyFailure("Unexpected null response from flap");
                }
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Runs one section search. The caller sets query, searchType, seeMoreKey, searchId and
     * observer directly before submit.
     */
    public class SearchRequest extends FlapRequest {
        String query;
        SearchType searchType;
        SearchObserver observer;
        String seeMoreKey;
        /**
         * Sent back to every observer callback that takes a requestId, so results can be matched
         * to the search that produced them.
         */
        long searchId;

        public SearchRequest(User user) {
            super(user);
        }

        @Override
        protected final void doRequest() {
            boolean streamResult = false;
            String flapUrl;
            // MEDIUM streams items like FULL, but with categories=medium. MEDIUM2 and MORE add
            // nostream=true and parse a single grouped result instead.
            if (searchType == SearchType.MEDIUM) {
                flapUrl = buildUrl("/v1/social/sectionSearch", user, "q", query, "categories", "medium");
            } else if (searchType == SearchType.MEDIUM2) {
                flapUrl = buildUrl("/v1/social/sectionSearch", user, "q", query, "categories", "medium2", "nostream", "true");
                streamResult = true;
            } else if (searchType == SearchType.MORE) {
                flapUrl = buildUrl("/v1/social/sectionSearch", user, "q", query, "categories", "medium2", "nostream", "true",
                        "see_more", seeMoreKey);
                streamResult = true;
            } else {
                flapUrl = buildUrl("/v1/social/sectionSearch", user, "q", query);
            }
            log.debug("Flap search: url=%s", flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    observer.onFailure(new IOException("Unexpected response from flap: " + response.message()), query, searchId);
                    return;
                }
                // Grouped results: MEDIUM2 passes the category list to onCategories; MORE passes
                // it to onMoreResults together with seeMoreKey.
                if (streamResult) {
                    SearchResultStream result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), SearchResultStream.class);
                    if (result == null) {
                        observer.onFailure(new IOException("Error parsing response"), query, searchId);
                        return;
                    }
                    List<SearchResultCategory> categories = result.stream;
                    if (searchType == SearchType.MEDIUM2) {
                        log.info("search category results size: " + categories.size());
                        observer.onCategories(query, categories);
                    } else if (searchType == SearchType.MORE) {
                        observer.onMoreResults(query, categories, seeMoreKey, searchId);
                    }
                } else {
                    // FULL and MEDIUM read the items one at a time from the stream. Items without
                    // a category are skipped, and the iterator is closed in the finally block.
                    JsonIterator<SearchResultItem> iterator = JsonSerializationWrapper.createIterator(NetworkManager.instance.decodeResponse(response), SearchResultItem.class);
                    try {
                        while (iterator.hasNext()) {
                            SearchResultItem item = iterator.next();
                            if (item != null && item.category != null) {
                                try {
                                    observer.onItem(query, item);
                                } catch (Throwable e) {
                                    // An exception thrown by onItem is only logged, so one bad
                                    // item does not stop the rest.
                                    Log.mainLog.warn("error in flap notify: %3E", e);
                                }
                            }
                        }
                    } finally {
                        iterator.close();
                    }
                }
                // onComplete follows every successful path, both streamed items and grouped
                // results.
                observer.onComplete(query, searchId);
            } catch (IOException e) {
                // Only IOException becomes onFailure. The observer is cleared in every case.
                observer.onFailure(e, query, searchId);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Callbacks arrive on the executor thread. For streamed searches, onItem is called once per
     * item and then onComplete once; for grouped searches, onCategories or onMoreResults comes
     * before onComplete.
     */
    public interface SearchObserver {
        void onComplete(String query, long requestId);
        void onItem(String query, SearchResultItem item);
        void onCategories(String query, List<SearchResultCategory> categories);
        void onMoreResults(String query, List<SearchResultCategory> categories, String pageKey, long requestId);

        void onFailure(Throwable e, String query, long requestId);
    }

    /**
     * Signs in to a service with a username and password. The service's configuration decides the
     * path and the username key.
     */
    private class ServiceLoginXauthRequest extends AccountRequest {
        String username;
        String password;
        ConfigService service;

        public ServiceLoginXauthRequest(User user, ConfigService service) {
            super(user);
            this.service = service;
        }

        public ServiceLoginXauthRequest login(String username, String password, AccountRequestObserver observer) {
            this.observer = observer;
            this.username = username;
            this.password = password;
            submit();
            return this;
        }

        @Override
        protected final String buildRequestUrl() {
            String userNameKey;
            // A configured username key is URL-encoded, because appendParams never encodes keys;
            // without one, the key is username.
            if (service.authenticationUserNameKey != null) {
                userNameKey = HttpUtil.urlEncode(service.authenticationUserNameKey);
            } else {
                userNameKey = "username";
            }
            // A service with its own authentication endpoint uses that path, URL-encoded after a
            // slash. Other services go to xauthLogin, with loginService set to the service id.
            return service.authenticationEndPoint != null
                    ? buildUrl("/" + HttpUtil.urlEncode(service.authenticationEndPoint), user, userNameKey, username, "password", password)
                    : buildUrl("/v1/users/xauthLogin", user, userNameKey, username, "password", password, "loginService", service.id);
        }
    }

    /**
     * Removes a service from the account. The caller sets service and observer directly, and the
     * request works without an observer.
     */
    private class LogoutRequest extends FlapRequest {
        String service;
        TypedResultObserver<Map<String, Object>> observer;

        LogoutRequest(User user) {
            super(user);
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl("/v1/flipboard/removeService", user, "service", service);
            log.debug("Flap removeService: %s", flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                // With no observer, the request is still sent, but the reply is not read.
                if (observer != null) {
                    if (response.code() == 200) {
                        Map<String, Object> result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), Map.class);
                        if (result != null) {
                            if (JavaUtil.getBoolean(result, "success", false)) {
                                observer.notifySuccess(result);
                            } else {
                                observer.notifyFailure(JavaUtil.getString(result, "errormessage"));
                            }
                        } else {
                            observer.notifyFailure("Unexpected null response from flap");
                        }
                    } else {
                        observer.notifyFailure("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (NetworkManager.BaseException e) {
                if (observer != null) {
                    observer.notifyFailure(e.getMessage());
                }
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                if (observer != null) {
                    observer.notifyFailure("unexpected exception: " + e);
                }
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Signs in with the account's own username and password, through AccountRequest's status
     * handling.
     */
    private class LoginRequest extends AccountRequest {
        String username;
        String password;
        boolean forgetCurrentAccount;

        public LoginRequest(User user) {
            super(user);
        }

        public LoginRequest login(String username, String password, boolean forgetCurrentAccount, AccountRequestObserver observer) {
            this.observer = observer;
            this.username = username;
            this.password = password;
            this.forgetCurrentAccount = forgetCurrentAccount;
            submit();
            return this;
        }

        @Override
        protected final String buildRequestUrl() {
            // forgetCurrentAccount=true is sent only when the flag is set; false sends no
            // parameter at all.
            return buildUrl("/v1/flipboard/login", user, "username", username, "password", password, forgetCurrentAccount,
                    "forgetCurrentAccount", true);
        }
    }

    /**
     * Updates profile fields set directly on the object before submit. A null field is left out,
     * so only the given fields are sent. observer must also be set.
     */
    public class UpdateAccountRequest extends AccountRequest {
        public String realName;
        public String image;
        public String description;
        public String username;

        public UpdateAccountRequest(User user) {
            super(user);
        }

        @Override
        protected final String buildRequestUrl() {
            return buildUrl("/v1/flipboard/updateAccountProfile", user, "realName", realName, "image", image, "description", description,
                    "username", username);
        }
    }

    /**
     * Exchanges an OAuth authorization code for an access token at an external endpoint. The URL
     * is not built with buildUrl, so neither the base URL nor any common parameter applies.
     */
    private class WeChatAccessTokenRequest extends FlapRequest {
        TypedResultObserver<WeChatAccessTokenResponse> observer;
        private String appId;
        private String appSecret;
        private String code;

        WeChatAccessTokenRequest(User user) {
            super(user);
        }

        public final WeChatAccessTokenRequest start(String appId, String appSecret, String code,
                TypedResultObserver<WeChatAccessTokenResponse> observer) {
            this.appId = appId;
            this.appSecret = appSecret;
            this.observer = observer;
            this.code = code;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            // appId, appSecret and code are inserted as they are, with no URL encoding, and the
            // URL is not logged.
            String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                    appId, appSecret, code);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                WeChatAccessTokenResponse result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response),
                        WeChatAccessTokenResponse.class);
                if (result != null) {
                    observer.notifySuccess(result);
                }
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Signs in, or creates an account, using a service's access token on the path given to login.
     * The reply is parsed as UserInfo.
     */
    private class LoginOrCreateRequestWithServiceWithTokenRequest extends FlapRequest {
        TypedResultObserver<UserInfo> observer;
        private String service;
        private String token;
        private String path;
        private String apiServerUrl;

        LoginOrCreateRequestWithServiceWithTokenRequest(User user) {
            super(user);
        }

        public LoginOrCreateRequestWithServiceWithTokenRequest login(String service, String token, String apiServerUrl, String path,
                TypedResultObserver<UserInfo> observer) {
            log.debug("Attempt login with service \"%s\"", service);
            this.service = service;
            this.token = token;
            this.observer = observer;
            this.apiServerUrl = apiServerUrl;
            this.path = path;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            // api_server_url is left out when null, which is what loginWithToken passes.
            String flapUrl = buildUrl(path, user, "service", service, "access_token", token, "api_server_url", apiServerUrl);
            // Only the path is logged, the query holds the access token
            int queryStart = flapUrl.indexOf('?');
            log.debug("Flap LoginOrCreateRequestWithServiceWithTokenRequest: %s", queryStart >= 0 ? flapUrl.substring(0, queryStart) : flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    // The failure message is just the numeric status code as text, e.g. 401.
                    observer.notifyFailure(Integer.toString(response.code()));
                    return;
                }
                UserInfo info = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), UserInfo.class);
                if (info != null) {
                    // Server experiments in the reply are saved before the observer is told of
                    // success.
                    Experiments.saveServerExperiments(info.experiments);
                    if (info.states != null && info.states.size() > 0) {
                        info.states.get(0);
                    }
                    observer.notifySuccess(info);
                }
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Base of the sign-in and profile requests. Subclasses supply only the URL; this class sends
     * it and maps the status and reply onto AccountRequestObserver.
     */
    public abstract class AccountRequest extends FlapRequest {
        public AccountRequestObserver observer;

        AccountRequest(User user) {
            super(user);
        }

        @Override
        protected final void doRequest() {
            // observer must be set before submit. The assert only documents this, because Java
            // assertions are off unless they are enabled.
            assert observer != null;
            String url = buildRequestUrl();
            // Only the path is logged, the query may hold a password
            int queryStart = url.indexOf('?');
            log.debug("flap: %s", queryStart >= 0 ? url.substring(0, queryStart) : url);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                // 200 is parsed; 418 calls onDownForMaintenance; 403 calls onRejected; any other
                // status calls notifyFailure. Each of these ends in onError.
                switch (response.code()) {
                    case 200: {
                        UserInfo info = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), UserInfo.class);
                        if (info == null) {
                            observer.notifyFailure("Unexpected null response from flap");
                            break;
                        }
                        if (!info.success) {
                            // A parsed failure keeps the server's own error code, unlike the fixed
                            // 1100 of the other paths. A null message becomes an empty string.
                            observer.onError(info.errorcode, info.errormessage != null ? info.errormessage : "");
                            break;
                        }
                        Experiments.saveServerExperiments(info.experiments);
                        // When the reply wraps the account in userInfo, that object is the result;
                        // otherwise the whole reply is delivered.
                        observer.notifySuccess(info.userInfo != null ? info.userInfo : info);
                        break;
                    }
                    // 418 and 403 return early; the finally block still clears the observer.
                    case 418:
                        observer.onDownForMaintenance();
                        return;
                    case 403:
                        observer.onRejected();
                        return;
                    default:
                        observer.notifyFailure("Unexpected response from flap: " + response.message());
                        return;
                }
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }

        protected abstract String buildRequestUrl();
    }

    /**
     * Lists the user's share lists for a service. Only the first page is fetched, because start
     * clears pageKey.
     */
    public class ShareListRequest extends FlapRequest {
        ConfigService service;
        SectionListObserver observer;
        String pageKey;

        ShareListRequest(User user) {
            super(user);
        }

        public final ShareListRequest start(ConfigService service, SectionListObserver observer) {
            this.service = service;
            this.pageKey = null;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            String flapUrl = buildUrl("/v1/social/getMyShareLists", user, "service", service.id, "pageKey", pageKey);
            log.debug("flap.shareLists: url=%s", flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                final SectionListResult result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), SectionListResult.class);
                observer.notifySuccess(result);
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("Unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Fetches a section list using a caller-given path, with a slash put in front of it, and an
     * optional pageKey for further pages.
     */
    private class SectionListRequest extends FlapRequest {
        String path;
        SectionListObserver observer;
        String pageKey;

        SectionListRequest(User user) {
            super(user);
        }

        public final SectionListRequest start(String path, String pageKey, SectionListObserver observer) {
            this.path = path;
            this.pageKey = pageKey;
            this.observer = observer;
            submit();
            return this;
        }

        @Override
        protected final void doRequest() {
            // A null pageKey is dropped, which asks for the first page.
            String flapUrl = buildUrl("/" + path, user, "pageKey", pageKey);
            log.debug("flap.lists: url=%s", flapUrl);
            try {
                Response response = NetworkManager.instance.client.newCall(NetworkManager.instance.createRequestBuilder().url(flapUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    observer.notifyFailure("Unexpected response from flap: " + response.message());
                    return;
                }
                final SectionListResult result = JsonSerializationWrapper.fromJson(NetworkManager.instance.decodeResponse(response), SectionListResult.class);
                observer.notifySuccess(result);
            } catch (NetworkManager.BaseException e) {
                observer.notifyFailure(e.getMessage());
            } catch (IOException e) {
                Flap.log.error("%-E", e);
                observer.notifyFailure("Unexpected exception: " + e);
            } finally {
                observer = null;
            }
        }
    }

    /**
     * Fetches items for one or more sections in a single streamed call. Order of use: construct
     * (this registers the request), addSection for each section, set optional fields, then submit.
     * doRequest routes each item to its section's observers, and finish always runs last to
     * release the sections and unregister the request.
     */
    public class UpdateRequest extends FlapRequest {
        // Set to -1 (the default) to use the configured item count.
        public int requestedCount = -1;

        /**
         * When set, it is called with null on a 418 answer instead of showing the pending toast.
         */
        public Callback<Object> callback;

        /**
         * Set by cancel. It is checked before the body is read and before each item, so after a
         * cancel no further items are delivered and IO errors go unreported.
         */
        boolean cancelled;

        /**
         * Sections whose remote ids are sent as coverSections, comma-joined and URL-encoded.
         */
        public List<Section> coverSections;

        /**
         * True once a section with a page key has been added; at most one such section is allowed
         * per request.
         */
        boolean hasLoadMore;
        long startTimeMs;
        /**
         * Filled by addSection before submit and only read afterwards.
         */
        final List<SectionInfo> sectionInfos;
        final boolean autoRefresh;
        /**
         * Set once the response body starts streaming. nextItem reads from it, and the finally
         * block in doRequest closes it.
         */
        private JsonIterator<FeedItem> itemIterator;

        UpdateRequest(User user, boolean autoRefresh) {
            super(user);
            this.autoRefresh = autoRefresh;

            this.sectionInfos = new ArrayList<>();
            synchronized (updateRequests) {
                updateRequests.add(this);
            }
        }

        /**
         * Returns false and adds nothing when the request is a load-more for a section that has no
         * more items, when the section's service is not signed in, or when the section is already
         * in progress.
         */
        public final boolean addSection(Section section, String pageKey, Bundle bundle) {
            boolean success = false;

            // A non-null pageKey means a load-more; for a section that already has no more items,
            // no fetch is made.
            if (section.hasNoMoreItems() && pageKey != null) {
                log.info("EOS on %s: not fetching more", section.getDisplayTitle());
                section.finished = false;
            } else {
                String service = section.sectionData.remoteid;
                // Sections backed by a service are updated only while the shared manager's current
                // user is signed in to that service; other sections always pass this check.
                if (!FlipboardManager.sharedInstance.hasService(service) || FlipboardManager.sharedInstance.currentUser.isLoggedIn(service)) {
                    section.finished = false;
                    // The section is skipped when setInProgress(true) reports it as already in
                    // progress, so the same section is not added twice.
                    if (section.setInProgress(true)) {
                        if (pageKey != null) {
                            // Only one section per request may ask for more items.
                            if (hasLoadMore) {
                                throw new UnsupportedOperationException("only one 'more' request at a time is supported");
                            }
                            hasLoadMore = true;
                        }
                        // The section's own UpdateObserver becomes the only observer; the trailing
                        // null fills SectionInfo's second slot.
                        sectionInfos.add(new SectionInfo(section, pageKey, bundle,
                                section.new UpdateObserver(), null));
                        // Both timestamps are taken when the section is queued, not when data
                        // arrives: lastLoadTime on the elapsed-realtime clock, lastUpdated on
                        // wall-clock time.
                        section.lastLoadTime = SystemClock.elapsedRealtime();
                        long now = System.currentTimeMillis();
                        section.sectionData.lastUpdated = now;
                        success = true;
                    } else {
                        log.info("Section %s is already in progress", section);
                    }
                }
            }
            return success;
        }

        /**
         * Only sets the flag. Unregistering is left to cancelUpdateRequests or finish.
         */
        public synchronized final void cancel() {
            cancelled = true;
        }

        @Override
        public final void submit() {
            // The start time is taken here, so section timings include the time spent waiting in
            // the executor queue (the plus_client_start_delay events).
            startTimeMs = System.currentTimeMillis();
            if (sectionInfos.size() > 0) {
                super.submit();
            } else {
                log.error("No sections to update!");
                // With no sections, finish runs at once on the caller's thread, which unregisters
                // the request without any network call.
                finish();
            }
        }

        /**
         * Runs at the end of every path. It unregisters the request unless it was cancelled,
         * clears each section's remote id override and in-progress flag, logs timings, and removes
         * the user's duplicate sections.
         */
        private void finish() {
            if (!cancelled) {
                synchronized (updateRequests) {
                    updateRequests.remove(this);
                }
            }
            for (SectionInfo sectionInfo : sectionInfos) {
                sectionInfo.section.remoteidOverride = null;
                sectionInfo.section.setInProgress(false);
            }
            if (log.enabled) {
                long maxUpdateTimeMs = 0;
                int count = 0;
                Section slowSection = null;
                long totalMs = 0;
                // Only sections with a recorded end time fill this array, so its first count
                // entries are the valid ones.
                final long[] times = new long[sectionInfos.size()];
                for (SectionInfo sectionInfo : sectionInfos) {
                    if (sectionInfo.elapsedMs > 0) {
                        times[count] = sectionInfo.elapsedMs;
                        totalMs += times[count];
                        count++;
                        if (sectionInfo.elapsedMs > maxUpdateTimeMs) {
                            maxUpdateTimeMs = sectionInfo.elapsedMs;
                            slowSection = sectionInfo.section;
                        }
                    }
                }

                // Sorts only the filled part, so times[count/2] is the upper median. For example,
                // 80, 120 and 300 ms give count 3, average 166, median 120 and max 300.
                Arrays.sort(times, 0, count);
                if (count > 0) {
                    log.debug("%d sections, average time=%,d, median=%,d max time=%,d (%s)",
                            count, totalMs / count, times[count / 2], maxUpdateTimeMs,
                            slowSection.sectionData.remoteid);
                }
            }

            // Remove duplicate sections from the user
            User slowUser = user;
            // The first section with a given remote id is kept, and every later one with the same
            // id is removed from the user.
            Set<String> remoteids = new HashSet<>();
            for (Section section : slowUser.sections) {
                if (!remoteids.add(section.sectionData.remoteid)) {
                    slowUser.removeSection(section, true, true, null);
                }
            }
        }

        /**
         * Builds one updateFeed POST for all the queued sections, streams the reply item by item,
         * and routes each item by its sectionID. Afterwards it checks the user-state revision
         * against the local state.
         */
        @Override
        protected final void doRequest() {
            String feedItemId;
            String pageKey = null;
            Bundle bundle = null;

            // Keyed by the effective remote id, which may be an override, so that streamed items
            // find their section through sectionID.
            final Map<String, SectionInfo> sectionInfoById = new ArrayMap<>(sectionInfos.size());
            // Keys of the known items sent in the body. Being a set, it merges duplicates across
            // sections and does not keep their order.
            final HashSet<String> itemIds = new HashSet<>();
            final Map<String, FeedItem> currentItems = new ArrayMap<>();
            ConfigSetting configSetting = FlipboardManager.sharedInstance.getConfigSettings();
            int itemCount;
            // An explicit requestedCount wins, including 0, which then becomes 10. A single
            // load-more section uses the load-more setting; everything else uses the initial
            // setting. A resulting 0 falls back to 10.
            if (requestedCount >= 0) {
                itemCount = requestedCount;
            } else if (sectionInfos.size() == 1 && sectionInfos.get(0).pageKey != null) {
                itemCount = configSetting.FeedFetchLoadMoreItemCount;
            } else {
                itemCount = configSetting.FeedFetchInitialItemCount;
            }
            if (itemCount == 0) {
                itemCount = 10;
            }
            for (SectionInfo sectionInfo : sectionInfos) {
                // Makes sure each section's items are in memory before their keys are collected.
                sectionInfo.section.ensureItemsLoaded();
                String id = sectionInfo.section.getEffectiveRemoteid();
                sectionInfoById.put(id, sectionInfo);
                // pageKey and bundle are taken from the last section in the list.
                pageKey = sectionInfo.pageKey;
                bundle = sectionInfo.bundle;
                List<FeedItem> items = sectionInfo.section.items;
                // For fresh loads only, up to itemCount known items per section are sent. Those
                // items are also kept in currentItems, so abbreviated entries in the reply can be
                // swapped for them below.
                if (pageKey == null && items != null) {
                    int remaining = itemCount;
                    for (FeedItem item : items) {
                        // The key is the id followed by the unsigned hash code; & 0xFFFFFFFFL
                        // widens the int without its sign. For example, id abc with hashCode -1
                        // gives abc4294967295.
                        feedItemId = item.id + (item.hashCode & 0xFFFFFFFFL);
                        // Keys are URL-encoded here, because they are joined into the form body as
                        // they are.
                        itemIds.add(HttpUtil.urlEncode(feedItemId));
                        currentItems.put(item.id, item);

                        remaining--;
                        if (remaining <= 0) {
                            break;
                        }
                    }
                }

            }

            // The sections parameter is the comma-joined list of effective remote ids, matching
            // the keys of sectionInfoById.
            String sectionsList = Format.joinWith(",", sectionInfos, new Format.Selector() {
                @Override
                public final String select(Object o) {
                    return ((SectionInfo) o).section.getEffectiveRemoteid();
                }
            });
            // limit is itemCount, and a null pageKey is dropped by appendParams.
            String url = buildUrl("/v1/users/updateFeed", user,
                    "sections", sectionsList,
                    "limit", itemCount,
                    "wasAutoRefresh", !this.autoRefresh,
                    "pageKey", pageKey);

            // Bundle entries are read with getString, so only string values are sent; nulls are
            // logged and skipped.
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    final String value = bundle.getString(key);
                    if (value != null) {
                        url += Format.format("&%s=%s", HttpUtil.urlEncode(key), HttpUtil.urlEncode(value));
                    } else {
                        Log.mainLog.warn("Value is null for flap parameter: %s", key);
                    }
                }
            }

            // Cover section remote ids are comma-joined and then encoded as a single value.
            if (coverSections != null) {
                url += "&coverSections=" + HttpUtil.urlEncode(Format.joinWith(",", coverSections, new Format.Selector() {
                    @Override
                    public final String select(Object o) {
                        return ((Section) o).sectionData.remoteid;
                    }
                }));
            }

            // Two preference switches add fixed flags to the URL when they are on.
            if (FlipboardManager.sharedInstance.settingsPrefs.getBoolean("use_legacy_cover_stories", false)) {
                url += "&forceOldCoverStories=true";
            }

            if (FlipboardManager.sharedInstance.settingsPrefs.getBoolean("get_all_franchises", false)) {
                url += "&allFranchises=true";
            }

            Section section = sectionInfos.get(0).section;
            // A single-section request whose section has a parentRemoteid asks for that item as
            // pinnedItemId.
            if (sectionInfos.size() == 1 && section.parentRemoteid != null) {
                url += "&pinnedItemId=" + HttpUtil.urlEncode(section.parentRemoteid);
                // Clear so that it doesn't get requested again.
                section.parentRemoteid = null;
            }

            log.debug("flap.updateFeed: url=%s", url);
            int revision = 0;
            boolean newUserId = false;
            long timeStart = System.currentTimeMillis();
            try {
                // The body is item=<key>&item=<key>…, e.g. item=a1&item=b2, deflated and marked
                // with Content-Encoding deflate.
                Request.Builder builder = NetworkManager.instance.createRequestBuilder().url(url)
                        .method("POST", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), HttpUtil.deflate(("item=" + Format.join("&item=", itemIds)).getBytes()))).header("Content-Encoding", "deflate");
                // The app's user agent goes in a custom header. An altered default agent or a
                // missing one is only reported as a usage event.
                final Pair<String, Boolean> pair = AndroidUtil.getDefaultUserAgent(Flap.this.context);
                if (pair.second) {
                    FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "defaultUserAgent_contained_invalid_characters");
                }
                String userAgent = pair.first;
                if (userAgent != null) {
                    builder.header("X-Flipboard-User-Agent", FLWebView.buildUserAgent(userAgent));
                } else {
                    FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "defaultUserAgent_null");
                }
                Response response = NetworkManager.instance.client.newCall(builder.build()).execute();
                // Time until the response headers arrived. It is reported as the time-to-first
                // timing for cover stories.
                long timeToFirstFlap = System.currentTimeMillis() - timeStart;
                // 200 goes on to parsing; 418 reports maintenance to the waiting sections; any
                // other status fails those sections and returns.
                switch (response.code()) {
                    case 200:
                        break;
                    case 418:
                        // The server is down for maintenance.
                        if (callback != null) {
                            // A caller-supplied callback replaces the toast; the toast is shown
                            // only for automatic refreshes.
                            callback.call(null);
                        } else if (autoRefresh) {
                            FlipboardManager.sharedInstance.showPendingToast();
                        }

                        // Every section still waiting receives ServiceDownForMaintenanceException
                        // through notifyError.
                        notifyError(new ServiceDownForMaintenanceException());
                        break;
                    default:
                        // Fails every unfinished section and returns; finish still runs from the
                        // outer finally.
                        notifyError(new IOException("Unexpected response from flap: " + response.message()));
                        return;
                }

                // A request cancelled while it waited for the answer stops before reading the
                // body.
                if (cancelled) {
                    return;
                }

                // The reply is parsed one FeedItem at a time, so observers receive items as they
                // are read.
                itemIterator = JsonSerializationWrapper.createIterator(NetworkManager.instance.decodeResponse(response), FeedItem.class);
                try {
                    while (!cancelled) {
                        final FeedItem feedItem = nextItem();
                        if (feedItem == null) {
                            break;
                        }
                        // prepareItem runs before any other check, so every delivered item already
                        // has its text computed and excerptText cleared.
                        prepareItem(feedItem);

                        // The userMetadata item carries account data, not feed content. With a
                        // valid uid it supplies the state revision and syncs services; without one
                        // it gives the user a new uid. Experiments are saved in both cases, and
                        // observers never see the item.
                        if (feedItem.isType("userMetadata")) {
                            if (user.hasValidUid()) {
                                if (feedItem.user.stateRevisions != null && feedItem.user.stateRevisions.user != null) {
                                    // The revision arrives as a string and is parsed to an int for
                                    // the check after the loop.
                                    revision = Integer.parseInt(feedItem.user.stateRevisions.user);
                                }
                                user.syncAccounts(feedItem.user.myServices, feedItem.user.myReadLaterServices);
                            } else if (feedItem.user.userid > 0) {
                                log.info("got a new user id: %s", feedItem.user.userid);
                                user.setUid(String.valueOf(feedItem.user.userid));
                                newUserId = true;
                            }
                            Experiments.saveServerExperiments(feedItem.user.experiments);
                            continue;
                        }

                        // Null sub items are removed in place. A group or album left empty is
                        // dropped, but one with a null items list passes through.
                        if (feedItem.isAlbum() || feedItem.isGroup()) {
                            if (feedItem.items != null) {
                                for (Iterator<FeedItem> it = feedItem.items.iterator(); it.hasNext();) {
                                    FeedItem subItem = it.next();
                                    if (subItem == null) {
                                        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "FeedItem_subitem_null");
                                        it.remove();
                                    }
                                }
                                if (feedItem.items.size() == 0) {
                                    FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "FeedItem_subitem_all_null");
                                    continue;
                                }
                            }
                        }
                        // An item with neither type nor id is skipped. An item with only an id is
                        // an abbreviated reference, handled further below.
                        if (feedItem.type == null && feedItem.id == null) {
                            continue;
                        }
                        // Items are routed by sectionID against the effective remote ids; an
                        // unknown id is logged and the item is skipped.
                        final SectionInfo sectionInfo = sectionInfoById.get(feedItem.sectionID);
                        if (sectionInfo == null) {
                            Log.mainLog.warn("Missing section for id: %s: %s", feedItem.sectionID, feedItem);
                            continue;
                        }
                        final List<UpdateObserver> observers = sectionInfo.observers;
                        // A type containing meta marks a control item: a user reset, an invite, an
                        // end of section, or section metadata.
                        if (feedItem.type != null && feedItem.type.contains("meta")) {
                            // A resetUser action ends the request: finish first releases its
                            // sections, then the manager resets the user, and the rest of the
                            // stream is never read.
                            if (feedItem.action != null && feedItem.action.equals("resetUser")) {
                                // Abandon this update request immediately.
                                finish();
                                Log.mainLog.info("flap receives reset user: %s", feedItem);
                                flipboardManager.resetUser();
                                return;
                            }

                            // Pass a contributor invite on to the section.
                            if (feedItem.invite != null && feedItem.invite.inviteToken != null && feedItem.invite.magazineTarget != null) {
                                // The invite is logged as a usage event with the section and
                                // magazine ids, then handed to the section's observers as
                                // ACCEPT_INVITE.
                                UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                                        .set(UsageEvent.CommonEventData.section_id, sectionInfo.section.sectionData.remoteid)
                                        .set(UsageEvent.CommonEventData.magazine_id, feedItem.invite.magazineTarget)
                                        .submit();
                                sectionInfo.section.notifyObservers(Section.Message.ACCEPT_INVITE, feedItem.invite);
                            }

                            // The end marker of a section: observers are told, the section's time
                            // is recorded, and timing events are sent.
                            if (feedItem.EOS) {
                                // A plain refresh that reaches the end clears refreshRequested; a
                                // load-more leaves the flag unchanged.
                                if (!hasLoadMore) {
                                    sectionInfo.section.refreshRequested = false;
                                }

                                for (UpdateObserver observer : observers) {
                                    observer.onEndOfSection(feedItem);
                                }
                                // A non-zero elapsedMs marks the section as finished, so a later
                                // notifyError leaves it alone.
                                sectionInfo.elapsedMs = System.currentTimeMillis() - startTimeMs;

                                long timeSinceInitiationMs = System.currentTimeMillis() - startTimeMs;
                                long timeSinceResponseMs = System.currentTimeMillis() - timeStart;
                                // The time field of the end marker carries the server's own time,
                                // which is reported as the server timing.
                                long flapTimeFromReceivingRequestToSendingLastResponseMs = feedItem.time;
                                String feedJobTrackId = NetworkManager.getJobId(response);

                                // The service and author used in every timing event come from the
                                // request's first section.
                                String service = section.sectionData.remoteid;
                                String authorId = section.meta.partnerId;


                                // Fresh loads report cover-stories timings or, for a single
                                // section that started empty, on-demand timings; several ordinary
                                // sections report nothing. A load-more always reports load_more
                                // timings.
                                if (!hasLoadMore) {
                                    // Track differently if this is cover stories vs. on-demand section load
                                    if (feedItem.sectionID != null && feedItem.sectionID.equals("auth/flipboard/coverstories")) {
                                        FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "cover_stories_load", feedJobTrackId, service, authorId, null, null, timeSinceResponseMs);

                                        FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "cover_stories_load_time_to_first", feedJobTrackId, service, authorId, null, null, timeToFirstFlap);

                                        FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "cover_stories_load_plus_client_start_delay", feedJobTrackId, service, authorId, null, null, timeSinceInitiationMs);

                                        FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "cover_stories_load_server", feedJobTrackId, service, authorId, null, null, flapTimeFromReceivingRequestToSendingLastResponseMs);

                                    } else if (sectionInfos.size() == 1 && !sectionInfos.get(0).sectionHadItems) {
                                        FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "section_load_on_demand", feedJobTrackId, service, authorId, null, null, timeSinceResponseMs);
                                        FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "section_load_on_demand_plus_client_start_delay", feedJobTrackId, service, authorId, null, null, timeSinceInitiationMs);
                                        FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "section_load_on_demand_server_time", feedJobTrackId, service, authorId, null, null, flapTimeFromReceivingRequestToSendingLastResponseMs);
                                    }

                                } else {
                                    FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "section_load_load_more", feedJobTrackId, service, authorId, null, null, timeSinceResponseMs);
                                    FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "section_load_load_more_plus_client_start_delay", feedJobTrackId, service, authorId, null, null, timeSinceInitiationMs);
                                    FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "section_load_load_more_server_time", feedJobTrackId, service, authorId, null, null, flapTimeFromReceivingRequestToSendingLastResponseMs);
                                }

                            } else {
                                // Any other meta item carries section metadata, which is merged
                                // into the stored section and then passed to the observers.
                                final TocSection existing = sectionInfo.section.sectionData;
                                if (existing != null && feedItem.section != null) {
                                    // The merge runs inside runStateChange, and apply returns
                                    // whether a tracked field changed. isBlockingAuthor and the
                                    // contributor flag are copied without counting as a change.
                                    user.runStateChange(new User.StateChanger() {
                                        @Override
                                        public final boolean apply() {
                                            boolean changed = false;
                                            changed |= existing.showLogotypeImage != feedItem.section.showLogotypeImage;
                                            existing.showLogotypeImage = feedItem.section.showLogotypeImage;
                                            existing.isBlockingAuthor = feedItem.section.isBlockingAuthor;
                                            changed |= existing.enumerated != feedItem.section.enumerated;
                                            existing.enumerated = feedItem.section.enumerated;
                                            if (feedItem.section.title != null) {
                                                changed |= !feedItem.section.title.equals(existing.title);
                                                existing.title = feedItem.section.title;
                                            }
                                            if (!JavaUtil.isEmpty(feedItem.section.noContentDisplayStyle)) {
                                                changed |= !feedItem.section.noContentDisplayStyle.equals(sectionInfo.section.lastPageKey);
                                            }
                                            sectionInfo.section.lastPageKey = feedItem.section.noContentDisplayStyle;
                                            if (feedItem.section.feedType != null) {
                                                changed |= !feedItem.section.feedType.equals(existing.feedType);
                                            }
                                            existing.feedType = feedItem.section.feedType;
                                            if (feedItem.section.brick != null) {
                                                changed |= !feedItem.section.brick.equals(existing.brick);
                                            }
                                            existing.brick = feedItem.section.brick;

                                            sectionInfo.section.getMeta().magazineContributorsCanInviteOthers = feedItem.section.magazineContributorsCanInviteOthers;

                                            return changed;
                                        }
                                    });
                                    // The masthead logos live on Section.Meta, where a difference
                                    // sets meta.modified instead of the state-change flag.
                                    Section.Meta meta = sectionInfo.section.getMeta();
                                    meta.modified |= !JavaUtil.safeEquals(meta.mastheadLogoLight, feedItem.section.mastheadLogoLight);
                                    meta.mastheadLogoLight = feedItem.section.mastheadLogoLight;
                                    meta.modified |= !JavaUtil.safeEquals(meta.mastheadLogoDark, feedItem.section.mastheadLogoDark);
                                    meta.mastheadLogoDark = feedItem.section.mastheadLogoDark;
                                    // The section is saved after every metadata item, whether or
                                    // not anything changed.
                                    sectionInfo.section.save();
                                }

                                for (UpdateObserver observer : observers) {
                                    // hasMore tells the observer whether this was a load-more
                                    // request, that is, whether a page key was sent.
                                    observer.onMetaItem(feedItem, pageKey != null);
                                }
                            }
                        } else {
                            // A null type marks an abbreviated item. The full local copy collected
                            // before the request is delivered instead, with abbreviated set to
                            // true; an unknown id is skipped.
                            boolean abbreviated = feedItem.type == null;
                            if (abbreviated) {
                                FeedItem fullItem = currentItems.get(feedItem.id);
                                if (fullItem == null) {
                                    Log.mainLog.warn("missing item for abbrev item: %s", feedItem);
                                    continue;
                                }
                                if (fullItem.type == null) {
                                    FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "FeedItem_type_null");
                                }

                                for (UpdateObserver observer : observers) {
                                    observer.onFeedItem(fullItem, abbreviated);
                                }
                            } else {
                                // Cache the URLs (thumbnails, and possibly other) of each item for the minimal offline state.
                                feedItem.urlsToPrepareForMinimalOffline = ItemUtil.getUrlsForMinimalOffline(feedItem, false);

                                for (UpdateObserver observer : observers) {
                                    observer.onFeedItem(feedItem, abbreviated);
                                }
                            }
                        }
                    }
                } finally {
                    // The iterator is closed even if an observer throws, which releases the
                    // response stream.
                    if (itemIterator != null) {
                        itemIterator.close();
                    }
                }

                // A server revision that differs from the local state, or arrives when there is no
                // local state, triggers syncState. A new uid with existing sections runs
                // runStateChange(null). Otherwise only a warning is logged.
                if (revision != 0) {
                    log.info("checking server revision: %d", revision);
                    User currentUser = user;
                    if (currentUser.userState == null || revision != currentUser.userState.getRevision()) {
                        User.log.warn("revision mismatch: syncing");
                        currentUser.syncState(null);
                    }
                } else if (newUserId) {
                    log.warn("syncing to server, new user id!");
                    boolean hasSections = user.sections != null && !user.sections.isEmpty();
                    if (hasSections) {
                        user.runStateChange(null);
                    }
                } else {
                    log.warn("no revision available from update");
                }
            } catch (IOException e) {
                // IO errors that happen after a cancel are ignored; otherwise every unfinished
                // section gets onFailure.
                if (!cancelled) {
                    notifyError(e);
                }
            } finally {
                // finish always runs, so sections are released even when the request fails.
                finish();
            }
        }

        // Precomputes the plain and stripped excerpt text of the item (or of its sub items) and drops the raw excerpt.
        private void prepareItem(FeedItem item) {
            // Recurses only into groups and albums that have a sub-item list. Leaves turn an empty
            // excerpt into null before the two getters run.
            if (item.items != null && (item.isGroup() || item.isAlbum())) {
                for (FeedItem subItem : item.items) {
                    prepareItem(subItem);
                }
            } else {
                if (item.excerptText != null && item.excerptText.length() == 0) {
                    Log.mainLog.error("No text, but excerptText is not null");
                    item.excerptText = null;
                }
                item.getPlainText();
                item.getStrippedExcerptText();
                item.excerptText = null;
            }
        }

        /**
         * Skips null entries from the iterator. It returns null only when the stream is exhausted,
         * which ends the read loop.
         */
        private FeedItem nextItem() {
            FeedItem nextItem = null;
            while (nextItem == null && itemIterator.hasNext()) {
                nextItem = itemIterator.next();
            }
            return nextItem;
        }

        /**
         * Fails only the sections that have not reached their end marker; sections that already
         * finished keep their results.
         */
        private void notifyError(Exception e) {
            for (SectionInfo sectionInfo : sectionInfos) {
                if (sectionInfo.elapsedMs == 0) {
                    // Finished sections have elapsedMs set already, so if it's still 0, we don't have a result yet.
                    for (UpdateObserver observer : sectionInfo.observers) {
                        observer.onFailure(e);
                    }
                }
            }
        }
    }

    /**
     * Observer for section list results, used by SectionListRequest and ShareListRequest.
     */
    public interface SectionListObserver extends TypedResultObserver<SectionListResult> {
    }

    /**
     * Per-section callbacks, all on the executor thread: onFeedItem or onMetaItem for each routed
     * item in stream order, onEndOfSection at the end marker, and onFailure only for a section
     * that never reached its end.
     */
    public interface UpdateObserver {
        void onFeedItem(FeedItem feedItem, boolean abbreviated);

        void onMetaItem(FeedItem feedItem, boolean hasMore);

        void onEndOfSection(FeedItem feedItem);

        void onFailure(Exception e);
    }
}
