package flipboard.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.bugsnag.android.Bugsnag;

import flipboard.FlavorModule;
import flipboard.abtest.Experiments;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.section.SectionFragment;
import flipboard.io.FlipboardCookieJar;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigEdition;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ConfigSetting;
import flipboard.model.CrashInfo;
import flipboard.model.FeedItem;
import flipboard.model.FirstLaunchTopicInfo;
import flipboard.model.FirstRunSection;
import flipboard.model.UserInfo;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.usage.FlipboardUsageManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Download;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.util.TouchInfo;

import net.hockeyapp.android.CrashManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.schedulers.Schedulers;

/**
 * The app's central object, made once by the application: the settings, the device and user ids,
 * the current {@link User}, the config files (watched through {@link RemoteWatchedFile}), the
 * network, the shared timer and threads, and the requests of {@link Flap}.
 */
public class FlipboardManager extends Flap {
    public static final Log log = Log.forName("flipboard");
    public static FlipboardManager instance;
    public static FlipboardManager sharedInstance;
    public static boolean isChinaBuild;
    public static boolean skipAccountCheck;
    public static final boolean isSamsungStore = false;
    /** A device that runs the app as published, not a build preloaded by a device maker. */
    public static final boolean isStandardDevice = true;
    public static final boolean webViewPauseSupported = true;
    public static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    public enum SectionsAndAccountMessage {FLIPBOARD_ACCOUNT_CREATED, FLIPBOARD_ACCOUNT_LOGGED_IN, FLIPBOARD_ACCOUNT_UPDATED, RESET_SECTIONS, TOC_SECTIONS_CREATED}

    public enum LoginMessage {SUCCEEDED, FAILED, SWITCHAROO}

    public enum CreateAccountMessage {SUCCEEDED, FAILED, FAILED_WITH_MESSAGE}

    public enum UpdateAccountMessage {SUCCEEDED, FAILED, FAILED_WITH_MESSAGE}

    /** The home screen: tabs on phones, the table of contents on tablets. */
    public enum RootScreenStyle {TAB, TOC}

    public final Context appContext;
    public final SharedPreferences settingsPrefs;
    public final File filesDir;
    File storageDir;
    public String udid;
    public String tuuid;
    public User currentUser;
    public User user;
    public final CrashInfo crashInfo = new CrashInfo();
    public final Timer sharedTimer = new Timer("shared-timer", true);
    private int startedActivities;
    private TimerTask backgroundTask;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler backgroundHandler;
    public final Observable.Proxy<FlipboardManager, SectionsAndAccountMessage, Object> sectionsObservable = new Observable.Proxy<>(this);
    public PushServiceManager pushServiceManager;

    public ConfigSetting configSettings = new ConfigSetting();
    private boolean configLoaded;
    public boolean inMaintenance;
    String maintenanceMessage;
    public final Map<String, ConfigService> configServices = Collections.synchronizedMap(new LinkedHashMap<String, ConfigService>());
    public List<ConfigService> readLaterServiceList = new ArrayList<>();
    private Map<String, String> dynamicStrings = Collections.emptyMap();
    public List<String> trendingSearches;
    public ConfigEdition currentEdition;
    public final Map<String, RemoteWatchedFile> watchedFiles = new HashMap<>();
    private ConfigFirstLaunch firstLaunchConfig;

    public final boolean isInternalBuild = false;
    public boolean skipRemoteSync;
    public boolean hasSynced;
    public boolean hasRequestedLocale;
    public boolean hasPendingFlag;
    public String foregroundTag;
    public String openedFrom;
    public String appMode;
    public String appVersionOverride;
    public String pendingAction;
    public String countryCode;
    public String apiAccessToken;
    public String apiRefreshToken;
    /** Extra build details shown on the about screen; none in release builds. */
    public String buildInfo;
    /** An item flipped from a screen that then opened the home screen, to confirm there. */
    public FeedItem pendingSnackbarItem;
    public Section pendingSnackbarSection;
    public Set<FirstRunSection> selectedSections = new HashSet<>();
    public Set<FirstRunSection> firstRunSections = new HashSet<>();
    public Activity currentActivity;
    public TouchInfo touchInfo;
    private View activityRootView;
    public int landscapeWidth;
    public int landscapeHeight;
    public int portraitWidth;
    public int portraitHeight;
    public int horizontalInset;
    public int verticalInset;

