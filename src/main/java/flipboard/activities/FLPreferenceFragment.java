/*
 * Builds one page of the settings screen, picked by an integer section key in the fragment
 * arguments, and handles taps and value changes on its entries. onCreate inflates the XML for that
 * section, then removes or adds entries based on account state, build type, configuration and
 * registered log names. Each entry is wired in one of three ways: to summaryUpdater through
 * bindPreference, to this fragment as its change listener, or to a case in onPreferenceTreeClick
 * that usually opens a dialog writing to the settings SharedPreferences file. Summaries are
 * recomputed by updateSummary, and changes that need a fresh process go through restartApp.
 * Notification toggles are collected in a map and written to the user once, in onDestroy.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import flipboard.abtest.Experiments;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.UrlDrawable;
import flipboard.gui.dialog.EditTextDialogFragment;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.settings.FLCheckBoxPreference;
import flipboard.gui.settings.FLPreference;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigEdition;
import flipboard.model.ConfigService;
import flipboard.model.SectionPageTemplate;
import flipboard.model.UserState;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.HintManager;
import flipboard.service.HipChatClient;
import flipboard.service.RemoteWatchedFile;
import flipboard.service.SyncJob;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.HelpshiftHelper;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.widget.FlipboardWidgetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Serves as the change listener only for the entries registered with
 * setOnPreferenceChangeListener(this): fullscreen in section 2 and each generated log checkbox in
 * section 6. Every other bound entry uses summaryUpdater instead.
 */
