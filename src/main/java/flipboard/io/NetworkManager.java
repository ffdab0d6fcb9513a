/*
 * Tracks connectivity and the user's mobile-data choice, and builds an OkHttp client with
 * app-specific rules. Three flags (connected, available, wifi) are changed only through
 * updateState. The broadcast receiver feeds updateState on connectivity changes, and
 * disableBackground/enableBackground feed it for pausing. updateState and setMobileData both
 * notify observers with (isOffline, wifi) only when a value actually changed. The constructor
 * publishes itself in the static instance, reads prefs and config timeouts, and installs
 * interceptors that refuse requests while paused, count active calls and track traffic. It then
 * registers the connectivity receiver.
 */
package flipboard.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.model.ConfigSetting;
import flipboard.model.RequestLogEntry;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkManager {
    public static final Log log = Log.forName("network");
    public static NetworkManager instance;
    /**
     * URLs whose debug log entry is being built; the request log interceptor adds a URL before
     * parsing and removes it after saving.
     */
    public static final Set<String> pendingUrls = new HashSet();
    private static final Random random = new Random();
    private final Context context;
    public final OkHttpClient client;
    public boolean metered;
    public String mobileData;
    /**
     * Observers receive this manager plus two booleans: whether the network is paused (isOffline)
     * and whether it is on wifi.
     */
    private final Observable.Proxy<NetworkManager, Boolean, Boolean> stateProxy = new Observable.Proxy<>(this);
    public final TelephonyManager telephonyManager;
    /**
     * Loaded from the "location_override" pref; when non-null it is sent as X-Forwarded-For on
     * built requests.
     */
    public String locationOverride = null;
    boolean connected = false;
    /**
     * False means requests are paused; it starts true and is changed by
     * disableBackground/enableBackground via updateState.
     */
    boolean available = true;
    private boolean wifi = false;
    /**
     * Read by the network interceptor: a positive count lets requests through even while the
     * network is paused.
     */
    AtomicInteger backgroundRequests = new AtomicInteger();
    /**
     * Incremented before and decremented after each call passes through the application
     * interceptor.
     */
    AtomicInteger activeRequests = new AtomicInteger();

    public static class BaseException extends IOException {
        BaseException(String str) {
            super(str);
        }
    }

    public static class NoNetworkException extends BaseException {
        public NoNetworkException() {
            super(FlipboardApplication.instance.getResources().getString(R.string.no_network_connection));
        }
    }

    /**
     * Usable means connected, and either on wifi or with mobile data not set to "disabled"; for
     * example, cellular with "ondemand" still counts as usable.
     */
    public final boolean isNetworkUsable() {
        return this.connected && (this.wifi || !"disabled".equals(this.mobileData));
    }

    public final boolean isWifiConnected() {
        return this.connected && this.wifi;
    }

    /**
     * Being in the background also counts as online, so only a foreground app with available=false
     * is treated as paused.
     */
    public final boolean isOnline() {
        return this.available || AndroidUtil.isAppInBackground(this.context);
    }

    public final <T> rx.Observable.Transformer<T, T> backgroundTransformer(String url) {
        return new NetworkManagerBackgroundTransformer(this, url);
    }

    /**
     * Distinguishes a pause from a lost connection: connected on wifi with available=false in the
     * foreground gives true, while a disconnected device gives false.
     */
    public final boolean isOffline() {
        return isNetworkUsable() && !isOnline();
    }

    /**
     * On-demand applies only off wifi, when the setting is exactly "ondemand".
     */
    public final boolean isOnDemand() {
        return isNetworkUsable() && !isWifiConnected() && "ondemand".equals(this.mobileData);
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public final boolean isMetered() {
        return this.metered;
    }

    /** The server can be reached: a usable connection. */
    public final boolean isReachable() {
        return isNetworkUsable();
    }

    /** Automatic refreshes need a usable connection that is not limited to fetching on demand. */
    public final boolean isRefreshAllowed() {
        return isNetworkUsable() && !isOnDemand();
    }

    /** Background refreshes (widgets) are blocked when automatic refreshes are not allowed. */
    public final boolean isBackgroundRefreshBlocked() {
        return !isRefreshAllowed();
    }

    /** Content may be fetched now: a usable connection that is not paused. */
    public final boolean isOnlineMode() {
        return isNetworkUsable() && isOnline();
    }

    /** Drops the responses cached by the HTTP client. */
    public final void clearCache() {
        try {
            if (client.cache() != null) {
                client.cache().evictAll();
            }
        } catch (IOException e) {
            log.warn("clearing the cache failed: %s", e);
        }
    }

    /**
     * Assumes both mobileData and str are non-null. "enabled" removes the pref so the
     * constructor's default of "enabled" applies on the next start. Nothing is written or notified
     * when the value is unchanged.
     */
    public final synchronized void setMobileData(String str) {
        if (!this.mobileData.equals(str)) {
            this.mobileData = str;
            SharedPreferences sharedPreferences = FlipboardManager.sharedInstance.settingsPrefs;
            if (str.equals("enabled")) {
                sharedPreferences.edit().remove("mobile_data").apply();
            } else {
                sharedPreferences.edit().putString("mobile_data", str).apply();
            }
            this.stateProxy.notifyObservers(isOffline(), isWifiConnected());
        }
    }

    /**
     * Keeps the current connected and wifi values and changes only the available flag.
     */
    public final void disableBackground() {
        updateState(this.connected, false, this.wifi);
    }

    public final void enableBackground() {
        updateState(this.connected, true, this.wifi);
    }

    /**
     * Synchronized with setMobileData so flag writes and notifications don't interleave.
     */
    final synchronized void updateState(boolean connected, boolean available, boolean wifi) {
        // skipRemoteSync forces available to true. With it set, disableBackground changes nothing
        // and sends no notification.
        boolean newAvailable = available || FlipboardManager.sharedInstance.skipRemoteSync;
        FlipboardManager manager = FlipboardManager.sharedInstance;
        FlipboardManager.warmUp();
        // Observers are notified only if at least one of the three flags differs from its stored
        // value.
        if (!(this.connected == connected && this.available == newAvailable && this.wifi == wifi)) {
            this.connected = connected;
            this.available = newAvailable;
            this.wifi = wifi;
            this.stateProxy.notifyObservers(isOffline(), wifi);
        }
    }

    public final void addObserver(Observer<NetworkManager, Boolean, Boolean> observer) {
        this.stateProxy.addObserver(observer);
    }

    public final void removeObserver(Observer<NetworkManager, Boolean, Boolean> observer) {
        this.stateProxy.removeObserver(observer);
    }

    public static void logWebRequest(String str) {
        // Requests under the beacon host prefix are left out of the debug log.
        if (!str.startsWith("https://beacon.newsreader.example/")) {
            log.debug("web request: %s", str);
        }
    }

    public final Request.Builder createRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        // Every builder asks for gzip or deflate, which are the two encodings decodeResponse can
        // unwrap.
        builder.header("Accept-Encoding", "gzip, deflate");
        String str = this.locationOverride;
        if (str != null) {
            builder.header("X-Forwarded-For", str);
        }
        return builder;
    }

    /**
     * Checks run in order: an unusable network throws NoNetworkException even for a valid
     * response, then a null response, then a missing body. A body with no Content-Encoding is
     * returned raw. gzip and deflate are wrapped in the matching decompressor, and any other
     * encoding, such as "br", throws IOException.
     */
    public final InputStream decodeResponse(Response response) throws IOException {
        if (!isNetworkUsable()) {
            throw new NoNetworkException();
        } else if (response == null) {
            throw new IOException("null response");
        } else if (response.body() != null) {
            log.debug("request input %s", response.request().url().toString());
            InputStream byteStream = response.body().byteStream();
            String encoding = response.header("Content-Encoding");
            if (encoding != null) {
                if (encoding.equalsIgnoreCase("gzip")) {
                    return new GZIPInputStream(byteStream);
                }
                if (encoding.equalsIgnoreCase("deflate")) {
                    return new InflaterInputStream(byteStream);
                }
                throw new IOException("unknown content encoding: ".concat(String.valueOf(encoding)));
            }
            return byteStream;
        } else {
            throw new IOException("null response entity");
        }
    }

    public NetworkManager(Context context, CookieJar cookieJar) {
        instance = this;
        this.context = context;
        SharedPreferences sharedPreferences = FlipboardManager.sharedInstance.settingsPrefs;
        this.locationOverride = sharedPreferences.getString("location_override", null);
        this.telephonyManager = (TelephonyManager) context.getSystemService("phone");
        // Defaults to "enabled", matching setMobileData, which removes the pref for that value.
        this.mobileData = sharedPreferences.getString("mobile_data", "enabled");
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ConfigSetting configSettings = FlipboardManager.sharedInstance.getConfigSettings();
        builder.cookieJar(cookieJar);
        long connectSeconds = configSettings.NetworkConnectionTimeoutSeconds;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // Each of the three timeouts gets the same checks: negative throws, more than
        // Integer.MAX_VALUE milliseconds throws, and zero passes. For example, 15 seconds becomes
        // a 15000 ms timeout.
        if (connectSeconds < 0) {
            throw new IllegalArgumentException("timeout < 0");
        } else if (timeUnit != null) {
            long millis = timeUnit.toMillis(connectSeconds);
            if (millis > 2147483647L) {
                throw new IllegalArgumentException("Timeout too large.");
            } else if (millis != 0 || connectSeconds <= 0) {
                builder.connectTimeout(millis, TimeUnit.MILLISECONDS);
                long readSeconds = configSettings.NetworkReadTimeoutSeconds;
                TimeUnit timeUnit2 = TimeUnit.SECONDS;
                if (readSeconds < 0) {
                    throw new IllegalArgumentException("timeout < 0");
                } else if (timeUnit2 != null) {
                    long millis2 = timeUnit2.toMillis(readSeconds);
                    if (millis2 > 2147483647L) {
                        throw new IllegalArgumentException("Timeout too large.");
                    } else if (millis2 != 0 || readSeconds <= 0) {
                        builder.readTimeout(millis2, TimeUnit.MILLISECONDS);
                        long writeSeconds = configSettings.NetworkWriteTimeoutSeconds;
                        TimeUnit timeUnit3 = TimeUnit.SECONDS;
                        if (writeSeconds < 0) {
                            throw new IllegalArgumentException("timeout < 0");
                        } else if (timeUnit3 != null) {
                            long millis3 = timeUnit3.toMillis(writeSeconds);
                            if (millis3 > 2147483647L) {
                                throw new IllegalArgumentException("Timeout too large.");
                            } else if (millis3 != 0 || writeSeconds <= 0) {
                                builder.writeTimeout(millis3, TimeUnit.MILLISECONDS);
                                List<Interceptor> list = builder.networkInterceptors();
                                // Inserted at index 0 of the network interceptors, so it runs
                                // ahead of any network interceptor already in the list. OkHttp
                                // calls network interceptors only when a request actually goes to
                                // the network.
                                list.add(0, new Interceptor() {
                                    @Override // okhttp3.Interceptor
                                    public final Response intercept(Interceptor.Chain chain) throws IOException {
                                        // The background count is read before the checks. With
                                        // EnforceNetworkPaused set and the app paused, a count of
                                        // zero or less makes the call fail with "Network is
                                        // paused".
                                        int count = NetworkManager.this.backgroundRequests.get();
                                        Request request = chain.request();
                                        if (!NetworkManager.this.isOnline() && FlipboardManager.sharedInstance.getConfigSettings().EnforceNetworkPaused) {
                                            NetworkManager.log.debug("Background request count is %s (%s)", Integer.valueOf(count), request.url().toString());
                                            if (!NetworkManager.this.isOnline() && count <= 0) {
                                                throw new IOException("Network is paused");
                                            }
                                        }
                                        // skipRemoteSync refuses every network call, whatever the
                                        // pause state or the background count.
                                        if (FlipboardManager.sharedInstance.skipRemoteSync) {
                                            throw new IOException("network is paused, or data use is restricted");
                                        }
                                        return chain.proceed(request);
                                    }
                                });
                                List<Interceptor> list2 = builder.interceptors();
                                // An application interceptor, so it sees each call once. It
                                // records API URLs in crashInfo and keeps activeRequests raised
                                // while the rest of the chain runs. It passes the request and
                                // response to NetworkTracker.track afterwards.
                                list2.add(new Interceptor() {
                                    @Override // okhttp3.Interceptor
                                    public final Response intercept(Interceptor.Chain chain) throws IOException {
                                        Request request = chain.request();
                                        String rawUrl = request.url().toString();
                                        if (RequestLogEntry.isFlipboardApiRequest(rawUrl)) {
                                            FlipboardManager.sharedInstance.crashInfo.trackNetworkUrl(rawUrl);
                                        }
                                        NetworkManager.this.activeRequests.incrementAndGet();
                                        Response response = chain.proceed(request);
                                        NetworkManager.this.activeRequests.decrementAndGet();
                                        NetworkTracker.track(request, response);
                                        return response;
                                    }
                                });
                                if (FlipboardManager.sharedInstance.isInternalBuild) {
                                    // Added after the tracking interceptor, so on internal builds
                                    // the logger runs inside it, nearer the network.
                                    builder.interceptors().add(new NetworkManagerRequestLogInterceptor());
                                }
                                this.client = builder.build();
                                String str2 = this.locationOverride;
                                if (str2 != null) {
                                    Log.mainLog.warn("location override: %s", str2);
                                }
                                IntentFilter intentFilter = new IntentFilter();
                                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                                // The receiver keeps the current available flag and only replaces
                                // the connected and wifi flags with those of the active network.
                                context.registerReceiver(new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        String action = intent.getAction();
                                        FlipboardManager manager = FlipboardManager.sharedInstance;
                                        FlipboardManager.warmUp();
                                        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                                            ConnectivityManager connectivityManager = null;
                                            try {
                                                connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (connectivityManager != null) {
                                                // Metered is read only on API 16 and above; on older
                                                // versions it is always false.
                                                NetworkManager.this.metered = Build.VERSION.SDK_INT >= 16 && connectivityManager.isActiveNetworkMetered();
                                                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                                // Type 1 is ConnectivityManager.TYPE_WIFI. No active
                                                // network gives not-wifi and not-connected.
                                                boolean isWifi = networkInfo != null && networkInfo.getType() == 1;
                                                boolean isConnected = networkInfo != null && networkInfo.isConnected();
                                                FlipboardManager instance = FlipboardManager.sharedInstance;
                                                FlipboardManager.warmUp();
                                                NetworkManager.this.updateState(isConnected, NetworkManager.this.available, isWifi);
                                                return;
                                            }
                                            // Without a ConnectivityManager, the device is
                                            // reported as disconnected and off wifi.
                                            NetworkManager.this.updateState(false, NetworkManager.this.available, false);
                                        }
                                    }
                                }, intentFilter);
                            } else {
                                throw new IllegalArgumentException("Timeout too small.");
                            }
                        } else {
                            throw new NullPointerException("unit == null");
                        }
                    } else {
                        throw new IllegalArgumentException("Timeout too small.");
                    }
                } else {
                    throw new NullPointerException("unit == null");
                }
            } else {
                throw new IllegalArgumentException("Timeout too small.");
            }
        } else {
            throw new NullPointerException("unit == null");
        }
    }

    /**
     * Null-safe: returns the FL-JOB-ID header, or null if the response or the header is missing.
     */
    public static String getJobId(Response response) {
        if (response != null) {
            return response.header("FL-JOB-ID");
        }
        return null;
    }

    /**
     * Builds "a-" plus 8 characters drawn from the 36-character alphabet, so every id is 10
     * characters long (for example "a-k3x9q0zb"). That gives 36^8, about 2.8 trillion, possible
     * ids.
     */
    public static synchronized String generateRequestId() {
        StringBuilder sb = new StringBuilder(10);
        sb.append("a-");
        for (int i = 0; i < 8; i++) {
            sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        }
        return sb.toString();
    }
}