    public Typeface regularTypeface = Typeface.DEFAULT;
    public Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public Typeface boldTypeface = Typeface.DEFAULT_BOLD;
    public Typeface boldSerifTypeface = Typeface.create(Typeface.SERIF, Typeface.BOLD);

    /**
     * Starts the app's services in order: settings and ids, the network, the HTTP caches, the
     * config files, then the user of the last start with his sections from the database.
     */
    public FlipboardManager(Context context) {
        super(context);
        instance = sharedInstance = this;
        appContext = context;
        settingsPrefs = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        filesDir = context.getFilesDir();
        // Non-fatal errors (Bugsnag, FlipboardUtil.reportError) and, once there is a user, crashes (HockeyApp) go to the API server
        Bugsnag.init(context, "00000000000000000000000000000000");
        Bugsnag.setEndpoint(serverBaseUrl + "/crash");
        countryCode = Locale.getDefault().getCountry().toLowerCase(Locale.US);
        Experiments.loadServerExperiments(settingsPrefs);

        SharedPreferences uidPrefs = getUidPrefs();
        udid = uidPrefs.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString().replace("-", "");
            uidPrefs.edit().putString("udid", udid).apply();
        }
        tuuid = uidPrefs.getString("tuuid", null);
        if (tuuid == null) {
            tuuid = UUID.randomUUID().toString();
            uidPrefs.edit().putString("tuuid", tuuid).apply();
        }

        new NetworkManager(context, new FlipboardCookieJar());
        UsageEvent.sharedUsageManager = FlipboardUsageManager.getInstance();
        // Once the network can be used, the config files are fetched if they are due.
        NetworkManager.instance.addObserver(new Observer<NetworkManager, Boolean, Boolean>() {
            @Override
            public void onNotify(NetworkManager networkManager, Boolean offline, Boolean wifi) {
                if (networkManager.isNetworkUsable()) {
                    synchronized (watchedFiles) {
                        for (RemoteWatchedFile file : watchedFiles.values()) {
                            file.refresh(false);
                        }
                    }
                }
            }
        });
        Download.initHttpClient(context);
        // The image client with its disk cache, which Glide loads through (FlipboardGlideModule)
        Load.getHttpClient();
        pushServiceManager = FlavorModule.providePushServiceManager(context);