public class FLPreferenceFragment extends FLBasePreferenceFragment
        implements Preference.OnPreferenceChangeListener {
    /**
     * Compares the VM heap limit with a fixed byte threshold. In section 2 the animate_gifs entry
     * takes this value as its default and is removed when it is false, so the entry only appears
     * when its default is true.
     */
    public static final boolean lowMemoryDevice = Runtime.getRuntime().maxMemory() > 66060288L;

    private static final String[] hiddenPrefKeys = {
            "always_allow_rotation",
            "detail_to_detail_on_phone",
            "pref_key_test_activity_lab"
    };

    private static final String[] devPrefKeys = {
            "pref_key_first_launch_experiment_override",
            "pref_key_wipe_persistent_hints_usage"
    };

    /**
     * Server base URLs that showServerBaseUrlDialog always offers, merged with the user-added set
     * stored under server_base_urls. Because both are sets, a user URL equal to a default appears
     * only once in the list.
     */
    public static final HashSet<String> defaultServerBaseUrls = new HashSet<String>(Arrays.asList(
            "https://prod.newsapp.example",
            "https://bogus.newsapp.example",
            "https://gumby.newsapp.example",
            "https://china.newsapp.example",
            "https://staging.newsapp.example"));

    /**
     * Read once at class load. It is the seed and reset value for app_version_value and the
     * fallback when that key is missing.
     */
    public final static String appVersion = FlipboardApplication.getAppVersion();
    /**
     * Group 1 is the leading run of digits and dots, group 2 the last repeated -override marker,
     * and group 3 everything after that, beginning with a dash. For a value built as base B, then
     * -override, then -s, the groups are B, -override and -s.
     */
    private final static Pattern versionPattern = Pattern.compile("([0-9\\.]+)(-override)*(-.*)*");
    final static String baseVersion;

    static {
        // matches() has to run before group() can be read. If appVersion did not fit the pattern,
        // group(1) would throw IllegalStateException while the class is initializing.
        Matcher matcher = versionPattern.matcher(appVersion);
        matcher.matches();
        // Keeps only the digits-and-dots part, so any -override marker or suffix from an earlier
        // override is not part of baseVersion.
        baseVersion = matcher.group(1);
    }

    /**
     * Ad server URLs always offered by showAdServerDialog. They are merged with the user-added set
     * under ad_server_base_urls in the same way as the main server list.
     */
    public static final HashSet<String> defaultAdServerBaseUrls = new HashSet<String>(Arrays.asList(
            "https://ad-beta.newsapp.example",
            "https://ad.newsapp.example"));

    /**
     * Held by every instance; each dialog handler below reads the current user, configuration and
     * watched files through it.
     */
    final FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
    Activity activity;
    FlipboardActivity flipboardActivity;
    /**
     * The same file that getPreferenceManager() is pointed at in onCreate, so values written here
     * and values the framework persists land in one store.
     */
    SharedPreferences prefs;
    /**
     * False while onCreate runs, when bindPreference calls summaryUpdater with the values already
     * stored. summaryUpdater checks it so that this first binding neither rewrites prefs nor
     * prompts for a restart.
     */
    boolean preferencesReady = false;
    /**
     * Set when the fragment is opened with a pref_dialog key. The dialog handlers that check it
     * then finish the host activity with RESULT_OK right after the user's choice.
     */
    boolean finishOnDone = false;
    /**
     * Stays false until the first summaryUpdater call for pref_font_size, which is the bind in
     * onCreate. Every later call restarts the activity so the new scale is applied.
     */
    boolean fontSizeChanged = false;

    /**
     * The observer registered by loadContentGuide and the file it watches. Each new
     * loadContentGuide call replaces both, and onDestroy detaches them, so at most one observer
     * from this fragment is attached.
     */
    RemoteWatchedFile.Observer contentGuideObserver;
    RemoteWatchedFile contentGuideFile;
    /**
     * The user's push settings, edited by the checkbox clicks from setupNotificationSettings. The
     * flag below records whether any click happened, and onDestroy writes the map back only in
     * that case.
     */
    Map<String, Boolean> notificationSettings;
    boolean notificationSettingsChanged;

    /**
     * The key used to access the 'feed_shown' pref for this feed.
     */
    public static String feedShownKey(String sectionIdentifier, String itemId) {
        // Fills both parts into one key. For example, section "sec" and item "42" give
        // pref_key_sec_feed_shown_42.
        return String.format("pref_key_%s_feed_shown_%s", sectionIdentifier, itemId);
    }

    /**
     * sectionKey selects a case of onCreate's switch, from 0 (general) to 7 (experiments).
     * dialogKey may be null; otherwise it names an entry whose tap is simulated once that section
     * is built.
     */
    public static FLPreferenceFragment newInstance(int sectionKey, String dialogKey) {
        FLPreferenceFragment fragment = new FLPreferenceFragment();

        Bundle args = new Bundle(1);
        args.putInt("pref_section_key", sectionKey);
        args.putString("pref_dialog", dialogKey);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates and wires one section, then marks the screen ready and replays a requested tap. The
     * order matters: every bindPreference call must run before preferencesReady is set, or
     * summaryUpdater would treat those initial reads as user edits.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        activity = getActivity();
        flipboardActivity = (FlipboardActivity) activity;
        // The direct prefs handle and the PreferenceManager name the same file, so entries
        // persisted by the framework and values written by the dialog handlers stay in sync.
        prefs = activity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        getPreferenceManager().setSharedPreferencesName("flipboard_settings");
        Bundle args = getArguments();
        // A missing key reads as 0, so the general section is the default.
        int category = args.getInt("pref_section_key");
        String dialog = args.getString("pref_dialog");
        switch (category) {
            case 0:
                addPreferencesFromResource(R.xml.preference_general);
                PreferenceCategory generalCategory = (PreferenceCategory) findPreference("pref_cat_general");
                Preference aboutPreference = findPreference("pref_about");
                updateSummary(aboutPreference);
                intent = new Intent(activity, AboutActivity.class);
                aboutPreference.setIntent(intent);
                Preference editPreference = findPreference("pref_edit_profile");
                Preference signUpPreference = findPreference("pref_sign_up");
                Preference signInPreference = findPreference("pref_sign_in");
                Preference signOutPreference = findPreference("pref_sign_out");
                // Users without an account keep the sign-up and sign-in entries, with intents that
                // differ only in their second argument. Signed-in users keep edit profile and
                // sign-out. The unwanted pair is removed from the category, not hidden.
                if (flipboardManager.currentUser.hasNoFlipboardAccount()) {
                    generalCategory.removePreference(editPreference);
                    generalCategory.removePreference(signOutPreference);
                    intent = ActivityUtil.createAccountSelectionIntent(activity, false, false, "settings");
                    signUpPreference.setIntent(intent);
                    intent = ActivityUtil.createAccountSelectionIntent(activity, true, false, "settings");
                    signInPreference.setIntent(intent);
                } else {
                    generalCategory.removePreference(signUpPreference);
                    generalCategory.removePreference(signInPreference);
                }
                // China builds drop web login authorisation.
                if (FlipboardManager.isChinaBuild) {
                    Preference preference = findPreference("pref_authorize_web_login");
                    generalCategory.removePreference(preference);
                }

                PreferenceCategory optionsCategory = (PreferenceCategory) findPreference("pref_cat_options");
                Preference preference = findPreference("pref_read_later");
                updateSummary(preference);
                intent = new Intent(activity, ReadLaterActivity.class);
                preference.setIntent(intent);
                intent = new Intent(activity, ManageBlockedUsersActivity.class);
                findPreference("pref_blocked_users").setIntent(intent);
                // China builds have no edition picker. Elsewhere, loadContentGuide(false) fetches
                // the guide, stores its editions and refreshes this entry's summary when the file
                // loads.
                if (FlipboardManager.isChinaBuild) {
                    Preference p = findPreference("pref_international_content_guides");
                    optionsCategory.removePreference(p);
                } else {
                    loadContentGuide(false);
                }
                // Binding calls summaryUpdater right away. Because preferencesReady is still
                // false, this only applies the font scale and sets fontSizeChanged, with no
                // activity restart.
                Preference fontSizePreference = findPreference("pref_font_size");
                bindPreference(fontSizePreference);

                Preference mute = findPreference("pref_muted_sources");
                updateSummary(mute);

                Preference widgetPref = findPreference("pref_widget_updates");
                updateSummary(widgetPref);

                Preference reduceDataPref = findPreference("pref_reduce_data");
                updateSummary(reduceDataPref);

                Preference connectionPref = findPreference("pref_content_cache");
                updateSummary(connectionPref);

                // May remove the whole account category. The internal category is always removed
                // from the general screen after it.
                setupAccountSettings();
                PreferenceScreen ps = (PreferenceScreen) findPreference("preference_screen_general");
                ps.removePreference((PreferenceCategory) findPreference("pref_cat_internal"));
                break;
            case 1:
                addPreferencesFromResource(R.xml.preference_notifications);
                setupNotificationSettings();
                break;
            case 2:
                addPreferencesFromResource(R.xml.preference_advanced);
                PreferenceCategory advancedCategory = (PreferenceCategory) findPreference("pref_cat_advanced");
                Preference preferenceGifs = findPreference("animate_gifs");
                // The default follows lowMemoryDevice, and the entry stays only when that flag is
                // true.
                preferenceGifs.setDefaultValue(lowMemoryDevice);
                if (lowMemoryDevice == false) {
                    advancedCategory.removePreference(preferenceGifs);
                }
                Preference fullscreen = findPreference("fullscreen");
                // Toggling fullscreen reaches onPreferenceChange, which sets or clears the window
                // flag at once.
                fullscreen.setOnPreferenceChangeListener(this);
                Preference fetch = findPreference("pref_fetch_for_offline");
                // The offline-fetch entry is always removed from this section.
                advancedCategory.removePreference(fetch);
                break;
            case 3:
                addPreferencesFromResource(R.xml.preference_cache);
                Preference cacheStatusPref = findPreference("pref_content_cache_status");
                // Load.getCacheSizes() may return null; the summary from the XML is then left as
                // it is.
                Pair<String, String> cacheSizes = Load.getCacheSizes();
                if (cacheSizes != null) {
                    cacheStatusPref.setSummary(Format.format(getString(R.string.x_used_total_x), cacheSizes.first, cacheSizes.second));
                }
                Preference cacheLocationPref = findPreference("cache_location");
                // Both cache entries are bound, so as list preferences their summaries show the
                // label of the stored value, not the raw value.
                bindPreference(cacheLocationPref);

                Preference cacheSizePref = findPreference("cache_size");
                bindPreference(cacheSizePref);
                // Section 3 requires a SettingsActivity host, or this cast throws. The pending
                // result of request 2 and RESULT_OK lets the caller refresh its
                // cache summary, which is the requestCode 2 branch in onActivityResult.
                SettingsActivity activity = ((SettingsActivity) flipboardActivity);
                // These three fields are read by SettingsActivity, outside this file.
                activity.pendingRequestCode = 2;
                activity.pendingResultCode = Activity.RESULT_OK;
                activity.hasPendingResult = true;
                break;
            case 4:
                addPreferencesFromResource(R.xml.preference_internal);
                Preference preferenceBaseUrl = findPreference("server_baseurl");
                // The internal section seeds each server or version value before binding it.
                // bindPreference reads with an empty default, so without the seed a fresh install
                // would show a blank summary.
                if (!prefs.contains("server_baseurl"))
                    prefs.edit().putString("server_baseurl", "https://prod.newsapp.example").apply();
                // Through summaryUpdater this only sets the summary; the server URL has no case
                // there.
                bindPreference(preferenceBaseUrl);
                Preference versionOverride = findPreference("app_version_value");
                if (!prefs.contains("app_version_value"))
                    prefs.edit().putString("app_version_value", appVersion).apply();
                bindPreference(versionOverride);
                Preference flipmagLink = findPreference("flipmag_proxy_server");
                if (!prefs.contains("flipmag_proxy_server"))
                    prefs.edit().putString("flipmag_proxy_server", "http://cdn.newsapp.example/mag-beta/mag").apply();
                bindPreference(flipmagLink);

                Preference preferenceAdServerBaseUrl = findPreference("adserver_baseurl");
                if (!prefs.contains("adserver_baseurl"))
                    prefs.edit().putString("adserver_baseurl", "https://ad.newsapp.example").apply();
                bindPreference(preferenceAdServerBaseUrl);

                Preference ads = findPreference("ad_override");
                updateSummary(ads);

                Preference order = findPreference("order_override");
                updateSummary(order);

                Preference locale = findPreference("locale_override");
                updateSummary(locale);

                Preference location = findPreference("location_override");
                updateSummary(location);

                Preference rssHtmlOverride = findPreference("override_rss_html");
                updateSummary(rssHtmlOverride);

                // The initial bind applies the stored orientation lock and redoes tablet
                // detection, but cannot restart because preferencesReady is false.
                Preference appMode = findPreference("pref_app_mode");
                bindPreference(appMode);

                Preference overrideText = findPreference("pref_key_text_override");
                bindPreference(overrideText);

                Preference rotation = findPreference("pref_key_flip_orientation");
                bindPreference(rotation);

                Preference templatePref = findPreference("pref_key_force_section_template");
                updateSummary(templatePref);

                // In the internal XML the developer category also uses the key pref_cat_general.
                PreferenceCategory developerCategory = (PreferenceCategory) findPreference("pref_cat_general");
                Preference leakCanary = findPreference("pref_key_enable_leak_canary");
                // This toggle is always removed, so its case in onPreferenceChange is not reached
                // from this section.
                developerCategory.removePreference(leakCanary);
                break;
            case 5:
                addPreferencesFromResource(R.xml.preference_labs);
                Preference testActivityLabPref = findPreference("pref_key_test_activity_lab");
                // The lab entry opens TestActivity through the framework's default click handling,
                // since onPreferenceTreeClick has no case for this key.
                testActivityLabPref.setIntent(new Intent(flipboardActivity, TestActivity.class));
                break;
            case 6:
                addPreferencesFromResource(R.xml.preference_log);
                // Adds one checkbox per registered log. Their keys share the pref_key_log_ prefix
                // that onPreferenceChange matches.
                setupLogSettings();
                break;
            case 7:
                addPreferencesFromResource(R.xml.preference_experiments);
                Preference experimentOverride = findPreference("pref_key_first_launch_experiment_override");
                // Both experiment entries are bound. Their restart or treatment logic in
                // summaryUpdater only runs on later user changes.
                bindPreference(experimentOverride);
                Preference itemActionBarTreatmentGroup = findPreference("pref_key_item_action_bar_treatment_group");
                bindPreference(itemActionBarTreatmentGroup);
                break;
        }

        // Set only after every initial bindPreference call, so all later summaryUpdater calls
        // count as user changes.
        preferencesReady = true;
        // A pref_dialog argument makes the screen act as a single-question dialog: the tap is
        // replayed, and handlers that check finishOnDone close the activity after the choice. A
        // key that is not in this section is ignored.
        if (dialog != null) {
            finishOnDone = true;
            Preference preference = findPreference(dialog);
            if (preference != null) {
                // Goes through the same switch as a real tap, so the entry's dialog opens without
                // the user touching the list.
                onPreferenceTreeClick(getPreferenceScreen(), preference);
            }
        }
    }

    /**
     * Refreshes the version summary each time the page becomes visible. The about entry only
     * exists in the general section, hence the null check.
     */
    @Override
    public void onResume() {
        super.onResume();
        Preference p = findPreference("pref_about");
        if (p != null) {
            updateSummary(p);
        }
    }

    /**
     * Detaches the content guide observer so a later file load cannot call back into a destroyed
     * fragment. It then pushes notification choices once, and only if at least one checkbox was
     * clicked.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contentGuideFile != null && contentGuideObserver != null) {
            contentGuideFile.removeObserver(contentGuideObserver);
            contentGuideFile = null;
            contentGuideObserver = null;
        }
        if (notificationSettingsChanged) {
            flipboardManager.currentUser.setPushNotificationSettings(notificationSettings);
        }
    }

    /**
     * Logs entry into this page, then builds one unpersisted checkbox per key in the config's push
     * notification list. Each checkbox starts from the user's map, or false when the key is
     * absent.
     */
    private void setupNotificationSettings() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_settings")
                .submit();

        // A null map from the user is replaced by an empty ArrayMap, so the click handler can
        // always put into it.
        notificationSettings = flipboardManager.currentUser.getPushNotificationSettings();
        if (notificationSettings == null) {
            notificationSettings = new ArrayMap<>();
        }

        PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_notifications");
        // With no list in the configuration the category stays empty.
        List<String> list = flipboardManager.getConfigSettings().PushNotificationSettings;
        if (list != null) {
            for (String key : list) {
                FLCheckBoxPreference pref = new FLCheckBoxPreference(activity);
                // Not persisted to prefs. The user's push map holds the state, and onDestroy
                // writes it back.
                pref.setPersistent(false);
                pref.setKey(key);
                pref.setTitle(flipboardManager.translateDynamicString(key));
                pref.setChecked(JavaUtil.getBoolean(notificationSettings, key, false));
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        CheckBoxPreference p = (CheckBoxPreference) preference;
                        // The checkbox has already toggled when this runs, so its state is the
                        // new state.
                        boolean newState = p.isChecked();
                        notificationSettings.put(p.getKey(), newState);
                        notificationSettingsChanged = true;
                        // Usage type from the title, lowercased with spaces turned into
                        // underscores. For example, "Top Stories" becomes top_stories.
                        String type = p.getTitle().toString().toLowerCase().replaceAll(" ", "_");
                        UsageEvent.EventAction action = p.isChecked() ? UsageEvent.EventAction.subscribe
                                : UsageEvent.EventAction.unsubscribe;
                        UsageEvent.create(action, UsageEvent.EventCategory.push_message)
                                .set(UsageEvent.CommonEventData.type, type)
                                .submit();
                        // Returning true marks the click as handled, so no further click handling
                        // runs.
                        return true;
                    }
                });
                cat.addPreference(pref);
            }
        }
    }

    /**
     * Builds the account rows shown in the general section. A logged-in service is kept only if a
     * class named after its id, first letter capitalised, exists in the settings package. If none
     * qualifies, the whole account category is removed.
     */
    private void setupAccountSettings() {
        PreferenceCategory accountsCategory = (PreferenceCategory) findPreference("pref_cat_account_settings");
        List<ConfigService> linkds = flipboardManager.getLoggedInServices();
        List<ConfigService> ads = null;
        for (final ConfigService service : linkds) {
            // For an id of "mail" this looks up the class settings.Mail in that package.
            String className = Format.format("flipboard.settings.%s%s",
                    service.id.substring(0, 1).toUpperCase(),
                    service.id.substring(1));
            // Class.forName only checks that the class exists. A ClassNotFoundException leaves the
            // service out of the list.
            try {
                Class.forName(className);
                if (ads == null) {
                    ads = new ArrayList<>();
                }
                ads.add(service);
            } catch (ClassNotFoundException e) {
            }
        }
        // Nothing to show, so the category is removed from the general screen rather than left
        // empty.
        if (ads == null || ads.isEmpty()) {
            PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen_general");
            screen.removePreference(accountsCategory);
            return;
        }
        for (final ConfigService service : ads) {
            // The app's own account is never listed here, even if its class exists.
            if ("flipboard".equals(service.id))
                continue;
            // The account supplies the row's summary (the screen name) and the extras passed to
            // ServiceSettingsActivity when the row is tapped.
            final Account account = flipboardManager.currentUser.getAccount(service.id);
            FLPreference prefs = new FLPreference(activity);
            prefs.setPersistent(false);
            prefs.setTitle(service.getName());
            prefs.setSummary(account.userService.screenname);
            prefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startServiceSettings(flipboardActivity, service.getName(), service.id, account);
                    return true;
                }
            });
            // The icon is built from the service's icon URL by UrlDrawable.
            UrlDrawable icon = new UrlDrawable(service.getIcon());
            prefs.setIcon(icon);
            accountsCategory.addPreference(prefs);
        }
    }

    /**
     * Creates one checkbox per log name, checked from that log's enabled flag. Changes go to
     * onPreferenceChange, which uses the title, equal to the name, to find the Log.
     */
    private void setupLogSettings() {
        PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_key_configure_logs");
        for (String name : Log.getNames()) {
            CheckBoxPreference pref = new FLCheckBoxPreference(activity);
            pref.setKey("pref_key_log_" + name);
            pref.setTitle(name);
            Log log = Log.forName(name);
            pref.setChecked(log.enabled);
            pref.setOnPreferenceChangeListener(this);
            cat.addPreference(pref);
        }
    }

    /**
     * Passes the service name, profile image, screen name and id as extras, and starts the
     * activity with request code 10.
     */
    static void startServiceSettings(Activity activity, String serviceName, String serviceId, Account linkd) {
        Intent intent = new Intent(activity, ServiceSettingsActivity.class);
        intent.putExtra("account_name", serviceName);
        intent.putExtra("account_image", linkd.userService.getProfileImage());
        intent.putExtra("account_username", linkd.userService.screenname);
        intent.putExtra("account_id", serviceId);
        activity.startActivityForResult(intent, 10);
    }

    /**
     * The key must belong to an entry on the current screen. A null lookup would make
     * updateSummary throw a NullPointerException on getKey().
     */
    final void updateSummary(String key) {
        updateSummary(findPreference(key));
    }

    /**
     * Computes the summary for each known key from live state. Cases that end in return set the
     * summary themselves; the others fall through to the shared setSummary. A key with no case
     * leaves the summary unchanged.
     */
    private void updateSummary(Preference preference) {
        String summary = null;
        switch (preference.getKey()) {
            case "pref_read_later":
                User u = flipboardManager.currentUser;
                List<ConfigService> services = flipboardManager.readLaterServiceList;
                StringBuilder sb = new StringBuilder();
                // Lists the read-later services the user has an account for, separated by commas.
                // With two linked services A and B the summary is "A, B"; with none it is the
                // "select" string.
                for (ConfigService service : services) {
                    if (u.getAccount(service.id) != null) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(service.getName());
                    }
                }
                if (sb.length() == 0) {
                    sb.append(getResources().getString(R.string.select));
                }
                summary = sb.toString();
                break;
            case "pref_international_content_guides":
                ConfigEdition edition = flipboardManager.currentEdition;
                // Shows the current edition's name, or a prompt to choose one when there is none.
                summary = edition != null ? edition.displayName : getResources().getString(R.string.international_content_guide_choose);
                break;
            case "pref_about":
                // App short name, version name, then the numeric version code after a comma.
                summary = Format.format("%s %s, %d", getString(R.string.app_short_name),
                        FlipboardApplication.getVersionName(), FlipboardApplication.getVersionCode());
                break;
            case "pref_muted_sources":
                UserState us = flipboardManager.currentUser.getStateCopy();
                UserState.State state = us.state;
                // Adds muted authors, when that list exists, to muted domains. For example, one
                // author and two domains give 3 and the plural string; exactly 1 uses the singular
                // string; 0 shows the none-muted text.
                int count = 0;
                if (state.data != null) {
                    if (state.data.mutedAuthors != null) {
                        count += state.data.mutedAuthors.size();
                    }
                    count += state.data.mutedSourceDomains.size();
                }
                if (count > 0) {
                    summary = Format.format(getResources().getString(count == 1 ? R.string.muted_item : R.string.muted_items), count);
                } else {
                    summary = getResources().getString(R.string.none_muted);
                }
                break;
            case "pref_widget_updates":
                FlipboardWidgetManager widgetManager = FlipboardWidgetManager.getInstance();
                long widgetCount = widgetManager.getUpdateInterval();
                // Intervals above 36,000,000 ms (ten hours) use the updates_6h text, any other
                // positive interval uses updates_1h, and 0 or a negative value uses the opt-out
                // text.
                if (widgetCount > 10 * 60 * 60 * 1000) {
                    summary = getResources().getString(R.string.updates_6h);
                } else if (widgetCount > 0) {
                    summary = getResources().getString(R.string.updates_1h);
                } else {
                    summary = getResources().getString(R.string.updates_opt_out);
                }
                break;
            case "pref_reduce_data":
                String mode = NetworkManager.instance.mobileData;
                int index;
                // The same mode-to-index mapping as the dialog in onPreferenceTreeClick. An
                // unknown mode gives -1, leaving summary null, which clears the summary.
                switch (mode) {
                    case "ondemand":
                        index = 1;
                        break;
                    case "disabled":
                        index = 2;
                        break;
                    case "enabled":
                        index = 0;
                        break;
                    default:
                        index = -1;
                        break;
                }
                switch (index) {
                    case 2:
                        // The best-saving option has a different label on China builds.
                        summary = FlipboardManager.isChinaBuild ? getString(R.string.save_data_best) : getString(R.string.save_data_best_eu);
                        break;
                    case 1:
                        summary = getString(R.string.save_data_better);
                        break;
                    case 0:
                        summary = getString(R.string.save_data_ok);
                        break;
                }
                break;
            case "pref_content_cache":
                // Defaults are external and 128MB, so an untouched install shows the SD-card label
                // followed by ", 128MB".
                String location = prefs.getString("cache_location", "external");
                String size = prefs.getString("cache_size", "128MB");
                String option = "external".equals(location) ? getResources().getString(R.string.store_on_sd_card) : getResources().getString(R.string.store_on_device);
                summary = option + ", " + size;
                break;
            case "locale_override":
                summary = prefs.getString("locale_override", "System Provided");
                break;
            case "location_override":
                // Any stored override shows as the single "China" label; no stored value shows
                // "Disabled".
                preference.setSummary(prefs.getString("location_override", null) == null ? "Disabled" : "China");
                return;
            case "override_rss_html":
                // Shows the stored override, else the config template URL, else the local
                // placeholder URL.
                summary = prefs.getString("override_rss_html", flipboardManager.getConfigSettings().FeedTemplateHTMLURLString != null ? flipboardManager.getConfigSettings().FeedTemplateHTMLURLString : "http://localhost/template.html");
                break;
            case "pref_key_force_section_template":
                // Reads the static template chosen in showSectionTemplateDialog.
                preference.setSummary(selectedSectionTemplate == null ? "Not forced" : selectedSectionTemplate.name);
                return;
            case "ad_override":
                // A stored empty string is not null, so it shows as a blank summary rather than
                // "Not overridden".
                String adOverride = prefs.getString("ad_override", null);
                preference.setSummary(adOverride == null ? "Not overridden" : adOverride);
                return;
            case "order_override":
                summary = prefs.getString("order_override", null);
                if (summary == null) {
                    summary = "Not overridden";
                }
                break;
            default:
                return;
        }
        preference.setSummary(summary);
    }

    /**
     * Handles taps by key. The first group returns true so no more handling follows. The cases
     * that break, and unknown keys, return false, which lets the framework's default handling run,
     * such as starting an intent attached to the entry.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        Intent intent;
        switch (preference.getKey()) {
            case "pref_help": {
                HelpshiftHelper.showHelp(flipboardActivity);
                return true;
            }
            case "pref_authorize_web_login":
                ActivityUtil.openTokenUri(flipboardActivity, null, "settings");
                return true;
            case "pref_edit_profile":
                intent = new Intent(activity, UpdateAccountActivity.class);
                // Started from this fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, 7747);
                return true;
            case "pref_sign_out":
                FLAlertDialog.Builder builder = new FLAlertDialog.Builder(activity)
                        .setTitle(Format.format(getString(R.string.logout_dialog_message), "NewsApp"))
                        .setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Signing out is done by relaunching the app.
                                flipboardManager.relaunchApp(flipboardActivity);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setMessage(R.string.logout_dialog_not_working);
                builder.show();
                return true;
            case "pref_international_content_guides":
                loadContentGuide(true);
                return true;
            case "pref_notification_settings":
                // ActivityUtil.openSettings is given the same integers that onCreate switches on
                // for its sections.
                ActivityUtil.openSettings(activity, 1);
                return true;
            case "pref_muted_sources":
                intent = new Intent(activity, MuteActivity.class);
                // Request code 4 makes onActivityResult refresh the muted-sources summary on
                // return.
                startActivityForResult(intent, 4);
                return true;
            case "pref_advanced":
                ActivityUtil.openSettings(activity, 2);
                return true;
            case "pref_content_cache":
                ActivityUtil.openSettings(activity, 3);
                return true;
            case "pref_content_cache_clear":
                FLAlertDialog.Builder dialogBuilder = new FLAlertDialog.Builder(activity)
                        .setTitle(R.string.clear_content_cache_title)
                        .setMessage(R.string.clear_content_cache_description)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Content is preloaded first; restartApp then only asks whether to
                                // restart now or later.
                                FlipboardUtil.preloadContent();
                                restartApp();
                            }
                        });
                dialogBuilder.show();
                return true;
            case "pref_widget_updates":
                // When remote sync is skipped the tap does nothing.
                if (flipboardManager.skipRemoteSync == false) {
                    final FlipboardWidgetManager widgetManager = FlipboardWidgetManager.getInstance();
                    long widgetCount = widgetManager.getUpdateInterval();
                    final SharedPreferences prefs = FlipboardWidgetManager.getPrefs(activity);
                    // A stored -1 is turned into 0 in the widget prefs before the dialog opens.
                    if (widgetCount == -1) {
                        prefs.edit().putInt("widget_updates", 0).apply();
                    }
                    int selected;
                    // Maps the interval to a checked item: 0 or less is off, under 7,200,000 ms
                    // (two hours) is item 1, anything else is item 2. For example, 3,600,000 gives
                    // item 1 and 43,200,000 gives item 2.
                    if (widgetCount <= 0) {
                        selected = 0;
                    } else if (widgetCount < 2 * 60 * 60 * 1000) {
                        selected = 1;
                    } else {
                        selected = 2;
                    }
                    builder = new FLAlertDialog.Builder(activity)
                            .setTitle(R.string.widget_title);
                    builder.setSingleChoiceItems(builder.context.getResources().getTextArray(R.array.widget_updates), selected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int widgetUpdates;
                            // Item 1 is 3,600,000 ms (one hour), item 2 is 43,200,000 ms (twelve
                            // hours), and any other item is 0, meaning off.
                            switch (which) {
                                case 1:
                                    widgetUpdates = 60 * 60 * 1000;
                                    break;
                                case 2:
                                    widgetUpdates = 12 * 60 * 60 * 1000;
                                    break;
                                default:
                                    widgetUpdates = 0;
                                    break;
                            }
                            prefs.edit().putInt("widget_updates", widgetUpdates).apply();
                            // Choosing off stores 0 and skips resetAlarm.
                            if (widgetUpdates > 0) {
                                widgetManager.resetAlarm(widgetUpdates);
                            }
                            // Refreshes from the manager's interval, so the new summary follows
                            // the thresholds in updateSummary.
                            updateSummary("pref_widget_updates");
                            if (finishOnDone) {
                                flipboardActivity.setResult(FlipboardActivity.RESULT_OK);
                                flipboardActivity.finish();
                            }
                        }
                    });
                    builder.show();
                }
                break;
            case "pref_reduce_data":
                CharSequence[] options;
                if (FlipboardManager.isChinaBuild) {
                    options = getResources().getStringArray(R.array.mobile_data_china);
                } else {
                    options = getResources().getStringArray(R.array.mobile_data_eu);
                }
                String mode = NetworkManager.instance.mobileData;
                // -1 for an unknown mode leaves no item checked.
                int selected;
                switch (mode) {
                    case "ondemand":
                        selected = 1;
                        break;
                    case "disabled":
                        selected = 2;
                        break;
                    case "enabled":
                        selected = 0;
                        break;
                    default:
                        selected = -1;
                        break;
                }

                new FLAlertDialog.Builder(activity)
                        .setTitle(R.string.save_data_dialog_prompt)
                        .setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positions follow the order of the option arrays: enabled,
                                // ondemand, disabled.
                                switch (which) {
                                    case 0:
                                        NetworkManager.instance.setMobileData("enabled");
                                        break;
                                    case 1:
                                        NetworkManager.instance.setMobileData("ondemand");
                                        break;
                                    case 2:
                                        NetworkManager.instance.setMobileData("disabled");
                                        break;
                                }
                                updateSummary("pref_reduce_data");
                                if (finishOnDone) {
                                    flipboardActivity.setResult(FlipboardActivity.RESULT_OK);
                                    flipboardActivity.finish();
                                }
                            }
                        }).show();
                break;
            case "pref_fetch_for_offline":
                // Starts a sync job over every section of the current user.
                SyncJob job = new SyncJob(flipboardActivity, flipboardManager.currentUser.sections);
                job.start();
                break;
            case "pref_tools":
                ActivityUtil.openSettings(activity, 4);
                break;
            case "pref_key_labs":
                ActivityUtil.openSettings(activity, 5);
                break;
            case "pref_key_experiments":
                ActivityUtil.openSettings(activity, 7);
                break;
            case "pref_key_requests_log":
                // Opens the request log in a generic fragment host.
                intent = GenericFragmentActivity.createIntent(activity, "Request Log", 3, "settings");
                startActivity(intent);
                break;
            case "pref_key_configure_logs":
                ActivityUtil.openSettings(activity, 6);
                break;
            case "pref_key_changelog":
                // The changelog is a bundled asset shown in a WebView inside the dialog.
                WebView webView = new WebView(flipboardActivity);
                webView.loadUrl("file:///android_asset/changelog.html");
                new FLAlertDialog.Builder(flipboardActivity)
                        .setTitle("Changelog")
                        .setView(webView)
                        .setPositiveButton("Done", null)
                        .show();
                break;
            case "server_baseurl":
                showServerBaseUrlDialog();
                break;
            // Edits only the digits-and-dots base of the version and keeps any stored suffix.
            // Confirming the plain base restores appVersion; any other base is stored with
            // -override and the suffix.
            case "app_version_value": {
                String override;
                View overrideView = View.inflate(getActivity(), R.layout.dialog_et_view, null);
                final FLEditText et = (FLEditText) overrideView.findViewById(R.id.edit_text);
                et.setHint(R.string.version_prompt_hint);
                // The phone input type plus a digits-and-dots key listener limits entry to numbers
                // and dots.
                et.setRawInputType(InputType.TYPE_CLASS_PHONE);
                et.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                final String versionSuffix;
                // Starts from the stored override, or from appVersion when none is stored.
                Matcher match = versionPattern.matcher(prefs.getString("app_version_value", appVersion));
                if (match.matches()) {
                    override = match.group(1);
                    et.setText(override);
                    et.setSelection(override.length());
                    // The version may have no suffix at all
                    versionSuffix = match.group(3) != null ? match.group(3) : "";
                } else {
                    versionSuffix = "";
                }
                builder = new FLAlertDialog.Builder(activity)
                        .setTitle(R.string.version_prompt_title)
                        .setView(overrideView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Trims the input and strips inner spaces before comparing.
                                String override = et.getText().toString().trim().replace(" ", "");
                                // Entering baseVersion restores the plain appVersion. Any other
                                // value gets the marker and the suffix: with suffix -s, entering C
                                // stores C-override-s.
                                if (baseVersion.equals(override)) {
                                    setAppVersionOverride(appVersion);
                                } else {
                                    setAppVersionOverride(override + "-override" + versionSuffix);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setAppVersionOverride(appVersion);
                            }
                        });
                builder.show();
            }
            break;
            case "flipmag_proxy_server": {
                View cdnView = View.inflate(getActivity(), R.layout.dialog_et_view, null);
                final FLEditText cdnEt = (FLEditText) cdnView.findViewById(R.id.edit_text);
                cdnEt.setHint(R.string.settings_flipmag_proxy_server_hint);
                cdnEt.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                // Pre-fills the field with the stored proxy, or with the default when none is
                // stored.
                cdnEt.setText(prefs.getString("flipmag_proxy_server", "http://cdn.newsapp.example/mag-beta/mag"));
                builder = new FLAlertDialog.Builder(activity)
                        .setTitle(R.string.settings_flipmag_proxy_server)
                        .setView(cdnView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String override = cdnEt.getText().toString().trim().replace(" ", "");
                                // Writing through prefs.edit() goes around the Preference object,
                                // so its change listener does not fire. summaryUpdater is
                                // therefore called directly to refresh the summary.
                                prefs.edit().putString("flipmag_proxy_server", override).apply();
                                summaryUpdater.onPreferenceChange(findPreference("flipmag_proxy_server"), override);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reset writes the default URL instead of removing the key, so the
                                // summary keeps showing a value.
                                prefs.edit().putString("flipmag_proxy_server", "http://cdn.newsapp.example/mag-beta/mag").apply();
                                summaryUpdater.onPreferenceChange(findPreference("flipmag_proxy_server"), "http://cdn.newsapp.example/mag-beta/mag");
                            }
                        });
                builder.show();
            }
            break;
            case "adserver_baseurl":
                showAdServerDialog();
                break;
            case "ad_override": {
                View adView = View.inflate(getActivity(), R.layout.dialog_et_view, null);
                final FLEditText adEt = (FLEditText) adView.findViewById(R.id.edit_text);
                adEt.setHint(R.string.ad_override_hint);
                adEt.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                adEt.setText(prefs.getString("ad_override", null));
                builder = new FLAlertDialog.Builder(activity)
                        .setTitle(R.string.ad_override_hint)
                        .setView(adView)
                        .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // String.valueOf stores an empty string when the field is empty.
                                // Only the reset button removes the key, and only then does the
                                // summary go back to "Not overridden".
                                prefs.edit().putString("ad_override", String.valueOf(adEt.getText())).apply();
                                updateSummary("ad_override");
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().remove("ad_override").apply();
                                updateSummary("ad_override");
                            }
                        });
                builder.show();
            }
            break;
            case "order_override": {
                View adView = View.inflate(getActivity(), R.layout.dialog_et_view, null);
                final FLEditText adEt = (FLEditText) adView.findViewById(R.id.edit_text);
                adEt.setHint(R.string.order_override_hint);
                adEt.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                // Same flow as the ad override, under the order_override key.
                adEt.setText(prefs.getString("order_override", null));
                builder = new FLAlertDialog.Builder(activity)
                        .setTitle(R.string.order_override_hint)
                        .setView(adView)
                        .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putString("order_override", String.valueOf(adEt.getText())).apply();
                                updateSummary("order_override");
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().remove("order_override").apply();
                                updateSummary("order_override");
                            }
                        });
                builder.show();
            }
            break;
            case "flipmag2_url": {
                View adView = View.inflate(getActivity(), R.layout.dialog_et_view, null);
                final FLEditText adEt = (FLEditText) adView.findViewById(R.id.edit_text);
                adEt.setHint(R.string.settings_flipmag2_url);
                adEt.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                // Defaults the field to the mag2 URL when nothing is stored.
                adEt.setText(prefs.getString("flipmag2_url", "http://cdn.newsapp.example/mag2"));
                builder = new FLAlertDialog.Builder(activity)
                        .setTitle(R.string.settings_flipmag2_url)
                        .setView(adView)
                        .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putString("flipmag2_url", String.valueOf(adEt.getText())).apply();
                                // updateSummary has no case for this key, so this call leaves the
                                // summary as it was.
                                updateSummary("flipmag2_url");
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().remove("flipmag2_url").apply();
                                updateSummary("flipmag2_url");
                            }
                        });
                builder.show();
            }
            break;
            case "locale_override":
                showLocaleDialog();
                break;
            case "location_override": {
                // The checked item comes from NetworkManager's in-memory field, not from prefs.
                int selectedLocation = NetworkManager.instance.locationOverride == null ? 0 : 1;
                new FLAlertDialog.Builder(activity)
                        .setTitle(R.string.location_override_title)
                        .setSingleChoiceItems(locationOptions, selectedLocation, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 clears the override; the other item sets the fixed value.
                                // Both prefs and NetworkManager's field are updated, so the
                                // running process uses the choice at once.
                                if (which == 0) {
                                    prefs.edit().remove("location_override").apply();
                                    NetworkManager.instance.locationOverride = null;
                                } else {
                                    prefs.edit().putString("location_override", "58.14.0.0").apply();
                                    NetworkManager.instance.locationOverride = "58.14.0.0";
                                }
                                updateSummary("location_override");
                            }
                        }).show();
            }
            break;
            case "override_rss_html": {
                View adView = View.inflate(getActivity(), R.layout.dialog_et_view, null);
                final FLEditText adEt = (FLEditText) adView.findViewById(R.id.edit_text);
                adEt.setHint(R.string.settings_flipmag_proxy_server_hint);
                // The second setHint replaces the first, so the field shows the local placeholder
                // URL as its hint.
                adEt.setText(prefs.getString("override_rss_html", ""));
                adEt.setHint("http://localhost/template.html");
                builder = new FLAlertDialog.Builder(activity)
                        .setTitle(R.string.override_rss_html_title)
                        .setView(adView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String clean = adEt.getText().toString().trim().replace(" ", "");
                                // Clearing the field removes the key, so the summary falls back to
                                // the config template URL.
                                if (clean.isEmpty()) {
                                    prefs.edit().remove("override_rss_html").apply();
                                } else {
                                    adEt.setText(clean);
                                    prefs.edit().putString("override_rss_html", clean).apply();
                                }
                                updateSummary("override_rss_html");
                            }
                        })
                        .setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reset shows the config URL in the field but removes the stored
                                // value, so no override is left stored.
                                String html = flipboardManager.getConfigSettings().FeedTemplateHTMLURLString;
                                adEt.setText(html);
                                prefs.edit().remove("override_rss_html").apply();
                                updateSummary("override_rss_html");
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                builder.show();
            }
            break;
            case "pref_key_crash":
                throw new RuntimeException("Test crash");
            case "pref_key_update_prompt":
                flipboardManager.showUpdateDialog(flipboardActivity);
                break;
            case "pref_key_rate_me":
                // Sets the shared rateMePending flag on SectionFragment and confirms with a toast.
                SectionFragment.rateMePending.set(true);
                flipboardActivity.getToast().showWithIcon(0, getResources().getString(R.string.here_we_go));
                break;
            case "pref_key_force_section_template":
                showSectionTemplateDialog();
                break;
            // Sends a URL built from the device udid to the email entered, through the chat
            // client. dismissOnButtonClick is false so the dialog stays open on failure; it is
            // dismissed only after a 204 reply or by Cancel.
            case "pref_key_flua_link": {
                final FlipboardActivity hostActivity = flipboardActivity;
                final EditTextDialogFragment fragment = new EditTextDialogFragment();
                // An email that was sent to successfully before is put into the field; otherwise a
                // hint is shown.
                final String userEmail = FlipboardManager.sharedInstance.settingsPrefs.getString("pref_key_flua_link_email", null);
                if (userEmail != null) {
                    fragment.initialText = userEmail;
                } else {
                    fragment.hint = "Hipchat Login Email";
                }
                fragment.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                fragment.singleLine = true;
                fragment.dismissOnButtonClick = false;
                fragment.title = "Send your device's FLUA url to hipchat";
                fragment.setPositiveButton(R.string.ok_button);
                fragment.setNegativeButton(R.string.cancel);
                fragment.dialogListener = new FLDialogAdapter() {

                    @Override
                    public final void onNegativeClick(DialogFragment dialog) {
                        fragment.dismiss();
                    }

                    @Override
                    public final void onPositiveClick(DialogFragment dialog) {
                        final FLEditText et = fragment.editText;
                        // The edit text can be null before the dialog's view exists, in which case
                        // OK does nothing.
                        if (et != null) {
                            final String email = et.getText().toString();
                            // An invalid email shakes the field and sends nothing.
                            if (JavaUtil.isValidEmail(email)) {
                                final String flua = "http://flua.live.newsapp.example:3000/events/" + FlipboardManager.sharedInstance.udid + "-android";
                                HipChatClient.MessageUserBody body = new HipChatClient.MessageUserBody(flua);
                                // Observable.just receives a Retrofit Call that has already been
                                // created on the calling thread. Only the blocking execute()
                                // inside map runs on the io scheduler, and results are observed on
                                // the main thread.
                                Observable.just(HipChatClient.getClient().messageUser(email, body))
                                        .subscribeOn(Schedulers.io())
                                        .map(new Func1<Call<Void>, Response<Void>>() {
                                            @Override
                                            public Response<Void> call(Call<Void> call) {
                                                try {
                                                    return call.execute();
                                                } catch (IOException e) {
                                                    // The IOException is wrapped in an unchecked
                                                    // exception so it reaches the subscriber's onError.
                                                    throw new RuntimeException("IO error", e);
                                                }
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new ObserverAdapter<Response<Void>>() {
                                            @Override
                                            public void onNext(Response<Void> response) {
                                                // Only 204 counts as success: the email is
                                                // remembered for next time and the dialog closes.
                                                // Any other status shakes the field and shows the
                                                // response message.
                                                if (response.code() == 204) {
                                                    FlipboardManager.sharedInstance.settingsPrefs.edit()
                                                            .putString("pref_key_flua_link_email", email)
                                                            .apply();
                                                    fragment.dismiss();
                                                    hostActivity.getToast().showWithIcon(R.drawable.pick_check, "success");
                                                } else {
                                                    AndroidUtil.createShakeAnimation(et).start();
                                                    hostActivity.getToast().showWithIcon(R.drawable.pick_error, response.message());
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                String errorMessage;
                                                // An error message containing "404" is shown as an
                                                // email hint instead of the raw text.
                                                if (e.getMessage() != null && e.getMessage().contains("404")) {
                                                    errorMessage = "Please ensure your email is correct";
                                                    AndroidUtil.createShakeAnimation(et).start();
                                                } else {
                                                    errorMessage = e.getMessage();
                                                }
                                                hostActivity.getToast().showWithIcon(R.drawable.pick_error, errorMessage);
                                            }
                                        });
                            } else {
                                AndroidUtil.createShakeAnimation(et).start();
                            }
                        }
                    }

                    @Override
                    public final void onDismiss(DialogFragment dialog) {
                        // Hides the soft keyboard whenever the dialog goes away, whichever button
                        // closed it.
                        AndroidUtil.hideSoftKeyboard(hostActivity);
                    }
                };
                fragment.show(hostActivity, "flua_dialog");
            }
            break;
            case "pref_key_wipe_persistent_hints_usage":
                // Clears the persistent hint usage and confirms with a toast.
                HintManager.getInstance().reset();
                flipboardActivity.getToast().showWithIcon(R.drawable.pick_check, Format.format("Persistent Hints usage cleared!"));
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returning false tells the framework to reject the new value, so only the keys handled here
     * keep a change made through this listener. Log checkboxes turn their Log on or off,
     * fullscreen changes the window flag, and the leak toggle prompts a restart.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        boolean handled = true;
        switch (preference.getKey()) {
            case "fullscreen":
                // The value must be a Boolean, so fullscreen has to be a two-state entry.
                boolean enable = (Boolean) o;
                if (enable) {
                    flipboardActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    flipboardActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                break;
            case "pref_key_enable_leak_canary":
                restartApp();
                break;
            default:
                // Matches any key containing the prefix, as every checkbox from setupLogSettings
                // does.
                if (preference.getKey().contains("pref_key_log_")) {
                    // The title was set to the log name in setupLogSettings, so it works as the
                    // lookup key.
                    String logName = preference.getTitle().toString();
                    boolean enabled = (Boolean) o;
                    Log log = Log.forName(logName);
                    log.setEnabled(enabled);
                } else {
                    handled = false;
                }
                break;
        }
        return handled;
    }

    /**
     * Shows the new value as the summary, then runs side effects for some keys. It always returns
     * true, so the framework stores values it sends. Direct calls from bindPreference and the
     * dialog handlers reuse it only to refresh the display and run those effects.
     */
    final Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String newValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // A value missing from the list's entry values gives index -1 and a null summary,
                // which clears the text.
                int index = listPreference.findIndexOfValue(newValue);
                CharSequence summary = null;
                if (index >= 0) {
                    CharSequence[] entries = listPreference.getEntries();
                    summary = entries[index];
                }
                preference.setSummary(summary);
            } else {
                // For all other preferences, set the summary to the value's simple string representation.
                preference.setSummary(newValue);
            }
            boolean oldValue;
            switch (preference.getKey()) {
                case "pref_app_mode":
                    // The framework stores the new value only after this listener returns, so it
                    // is written here first and the getString just below reads the new mode.
                    // During the initial bind the value already came from prefs, so nothing is
                    // written.
                    if (preferencesReady) {
                        prefs.edit().putString("pref_app_mode", newValue).apply();
                    }
                    // Defaults to "2". Mode 0 locks portrait; any other parsed value allows user
                    // rotation. A value that is not a number would make parseInt throw.
                    int index = Integer.parseInt(prefs.getString("pref_app_mode", "2"));
                    if (index == 0) {
                        flipboardActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        flipboardActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }

                    // Detects tablet mode again from the updated prefs. A restart is offered only
                    // on a user change that flips isTablet.
                    oldValue = FlipboardApplication.instance.isTablet;
                    FlipboardApplication.instance.detectTabletMode(prefs);

                    if (preferencesReady && oldValue != FlipboardApplication.instance.isTablet) {
                        restartApp();
                    }
                    break;
                case "pref_font_size":
                    if (preferencesReady) {
                        // Written first for the same reason as the app mode, so updateFontScale
                        // sees the new size.
                        prefs.edit().putString("pref_font_size", newValue).apply();
                    }
                    FlipboardApplication.instance.updateFontScale();
                    if (fontSizeChanged)
                        flipboardActivity.restartActivity();
                    fontSizeChanged = true;
                    break;
                case "pref_key_text_override":
                case "pref_key_first_launch_experiment_override":
                    // Text and first-launch experiment overrides only take effect after a restart,
                    // offered on user changes only.
                    if (preferencesReady) {
                        restartApp();
                    }
                    break;
                case "pref_key_item_action_bar_treatment_group":
                    if (preferencesReady) {
                        String group = (String) value;
                        // Group "0" prompts a restart; any other group is applied at once without
                        // a restart.
                        if ("0".equals(value)) {
                            restartApp();
                        } else {
                            Experiments.applyItemActionBarTreatment(group, false);
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Only for string-valued entries: getString throws ClassCastException if the key holds another
     * type, and a missing key is passed as an empty string.
     */
    private void bindPreference(Preference preference) {
        // Binds the preference's summary to its value: the summary is updated now
        // and again whenever the value changes.

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryUpdater);
        // Trigger the listener immediately with the preference's current value.
        summaryUpdater.onPreferenceChange(preference, prefs.getString((preference.getKey()), ""));
    }

    /**
     * A result code of 10 refreshes the read-later summary. Otherwise request code 2 refreshes the
     * cache summary and request code 4 the muted-sources summary. Each branch looks its entry up
     * by key, so that entry must be on this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 10) {
            updateSummary("pref_read_later");
        } else if (requestCode == 2) {
            Preference cachePreference = findPreference("pref_content_cache");
            updateSummary(cachePreference);
        } else if (requestCode == 4) {
            Preference preference = findPreference("pref_muted_sources");
            updateSummary(preference);
        }
    }

    // Services/internationalizaton
    final void loadContentGuide(final boolean showPicker) {
        // Detaching the old observer first keeps repeated calls from stacking observers that would
        // each react to the same load.
        if (contentGuideFile != null) {
            contentGuideFile.removeObserver(contentGuideObserver);
        }
        contentGuideObserver = new RemoteWatchedFile.Observer() {
            @Override
            public void onLoad(final String url, byte[] data, final boolean updated) {
                final ConfigContentGuide guide = JsonSerializationWrapper.fromJson(data, ConfigContentGuide.class);

                // A guide or editions list that fails to parse is logged and warmUp is called; no
                // picker or summary change follows.
                if (guide == null || guide.editions == null) {
                    Log.mainLog.error("Failed to load valid content guide, it or its sections is null");

                    getString(R.string.failure_try_again);
                    FlipboardManager.warmUp();
                } else {
                    if (showPicker) {
                        // With the picker the observer detaches right away, so later reloads of
                        // the file do not open the dialog again.
                        contentGuideFile.removeObserver(contentGuideObserver);
                        flipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                final List<ConfigEdition> editions = guide.editions;
                                ConfigEdition defaultEdition = new ConfigEdition();
                                defaultEdition.displayName = getString(R.string.say_current);
                                defaultEdition.language = "language_system";
                                defaultEdition.locale = "locale_system";
                                // Inserts a "current" system entry at index 0 of the guide's own
                                // list, shifting every edition up by one. Three editions therefore
                                // give four options, with the system entry first.
                                editions.add(0, defaultEdition);
                                int count = editions.size();
                                CharSequence[] options = new CharSequence[count];
                                // Stays 0, the system entry, when no edition is marked current. If
                                // several are marked, the last one wins.
                                int currentEdition = 0;
                                int i = 0;
                                for (ConfigEdition edition : editions) {
                                    options[i] = edition.displayName != null ? edition.displayName : "";
                                    if (edition.currentEdition) {
                                        currentEdition = i;
                                    }
                                    i++;
                                }

                                final ConfigEdition r = editions.get(currentEdition);
                                new FLAlertDialog.Builder(activity)
                                        .setTitle(R.string.international_content_guide_prompt)
                                        .setSingleChoiceItems(options, currentEdition, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                final ConfigEdition edition = editions.get(which);
                                                // The flags are flipped on the edition objects in
                                                // memory before the reload.
                                                r.currentEdition = false;
                                                edition.currentEdition = true;

                                                FLProgressDialogFragment frag = new FLProgressDialogFragment();
                                                frag.setMessage(R.string.please_wait);
                                                frag.show(flipboardActivity.getSupportFragmentManager(), "progress");
                                                // Runs the pending transaction now, so the progress
                                                // fragment is attached and can be found by its
                                                // "progress" tag when the next load completes.
                                                flipboardActivity.getSupportFragmentManager().executePendingTransactions();
                                                String language = edition.language;
                                                String locale = edition.locale;
                                                SharedPreferences.Editor editor = flipboardManager.settingsPrefs.edit();
                                                // The system entry removes both keys; any other
                                                // edition stores its language and locale.
                                                if (language.equals("language_system") && locale.equals("locale_system")) {
                                                    editor.remove("content_guide_language").remove("content_guide_locale");
                                                } else {
                                                    editor.putString("content_guide_language", language).putString("content_guide_locale", locale);
                                                }
                                                editor.apply();
                                                // Locks the shared watched-files map while fetching
                                                // and reloading the guide entry.
                                                synchronized (flipboardManager.watchedFiles) {
                                                    if (flipboardManager.watchedFiles.get("contentGuide.json") != null) {
                                                        flipboardManager.watchedFiles.get("contentGuide.json").reload();
                                                    }
                                                }
                                                // Registers a new observer without the picker; its
                                                // next load finishes the flow on the main thread.
                                                loadContentGuide(false);
                                            }
                                        })
                                        .show();
                            }
                        });
                    } else {
                        // Stores the editions on the manager before the UI update below, so
                        // updateSummary reads the new current edition.
                        flipboardManager.setCurrentEditions(guide.editions);
                        flipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                FLProgressDialogFragment frag = (FLProgressDialogFragment) flipboardActivity.getSupportFragmentManager().findFragmentByTag("progress");
                                // dismissAllowingStateLoss works even if the activity has already
                                // saved its state.
                                if (frag != null) frag.dismissAllowingStateLoss();
                                updateSummary("pref_international_content_guides");
                                if (finishOnDone) {
                                    flipboardActivity.setResult(FlipboardActivity.RESULT_OK);
                                    flipboardActivity.finish();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onMaintenance(String url) {
                FlipboardActivity.activityLog.warn("fail loading sections.json, maintenance: %s", url);
                // During maintenance no retry happens here; the pending toast is shown.
                flipboardManager.showPendingToast();

            }

            @Override
            public void onError(String url) {
                FlipboardActivity.activityLog.warn("fail loading sections.json: %s", url);
                getString(R.string.failure_try_again);
                FlipboardManager.warmUp();
            }
        };
        // watchFile returns the watched file kept for later removal; the observer is called on
        // each load.
        contentGuideFile = flipboardManager.watchFile("contentGuide.json", contentGuideObserver);
    }

    // Dev preferences
    public static SectionPageTemplate selectedSectionTemplate;

    /**
     * Shows every known server URL plus a label for adding one, sorted, with the current URL
     * checked. Tapping position 0 opens an add-URL dialog; the list reopens once that dialog
     * closes. OK stores a changed choice with the merged set and prompts a restart; reset goes
     * back to the default and clears user URLs.
     */
    final void showServerBaseUrlDialog() {
        final HashSet<String> baseUrls = (HashSet<String>) prefs.getStringSet("server_base_urls", new HashSet<String>());
        baseUrls.addAll(FLPreferenceFragment.defaultServerBaseUrls);
        final String currentUrl = prefs.getString("server_baseurl", "https://prod.newsapp.example");
        // toArray into a larger array fills the first n slots and sets slot n to null; that last
        // slot then gets the add-new label before sorting.
        final String[] urls = baseUrls.toArray(new String[baseUrls.size() + 1]);
        urls[urls.length - 1] = getString(R.string.new_ellipsis);
        Arrays.sort(urls);
        // -1 when the current URL is not in the list, leaving no item checked.
        int selected = Arrays.asList(urls).indexOf(currentUrl);
        new FLAlertDialog.Builder(activity)
                .setTitle(R.string.base_url_prompt)
                .setSingleChoiceItems(urls, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            dialog.dismiss();
                            final FLPreferenceFragment fragment = FLPreferenceFragment.this;
                            View enterServer = View.inflate(fragment.getActivity(), R.layout.dialog_et_view, null);
                            final FLEditText et = (FLEditText) enterServer.findViewById(R.id.edit_text);
                            et.setHint(R.string.settings_flipmag_proxy_server_hint);
                            et.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                            // The first '.' in the template is at index 8, right after the scheme,
                            // so the cursor lands where the host name is typed.
                            String base = "https://.newsapp.example";
                            int dot = base.indexOf('.');
                            et.setText(base);
                            et.setSelection(dot);
                            new FLAlertDialog.Builder(fragment.activity)
                                    .setTitle(R.string.base_url_prompt_title)
                                    .setView(enterServer)
                                    .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            HashSet<String> baseUrls = (HashSet<String>) fragment.prefs.getStringSet("server_base_urls", new HashSet<String>());
                                            baseUrls.add(et.getText().toString().trim().replace(" ", ""));
                                            // Stores the grown set and its size together in one
                                            // apply.
                                            fragment.prefs.edit().remove("server_base_urls").putStringSet("server_base_urls", baseUrls).putInt("server_base_urls_size", baseUrls.size()).apply();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // Runs on every dismiss, including Cancel, so the list
                                            // reopens and shows any URL just added.
                                            fragment.showServerBaseUrlDialog();
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selected = ((FLAlertDialog) dialog).getCheckedItemPosition();
                        String newServer = urls[selected];
                        // Choosing the current URL again writes nothing and asks for no restart.
                        if (!newServer.equals(currentUrl)) {
                            // Persists the merged set, so the default URLs are stored along with
                            // the user's.
                            prefs.edit().putString("server_baseurl", newServer)
                                    .putStringSet("server_base_urls", baseUrls)
                                    .putInt("server_base_urls_size", baseUrls.size())
                                    .apply();
                            summaryUpdater.onPreferenceChange(findPreference("server_baseurl"), newServer);
                            restartApp();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.reset_to_default, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reset writes the default server, an empty user set and a count of 0.
                        prefs.edit().putString("server_baseurl", "https://prod.newsapp.example")
                                .putStringSet("server_base_urls", new HashSet<String>())
                                .putInt("server_base_urls_size", 0)
                                .apply();
                        summaryUpdater.onPreferenceChange(findPreference("server_baseurl"), "https://prod.newsapp.example");
                        restartApp();
                    }
                })
                .create().show();
    }

    /**
     * Stores the version, refreshes its summary, then nulls the cached user agent and version
     * override fields so they no longer hold values from the previous version.
     */
    final void setAppVersionOverride(String version) {
        prefs.edit().putString("app_version_value", version).apply();
        summaryUpdater.onPreferenceChange(findPreference("app_version_value"), version);
        FlipboardApplication.instance.userAgent = null;
        FlipboardManager.sharedInstance.appVersionOverride = null;
    }

    /**
     * Same flow as showServerBaseUrlDialog, using the ad server keys and getDefaultAdServerUrl for
     * reset.
     */
    final void showAdServerDialog() {
        final HashSet<String> adServerBaseUrls = (HashSet<String>) prefs.getStringSet("ad_server_base_urls", new HashSet<String>());
        adServerBaseUrls.addAll(FLPreferenceFragment.defaultAdServerBaseUrls);
        final String currentUrl = prefs.getString("adserver_baseurl", "https://ad.newsapp.example");
        final String[] urls = adServerBaseUrls.toArray(new String[adServerBaseUrls.size() + 1]);
        urls[urls.length - 1] = getString(R.string.new_ellipsis);
        Arrays.sort(urls);
        int selected = Arrays.asList(urls).indexOf(currentUrl);
        new FLAlertDialog.Builder(activity)
                .setTitle(R.string.ad_base_url_prompt)
                .setSingleChoiceItems(urls, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            dialog.dismiss();
                            final FLPreferenceFragment fragment = FLPreferenceFragment.this;
                            View enterServer = View.inflate(fragment.getActivity(), R.layout.dialog_et_view, null);
                            final FLEditText et = (FLEditText) enterServer.findViewById(R.id.edit_text);
                            et.setHint(R.string.settings_flipmag_proxy_server_hint);
                            et.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                            // Here the first '.' is at index 7, just after the shorter scheme.
                            String base = "http://.newsapp.example";
                            int dot = base.indexOf('.');
                            et.setText(base);
                            et.setSelection(dot);
                            new FLAlertDialog.Builder(fragment.activity)
                                    .setTitle(R.string.base_url_prompt_title)
                                    .setView(enterServer)
                                    .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            HashSet<String> baseUrls = (HashSet<String>) fragment.prefs.getStringSet("ad_server_base_urls", new HashSet<String>());
                                            baseUrls.add(et.getText().toString().trim().replace(" ", ""));
                                            // Stores the grown ad set and its size in one apply.
                                            fragment.prefs.edit().remove("ad_server_base_urls").putStringSet("ad_server_base_urls", baseUrls).putInt("ad_server_base_urls_size", baseUrls.size()).apply();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            fragment.showAdServerDialog();
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selected = ((FLAlertDialog) dialog).getCheckedItemPosition();
                        String newServer = urls[selected];
                        if (!newServer.equals(currentUrl)) {
                            prefs.edit().putString("adserver_baseurl", newServer)
                                    .putStringSet("ad_server_base_urls", adServerBaseUrls)
                                    .putInt("ad_server_base_urls_size", adServerBaseUrls.size())
                                    .apply();
                            summaryUpdater.onPreferenceChange(findPreference("adserver_baseurl"), newServer);
                            restartApp();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.reset_to_default, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        prefs.edit().putString("adserver_baseurl", FLPreferenceFragment.getDefaultAdServerUrl())
                                .putStringSet("ad_server_base_urls", new HashSet<String>())
                                .putInt("ad_server_base_urls_size", 0)
                                .apply();
                        summaryUpdater.onPreferenceChange(findPreference("adserver_baseurl"), FLPreferenceFragment.getDefaultAdServerUrl());
                        restartApp();
                    }
                })
                .create().show();
    }

    /**
     * Index 0 means no override and the last entry opens free-text entry. showLocaleDialog
     * compares against these exact strings.
     */
    public final static String[] localeOptions = new String[]{
            "System Provided",
            "en_US",
            "en_UK",
            "en_AU",
            "en_CA",
            "fr_FR",
            "de_DE",
            "es_ES",
            "it_IT",
            "nl_NL",
            "ja_JP",
            "zh_CN",
            "zh_TW",
            "zh_HK",
            "ko_KR",
            "pt_BR",
            "pt_PT",
            "Custom..."
    };

    /**
     * Index 0 clears the override and index 1 applies the fixed override value in
     * onPreferenceTreeClick.
     */
    public final static String[] locationOptions = new String[]{
            "No Override",
            "China"
    };

    /**
     * Checks the stored locale if it is one of the presets. A stored value that is not a preset is
     * added at the top and checked. Picking a preset or the no-override entry saves it and prompts
     * a restart; Custom asks for free text.
     */
    final void showLocaleDialog() {
        final String currentLocale = prefs.getString("locale_override", null);
        int selected = 0;
        // Starts at 1 so the no-override label is never matched against a stored value.
        for (int i = 1; i < localeOptions.length; i++) {
            if (localeOptions[i].equals(currentLocale)) {
                selected = i;
            }
        }
        String[] options;
        // For a stored value not in the list, say sv_SE, the array grows to 19 items with sv_SE at
        // index 0. selected stays 0, so it shows as checked.
        if (selected != 0 || currentLocale == null || currentLocale.equals(localeOptions[0])) {
            options = localeOptions;
        } else {
            options = new String[localeOptions.length + 1];
            options[0] = currentLocale;
            System.arraycopy(localeOptions, 0, options, 1, localeOptions.length);
        }
        final String[] finalOptions = options;
        new FLAlertDialog.Builder(activity)
                .setTitle(R.string.request_locale_prompt)
                .setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String locale = finalOptions[which];
                        // Custom opens a text dialog pre-filled with the stored locale; Cancel
                        // reopens this list.
                        if ("Custom...".equals(locale)) {
                            dialog.dismiss();

                            View enterLocale = View.inflate(getActivity(), R.layout.dialog_et_view, null);
                            final FLEditText et = (FLEditText) enterLocale.findViewById(R.id.edit_text);
                            et.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            et.setHint("en_US");
                            et.setText(currentLocale);
                            new FLAlertDialog.Builder(activity)
                                    .setTitle("Enter a locale:")
                                    .setView(enterLocale)
                                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String clean = et.getText().toString().trim().replace(" ", "");

                                            // An empty entry removes the override, so the summary
                                            // shows "System Provided" again.
                                            if (clean.isEmpty()) {
                                                prefs.edit().remove("locale_override").apply();
                                            } else {
                                                prefs.edit().putString("locale_override", clean).apply();
                                            }
                                            et.setText(clean);
                                            updateSummary("locale_override");
                                            restartApp();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showLocaleDialog();
                                        }
                                    })
                                    .show();
                        } else {
                            // The no-override label removes the key instead of storing the label.
                            if ("System Provided".equals(locale)) {
                                prefs.edit().remove("locale_override").apply();
                            } else {
                                prefs.edit().putString("locale_override", locale).apply();
                            }
                            updateSummary("locale_override");
                            restartApp();
                        }
                    }
                }).show();
    }

    /**
     * Lists "Not forced" at index 0 followed by each template name, so item i maps to template i -
     * 1. With three templates there are four items, and picking item 2 selects template 1.
     */
    private void showSectionTemplateDialog() {
        List<SectionPageTemplate> templates = FlipboardApplication.instance.layoutsForScreen;
        String[] options = new String[templates.size() + 1];
        options[0] = "Not forced";
        int i = 0;
        for (SectionPageTemplate template : templates) {
            options[++i] = template.name;
        }
        new FLAlertDialog.Builder(activity)
                .setTitle(R.string.section_template_prompt)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            selectedSectionTemplate = null;
                        } else {
                            // The list is read again at click time, so it must have the same order
                            // as when the dialog was built.
                            selectedSectionTemplate = FlipboardApplication.instance.layoutsForScreen.get(which - 1);
                        }
                        updateSummary("pref_key_force_section_template");
                    }
                }).show();
    }


    public static String getDefaultAdServerUrl() {
        return "https://ad.newsapp.example";
    }

    /**
     * Only asks. "Later" dismisses with nothing else done; "now" restarts the task at
     * LaunchActivity.
     */
    final void restartApp() {
        new FLAlertDialog.Builder(activity)
                .setMessage(R.string.restart_prompt)
                .setNegativeButton(R.string.restart_later, null)
                .setPositiveButton(R.string.restart_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FlipboardApplication.restartTask(activity, new Intent(activity, LaunchActivity.class));
                    }
                })
                .show();
    }
}