        watchFile("config.json", new RemoteWatchedFile.Observer() {
            @Override
            public void onLoad(String file, byte[] contents, boolean updated) throws IOException {
                ConfigSetting settings = JsonSerializationWrapper.fromJson(contents, ConfigSetting.class);
                if (settings == null) {
                    throw new IOException("Bad data in " + file);
                }
                configSettings = settings;
                configLoaded = true;
                inMaintenance = false;
            }

            @Override
            public void onMaintenance(String message) {
                log.warn("config.json: maintenance: %s", message);
                inMaintenance = true;
                maintenanceMessage = message;
            }

            @Override
            public void onError(String message) {
                log.warn("fail loading config.json: %s", message);
            }
        });
        watchFile("services.json", new RemoteWatchedFile.Observer() {
            @Override
            public void onLoad(String file, byte[] contents, boolean updated) throws IOException {
                ConfigServices services = JsonSerializationWrapper.fromJson(contents, ConfigServices.class);
                if (services == null || services.services == null) {
                    throw new IOException("Bad data in " + file);
                }
                Map<String, ConfigService> map = new LinkedHashMap<>();
                for (ConfigService service : services.services) {
                    service.fromServer = true;
                    map.put(service.id, service);
                }
                List<ConfigService> readLater = new ArrayList<>();
                if (services.readLaterServices != null) {
                    for (ConfigService service : services.readLaterServices) {
                        service.fromServer = true;
                        service.isReadLaterService = true;
                        map.put(service.id, service);
                        readLater.add(service);
                    }
                }
                synchronized (configServices) {
                    configServices.clear();
                    configServices.putAll(map);
                }
                readLaterServiceList = readLater;
            }

            @Override
            public void onMaintenance(String message) {
                log.warn("services.json: maintenance: %s", message);
            }

            @Override
            public void onError(String message) {
                log.warn("fail loading services.json: %s", message);
            }
        });
        watchFile("dynamicStrings.json", new RemoteWatchedFile.Observer() {
            @Override
            public void onLoad(String file, byte[] contents, boolean updated) throws IOException {
                Map<String, String> strings = JsonSerializationWrapper.fromJson(contents, Map.class);
                if (strings == null) {
                    throw new IOException("Bad data in " + file);
                }
                dynamicStrings = strings;
            }

            @Override
            public void onMaintenance(String message) {
                log.warn("dynamicStrings.json: maintenance: %s", message);
            }

            @Override
            public void onError(String message) {
                log.warn("fail loading dynamicStrings.json: %s", message);
            }
        });
        watchFile("trendingSearches.json", new FlipboardManagerTrendingSearchesObserver(this));

        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    onFirstActivityStarted(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    backgroundTask = new FlipboardManagerLastActivityStoppedTask(FlipboardManager.this);
                    ConfigSetting settings = getConfigSettings();
                    long delay = NetworkManager.instance.isWifiConnected() ? settings.PauseNetworkAfterBackgroundedDelayWifi : settings.PauseNetworkAfterBackgroundedDelay;
                    sharedTimer.schedule(backgroundTask, delay * 1000);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        String uid = uidPrefs.getString("uid", "0");
        setCurrentUser(new User(uid));
        CrashManager.register(context, serverBaseUrl + "/crash/", "00000000000000000000000000000000", new FlCrashListener());
        if (currentUser.hasValidUid() && NetworkManager.instance.isNetworkUsable()) {
            currentUser.fetchState((Observer<User, User.Message, Object>) null);
        }
    }

    /** The app came to the foreground: the network is used again and the visit is logged, and the "I'm bored" content registered (at most daily). */
    private void onFirstActivityStarted(Activity activity) {
        if (backgroundTask != null) {
            backgroundTask.cancel();
            backgroundTask = null;
        }
        NetworkManager.instance.enableBackground();
        executeInBackground(new FlipboardManagerAppEnterEventRunnable(this, activity.getClass().getSimpleName()));
        BoredProvider.registerContent(context);
    }

    /** The app stayed in the background for the configured delay: background network use stops. */
    final void onLastActivityStopped() {
        backgroundTask = null;
        log.info("app in background: pausing network");
        NetworkManager.instance.disableBackground();
    }

    /** Makes sure the manager exists; any thread may call it before using the manager. */
    public static void warmUp() {
        if (sharedInstance == null) {
            new FlipboardManager(FlipboardApplication.instance);
        }
    }

    public final Flap getFlap() {
        return this;
    }

    public final SharedPreferences getUidPrefs() {
        return appContext.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE);
    }

    public final User getUser() {
        return currentUser;
    }

    /** Makes the user current, keeps his uid for the next start and tells the observers. */
    public final void setCurrentUser(User newUser) {
        User old = currentUser;
        currentUser = user = newUser;
        if (pushServiceManager != null) {
            pushServiceManager.onUserChanged(old, newUser);
        }
        getUidPrefs().edit().putString("uid", newUser.uid).apply();
        if (old != null && old != newUser) {
            cancelUpdateRequests(old);
            sectionsObservable.notifyObservers(SectionsAndAccountMessage.RESET_SECTIONS, newUser);
        }
    }

    public final void addObserver(Observer<FlipboardManager, SectionsAndAccountMessage, Object> observer) {
        sectionsObservable.addObserver(observer);
    }

    public final void removeObserver(Observer<FlipboardManager, SectionsAndAccountMessage, Object> observer) {
        sectionsObservable.removeObserver(observer);
    }

    // ---- config files

    /**
     * Returns the watched file for the name, made on first use, and adds the observer to it. An
     * observer added to a file that can already be read (a cached or bundled copy) hears its
     * contents at once, so what the app starts with is read before it goes on.
     */
    public final RemoteWatchedFile watchFile(String name, RemoteWatchedFile.Observer observer) {
        RemoteWatchedFile file = getWatchedFile(name);
        file.observers.add(observer);
        if (file.ready) {
            byte[] contents = file.readContents();
            if (contents == null) {
                observer.onError("failed to load file: " + file.source);
            } else {
                try {
                    observer.onLoad(file.source, contents, false);
                } catch (IOException e) {
                    file.deleteLocalCopy(e);
                }
            }
        }
        return file;
    }

    public final RemoteWatchedFile getWatchedFile(String name) {
        synchronized (watchedFiles) {
            RemoteWatchedFile file = watchedFiles.get(name);
            if (file == null) {
                file = new RemoteWatchedFile(name);
                watchedFiles.put(name, file);
            }
            return file;
        }
    }

    /** A static file of the server is named by its file name alone; other files by their URL. */
    public static boolean isFlapStaticFile(String source) {
        return source.indexOf('/') < 0;
    }

    /** Part of the cache name of static files: a new app version or variant fetches them anew. */
    public final String getStaticFileSuffix() {
        return getVersionKey() + (isChinaBuild ? "-china" : "");
    }

    public final ConfigSetting getConfigSettings() {
        return configSettings;
    }

    /** While the server is down for maintenance it takes no changes. */
    public final boolean isReadOnly() {
        return inMaintenance;
    }

    public final boolean isConfigLoaded() {
        return configLoaded;
    }

    /** The service's config, or one holding only the id when services.json does not list it. */
    public final ConfigService getConfigService(String id) {
        ConfigService service = configServices.get(id);
        if (service == null) {
            service = new ConfigService();
            service.id = id;
        }
        return service;
    }

    public final boolean hasService(String id) {
        return id != null && configServices.containsKey(id);
    }

    /** The configured services the current user has an account with, in config order. */
    public final List<ConfigService> getLoggedInServices() {
        List<ConfigService> list = new ArrayList<>();
        synchronized (configServices) {
            for (ConfigService service : configServices.values()) {
                if (!service.isReadLaterService && currentUser.getAccount(service.id) != null) {
                    list.add(service);
                }
            }
        }
        return list;
    }

    /** Drops the services the app does not offer for signing in: its own and the read-later ones. */
    public final List<ConfigService> filterIgnoredServices(List<ConfigService> services) {
        List<ConfigService> list = new ArrayList<>();
        for (ConfigService service : services) {
            if (!"flipboard".equals(service.id) && !service.isReadLaterService) {
                list.add(service);
            }
        }
        return list;
    }

    /** The accounts of the current user whose service can compose a post. */
    public final List<Account> getComposableAccounts() {
        List<Account> list = new ArrayList<>();
        for (ConfigService service : getLoggedInServices()) {
            if (service.canCompose) {
                list.add(currentUser.getAccount(service.id));
            }
        }
        return list;
    }

    /** The current user's own account, or null. */
    public final Account getAccount() {
        return currentUser.getAccount("flipboard");
    }

    /** The text for a key of dynamicStrings.json; an unknown key stands for itself. */
    public final String translateDynamicString(String key) {
        if (key == null) {
            return null;
        }
        String text = dynamicStrings.get(key);
        return text != null ? text : key;
    }

    /** Remembers the content-guide edition marked as the current one. */
    public final void setCurrentEditions(List<ConfigEdition> editions) {
        for (ConfigEdition edition : editions) {
            if (edition.currentEdition) {
                currentEdition = edition;
            }
        }
    }

    // ---- first launch

    public final boolean isFirstLaunch() {
        return settingsPrefs.getBoolean("first_launch", true);
    }

    public final void clearFirstLaunch() {
        settingsPrefs.edit().putBoolean("first_launch", false).apply();
    }

    public final void markFirstLaunch() {
        settingsPrefs.edit().putBoolean("first_launch", true).apply();
    }

    /** The first-launch sections (bundled asset), read once. */
    public final synchronized ConfigFirstLaunch getFirstLaunchConfig() {
        if (firstLaunchConfig == null) {
            firstLaunchConfig = loadAssetJson(appContext, "first_launch.json", ConfigFirstLaunch.class);
        }
        return firstLaunchConfig;
    }

    public final FirstLaunchTopicInfo getFirstLaunchTopicInfo() throws IOException {
        FirstLaunchTopicInfo info = loadAssetJson(appContext, "first_launch_topics.json", FirstLaunchTopicInfo.class);
        if (info == null) {
            throw new IOException("no first launch topics");
        }
        return info;
    }

    /** Whether topics are offered in the device's locale (config TopicLocales/TopicLanguageCodes). */
    public final boolean isTopicLocaleSupported() {
        Locale locale = Locale.getDefault();
        ConfigSetting settings = getConfigSettings();
        if (settings.TopicLocales != null && settings.TopicLocales.contains(locale.toString())) {
            return true;
        }
        return settings.TopicLanguageCodes != null && settings.TopicLanguageCodes.contains(locale.getLanguage());
    }

    /** Reads a JSON asset of the APK; null when it is missing or unreadable. */
    public static <T> T loadAssetJson(Context context, String name, Class<T> type) {
        try {
            InputStream in = context.getAssets().open(name);
            try {
                return JsonSerializationWrapper.fromJson(in, type);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            log.warn("no asset %s: %s", name, e);
            return null;
        }
    }

    public static RootScreenStyle getRootScreenStyle() {
        return FlipboardApplication.instance.isPhoneMode() ? RootScreenStyle.TAB : RootScreenStyle.TOC;
    }

    /** The China build offers magazines only, with no social services. */
    public static boolean isMagazineOnly() {
        return isChinaBuild;
    }

    public static String appendChinaLocale(String url) {
        return isChinaBuild && url != null ? url + (url.contains("?") ? "&" : "?") + "locale=zh_CN" : url;
    }

    public static Typeface typefaceForName(String name) {
        FlipboardManager manager = sharedInstance;
        if ("medium".equals(name)) {
            return manager.mediumTypeface;
        } else if ("bold".equals(name)) {
            return manager.boldTypeface;
        } else if ("boldSerif".equals(name)) {
            return manager.boldSerifTypeface;
        }
        return manager.regularTypeface;
    }

    // ---- accounts

    /** Signs in with a user name or email and a password; the observer hears a LoginMessage. */
    public final void loginWithPassword(String username, String password, Observer observer) {
        login(currentUser, username, password, false, new FlipboardManagerLoginObserver(this, observer));
    }

    /** Takes the user a sign-in service page or token login returned. */
    public final void loginWithUserInfo(UserInfo userInfo, Observer observer) {
        new FlipboardManagerLoginObserver(this, observer).notifySuccess(userInfo);
    }

    /**
     * Gives the current (anonymous) uid an account of its own; the observer hears a
     * CreateAccountMessage. token is the Smart Lock id token of the sign-up hint, if any.
     */
    public final void createAccount(String password, String email, String realName, String image, String token, String from, final Observer observer) {
        FlapClient.getNetwork().connect(email, realName, password, image, from, token).subscribeOn(Schedulers.io())
                .subscribe(new SubscriberAdapter<UserInfo>() {
                    @Override
                    public void onNext(UserInfo info) {
                        if (info == null || !info.success) {
                            observer.onNotify(FlipboardManager.this, CreateAccountMessage.FAILED_WITH_MESSAGE, info != null ? info.errormessage : null);
                            return;
                        }
                        Experiments.saveServerExperiments(info.experiments);
                        UserInfo userInfo = info.userInfo != null ? info.userInfo : info;
                        User me = currentUser;
                        me.setUid(String.valueOf(userInfo.userid));
                        me.syncAccounts(userInfo.myServices, userInfo.myReadLaterServices);
                        me.setMagazines(userInfo.magazines);
                        setCurrentUser(me);
                        me.saveState();
                        observer.onNotify(FlipboardManager.this, CreateAccountMessage.SUCCEEDED, null);
                        sectionsObservable.notifyObservers(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED, me);
                    }

                    @Override
                    public void onError(Throwable e) {
                        observer.onNotify(FlipboardManager.this, CreateAccountMessage.FAILED, e.getMessage());
                    }
                });
    }

    /** Tells the account observers that the user's account changed. */
    public final void notifyAccountUpdated() {
        sectionsObservable.notifyObservers(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, currentUser);
    }

    /** Invites a contributor (by CMS id) with the given byline; the server's answer goes to observer. */
    public final void sendInvite(User user, final String byLineText, final String contributorCmsId, final TypedResultObserver<Map<String, Object>> observer) {
        new FlapRequest(user) {
            @Override
            protected void doRequest() {
                requestMap(observer, buildUrl("/v1/curator/sendInvite", user, "byline", byLineText, "contributorid", contributorCmsId));
            }
        }.submit();
    }

    /** Signs out of a linked service; "flipboard" signs out of the app and starts it anew. */
    public final void logoutService(final String service) {
        logout(currentUser, service, new TypedResultObserver<Map<String, Object>>() {
            @Override
            public void notifySuccess(Map<String, Object> result) {
                Account account = currentUser.getAccount(service);
                if (account != null) {
                    currentUser.accounts.remove(service);
                    DatabaseHandler.delete(account);
                    currentUser.removePrivateSections(service);
                    currentUser.notifyObservers(User.Message.ACCOUNT_REMOVED, account);
                }
            }

            @Override
            public void notifyFailure(String errorMessage) {
                log.warn("removeService %s failed: %s", service, errorMessage);
            }
        });
    }

    /** Starts over with a new anonymous user, as a first launch does. */
    public final void resetToLoggedOutUser() {
        User old = currentUser;
        DatabaseHandler.deleteAll("sections", old.uid);
        DatabaseHandler.deleteAll("accounts", old.uid);
        DatabaseHandler.deleteAll("magazines", old.uid);
        setCurrentUser(new User("0"));
    }

    /** The server asked to forget the user: the app starts over as on a first launch. */
    public final void resetUser() {
        runOnMainThread(new FlipboardManagerRelaunchRunnable(this));
    }

    /** Signs out: the user is forgotten and the app starts again from the launcher. */
    public final void relaunchApp(FlipboardActivity activity) {
        if (currentUser.hasValidUid() && currentUser.getAccount("flipboard") != null) {
            logout(currentUser, "flipboard", null);
        }
        resetToLoggedOutUser();
        markFirstLaunch();
        Context context = activity != null ? activity : appContext;
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Asks the user to sign in to the service again, once at a time: a second request while the
     * dialog is up is dropped.
     */
    public final void showReloginDialog(FlipboardActivity activity, String service) {
        if (hasRequestedLocale || activity == null || !activity.resumed) {
            return;
        }
        hasRequestedLocale = true;
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.title = getConfigService(service).getName();
        dialog.message = activity.getString(flipboard.app.R.string.relogin_message);
        dialog.setPositiveButton(flipboard.app.R.string.ok);
        dialog.setNegativeButton(flipboard.app.R.string.cancel);
        dialog.dialogListener = new FlipboardManagerReloginDialogAdapter(this, service, activity);
        dialog.show(activity, "relogin");
    }

    /**
     * Offers the update once per version, when config names a version newer than this one
     * (AppLatestVersion) and the app was launched often enough (MinLaunchesToDisplayUpdate).
     * Otherwise the next section pages get the rate-me card, once the app was launched often
     * enough and installed long enough (days), as long after a "later" (days), and until it was
     * shown MaxTimesToDisplayRateMe times or the user went to rate.
     */
    public final void showUpdateOrRatingPrompt(Activity activity) {
        String latest = configSettings.AppLatestVersion;
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        if (activity instanceof FlipboardActivity && latest != null && compareVersions(latest, FlipboardApplication.getVersionName()) > 0
                && FlipboardApplication.getLaunchCount() >= configSettings.MinLaunchesToDisplayUpdate
                && !latest.equals(settingsPrefs.getString("update_prompt_version", null))) {
            settingsPrefs.edit().putString("update_prompt_version", latest).apply();
            showUpdateDialog((FlipboardActivity) activity);
        } else if (!settingsPrefs.getBoolean("rate_me_rated", false)
                && settingsPrefs.getInt("rate_me_shown_count", 0) < configSettings.MaxTimesToDisplayRateMe
                && FlipboardApplication.getLaunchCount() >= configSettings.MinLaunchesToDisplayRateMe
                && now - FlipboardApplication.getFirstInstallTime() >= configSettings.MinTimeToDisplayRateMe * day
                && now - settingsPrefs.getLong("rate_me_later_time", 0) >= configSettings.MinTimeToDisplayRateMeAfterRateLater * day) {
            SectionFragment.rateMePending.set(true);
        }
    }

    /** Dotted versions compared part by part as numbers: "3.10" is newer than "3.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0) - (i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** Asks the user to update; yes opens the app's store page (config AppDownloadURL). */
    public final void showUpdateDialog(final FlipboardActivity activity) {
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setTitle(flipboard.app.R.string.update_available_title);
        dialog.setMessage(flipboard.app.R.string.update_available_message);
        dialog.setPositiveButton(flipboard.app.R.string.update_button);
        dialog.setNegativeButton(flipboard.app.R.string.cancel);
        dialog.dialogListener = new flipboard.gui.dialog.FLDialogAdapter() {
            @Override
            public void onPositiveClick(android.support.v4.app.DialogFragment dialogFragment) {
                String url = configSettings.AppDownloadURL != null ? configSettings.AppDownloadURL : "market://details?id=" + activity.getPackageName();
                AndroidUtil.openInBrowser(activity, android.net.Uri.parse(url));
            }
        };
        dialog.show(activity, "update");
    }

    /** Tells the app's own activities to quit. */
    public final void sendQuitBroadcast() {
        appContext.sendBroadcast(new Intent("flipboard.app.QUIT"));
    }

    // ---- items and activity

    private final ActivityFetcher activityFetcher = new ActivityFetcher();

    /** Marks the item read on the server. */
    public final void markItemRead(Section section, FeedItem item) {
        if (item != null) {
            markItemsRead(section, Collections.singletonList(item));
        }
    }

    public final void markItemsRead(Section section, List<FeedItem> items) {
        for (FeedItem item : items) {
            item.isRead = true;
        }
        markRead(currentUser, section.getRemoteid(), section.getService(), items);
    }

    /** Social activity (likes, comments, shares) of items, by activity id, served from cache first. */
    public final void fetchActivityForIds(List<String> ids, CommentaryObserver observer) {
        activityFetcher.fetch(ids, observer);
    }

    public final void fetchActivity(List<FeedItem> items, CommentaryObserver observer) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // an item without an id has no activity to ask for
            if (item.getItemActivityId() != null) {
                ids.add(item.getItemActivityId());
            }
        }
        fetchActivityForIds(ids, observer);
    }

    /** Fetches the activity (counts of likes, comments, shares) of the items and attaches it to them. */
    public final void fetchCommentary(final List<FeedItem> items) {
        fetchActivity(items, new CommentaryObserver() {
            @Override
            public void notifySuccess(flipboard.model.CommentaryResult result) {
                for (flipboard.model.CommentaryResult.Item activity : result.items) {
                    for (FeedItem item : items) {
                        if (activity.id.equals(item.getItemActivityId())) {
                            item.setActivity(activity, System.currentTimeMillis() + activity.ttl * 1000L);
                        }
                    }
                }
            }

            @Override
            public void notifyFailure(String message) {
            }
        });
    }

    /** The config's address (a whole URL, as DetailActivity matches the opened page against it) with the user and device parameters. */
    public final String buildFlapUrl(String url) {
        return url + buildUrl("", currentUser).substring(serverBaseUrl.length());
    }

    public final String getInstalledVersion() {
        return settingsPrefs.getString("installed_version", getVersionKey());
    }

    // ---- threads

    public final void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public final void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public final void postDelayed(Runnable runnable, long delayMs) {
        mainHandler.postDelayed(runnable, delayMs);
    }

    public final void postDelayed(long delayMs, Runnable runnable) {
        mainHandler.postDelayed(runnable, delayMs);
    }

    public final void postDelayedAfter(long delayMs, Runnable runnable) {
        mainHandler.postDelayed(runnable, delayMs);
    }

    public final void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public static void executeInBackground(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }

    private synchronized Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    /** Runs the work on the background looper thread, where it may block. */
    public final void postToBackgroundHandler(long delayMs, Runnable runnable) {
        getBackgroundHandler().postDelayed(runnable, delayMs);
    }

    public final void submitOnLooper(Runnable runnable) {
        getBackgroundHandler().post(runnable);
    }

    // ---- screen and touch state

    /** A finger moved on the screen in the touch going on. */
    public final boolean isMoving() {
        TouchInfo touch = touchInfo;
        return touch != null && (touch.moved || touch.scrolled);
    }

    public final boolean isTouchActive() {
        return touchInfo != null;
    }

    /** Touches are locked while more than one finger is down. */
    public final boolean isTouchLocked() {
        TouchInfo touch = touchInfo;
        return touch != null && touch.isMultiTouch;
    }

    public final boolean isTransitioning() {
        return activityRootView != null && activityRootView.getAnimation() != null && !activityRootView.getAnimation().hasEnded();
    }

    /** Background work of the app is running. */
    public final boolean isBusy() {
        return ((java.util.concurrent.ThreadPoolExecutor) backgroundExecutor).getActiveCount() > 0;
    }

    /** Background refreshes wait while the app is in the foreground, where screens refresh themselves. */
    public final boolean shouldDeferRefresh() {
        return startedActivities > 0;
    }

    /** Feeds are not updated while remote sync is off. */
    public final boolean isFeedUpdateFrozen() {
        return skipRemoteSync;
    }

    public final void setActivityRootView(View view) {
        activityRootView = view;
    }

    /** Keeps the size of the content area for the orientation it has. */
    public final void updateScreenMetrics(int width, int height, Context context) {
        if (width > height) {
            landscapeWidth = width;
            landscapeHeight = height;
        } else {
            portraitWidth = width;
            portraitHeight = height;
        }
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        horizontalInset = Math.max(0, Math.min(metrics.widthPixels, metrics.heightPixels) - Math.min(width, height));
        verticalInset = Math.max(0, Math.max(metrics.widthPixels, metrics.heightPixels) - Math.max(width, height));
    }

    /** Shows the pending notice about the service being down for maintenance. */
    public final void showPendingToast() {
        inMaintenance = true;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (currentActivity instanceof FlipboardActivity) {
                    DialogHandler.checkMaintenance((FlipboardActivity) currentActivity);
                }
            }
        });
    }

    /** Sends the usage data cached so far now, when config allows anonymous data to be sent. */
    public final void uploadAnonymousAppStats(boolean firstRun) {
        if (configSettings.EnableUploadAnonymousData) {
            log.info("uploading app stats, first run: %s", firstRun);
            FlipboardUsageManager.getInstance().networkBecameAvailable();
        }
    }
}
