package flipboard.service;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.google.android.libraries.internal.iambored.client.BoredClient;

import flipboard.activities.ContentDrawerActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.MainActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.TOCActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.io.NetworkManager;
import flipboard.model.LengthenURLResponse;
import flipboard.notifications.NotificationIntentHelper;
import flipboard.remoteservice.RemoteServiceUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipItUtil;
import flipboard.util.Log;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Launched when something clicks on a flipboard:// or sstream:// url on the system.
 */
public class FlipboardUrlHandler extends Activity {
    /**
     * Logger named "urlhandler" for debug and info traces; warnings about bad URIs go to
     * Log.mainLog instead.
     */
    private static Log log = Log.forName("urlhandler");

    /**
     * The branches are tested in order, so a notification usage bundle wins over an sstream
     * scheme, which wins over a "from" query parameter, then utm_source=email, then the intent
     * extra. Each branch sets two values that can differ: flipboardNavFrom, which is passed to
     * handleUrl, and foregroundTag. For example, from=widget gives navFrom "widget" but tag
     * "flipboard_data_lib".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        Uri data = i.getData();
        String flipboardNavFrom;

        // Only a notification-click intent carries this bundle; its presence alone marks the
        // launch as a push notification, whatever the URI says.
        Bundle bundle = i.getBundleExtra("extra_notification_usage");
        if (bundle != null) {
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            event.set(UsageEvent.CommonEventData.method, "clicked");
            // Every key of the bundle is copied into the usage event unchanged, so whatever the
            // notification stored is reported with the click.
            for (String key : bundle.keySet()) {
                event.set(key, bundle.get(key));
            }
            // A missing timestamp reads as 0, so time_spent is only set for a positive receive
            // time; received at 1000 ms and clicked at 4500 ms gives 3500.
            long timeReceived = bundle.getLong("timeReceived", 0);
            if (timeReceived > 0) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                event.set(UsageEvent.CommonEventData.time_spent, Long.valueOf(timeSpent));
            }
            // A bundle carrying service_msg_id has its click reported to pushServiceManager before
            // the usage event is submitted.
            if (bundle.getString("service_msg_id") !=  null) {
                FlipboardManager.sharedInstance.pushServiceManager.onServiceMessageClicked();
            }
            event.submit();
            flipboardNavFrom = "pushNotification";
            FlipboardManager.sharedInstance.foregroundTag = "push_notification";
            // Dismisses the notification by the id in extra_notification_id; -1 is passed when
            // that extra is absent.
            NotificationIntentHelper.cancelNotification(this, i.getIntExtra("extra_notification_id", -1));
        } else if (data != null && data.getScheme() != null && data.getScheme().equals("sstream")) { // sstream
            flipboardNavFrom = "sstream";
            FlipboardManager.sharedInstance.foregroundTag = "sstream";
        } else if (data != null && data.getQueryParameter("from") != null) { // pushes from flipboard lib
            // The query value itself becomes the nav source, while the tag records only the
            // generic data-lib origin.
            flipboardNavFrom = data.getQueryParameter("from");
            FlipboardManager.sharedInstance.foregroundTag = "flipboard_data_lib";
        } else if (data != null && "email".equals(data.getQueryParameter("utm_source"))) {
            flipboardNavFrom = "email";
            FlipboardManager.sharedInstance.foregroundTag = "email";
        } else {
            // URL explicitly tags where it was from (e.g. flipboard.com link from app)
            flipboardNavFrom = i.getStringExtra("flipboard_nav_from");
            // With neither a known URI marker nor an explicit extra, the launch counts as an
            // external link.
            if (flipboardNavFrom == null) {
                flipboardNavFrom = "external_link";
            }
            // BoredClient.isBored changes only the tag; navFrom keeps the extra or
            // "external_link".
            if (BoredClient.isBored(i)) {
                FlipboardManager.sharedInstance.foregroundTag = "i_am_bored";
            } else {
                FlipboardManager.sharedInstance.foregroundTag = flipboardNavFrom;
            }
        }
        // The returned boolean is ignored and the activity finishes either way, so it never stays
        // visible; whatever handleUrl starts runs as its own activity.
        handleUrl(this, data, flipboardNavFrom, i);
        finish();
    }

    public static boolean handleUrl(final Context context, Uri url, final String navFrom, Intent i) {
        User user = FlipboardManager.sharedInstance.currentUser;
        if (user != null) {
            // Only the masked uid is logged, through Log.maskSecret(5, ...).
            Log.logApi(Log.Level.DEBUG, "Handle url, app user id is %s, url is %s", Log.maskSecret(5, user.uid), url);
        }
        if (i != null) {
            // Search launched through the platform search action: the query opens search only once
            // first launch is done; otherwise a toast explains and LaunchActivity is brought up
            // with CLEAR_TOP and SINGLE_TOP. Both paths return true.
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(i.getAction())) {
                // handle a Google Now launch of the app
                if (!FlipboardManager.sharedInstance.isFirstLaunch()) {
                    String query = i.getStringExtra(SearchManager.QUERY);
                    ActivityUtil.openSearch((FlipboardUrlHandler) context, query);
                } else {
                    // show a toast saying this isn't available if the app isn't set up
                    FLToast.makeText(context, Format.format(context.getString(R.string.google_now_toast_unavailable_first_launch), context.getString(R.string.flipboard)), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, LaunchActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
                return true;
            }

            // from system settings (data usage)
            if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(i.getAction())) {
                ActivityUtil.openSettingsSection(context, 0, "pref_reduce_data");
                return true;
            }

            // from notifications (system settings)
            if (Intent.ACTION_MAIN.equals(i.getAction()) && i.hasCategory(android.app.Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                ActivityUtil.openSettings(context, 1);
                return true;
            }
        }

        // Handle just launching the app
        if (url == null || url.getHost() == null || url.getHost().length() == 0) {
            Intent intent = LaunchActivity.createIntent(context);
            // NEW_TASK is needed because context may not be an activity; CLEAR_TOP drops screens
            // above an existing LaunchActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            boolean hasConfirmedEmailLoginIntent = false;

            // if we received a confirmed email parameter, pass it along to LaunchActivity
            if (url != null) {
                String confirmedEmailAddress = url.getQueryParameter("confirmedEmailAddress");
                if (!JavaUtil.isEmpty(confirmedEmailAddress)) {
                    intent.putExtra("confirmedEmailAddress", confirmedEmailAddress);
                    hasConfirmedEmailLoginIntent = true;
                }
            }

            context.startActivity(intent);

            // Notifications open only when no confirmed email was passed and context is an
            // Activity. The open is posted through FlipboardManager.post, so it runs after this
            // call returns and after LaunchActivity has been requested.
            if (!hasConfirmedEmailLoginIntent && context instanceof Activity) {
                // unless a confirmed email was passed along, also open the notifications
                final Activity activity = (Activity) context;
                FlipboardManager.sharedInstance.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityUtil.openNotifications(activity);
                    }
                });
            }
            return true;
        }

        // Handle sstream story item links
        if (url.getScheme().equals("sstream") && url.getHost() != null && url.getHost().equals("storyitem")) {
            Log.logApi(Log.Level.DEBUG, "Handle url from sstream/fliplib: %s", url.toString());
            String itemId = url.getLastPathSegment();
            String originSectionId = url.getQueryParameter("source");
            String sectionId = url.getQueryParameter("item_section_id");
            // Without item_section_id the item is shown in the source section, so the two ids
            // match and the origin extras below are skipped.
            if (sectionId == null) sectionId = originSectionId;

            User currentUser = FlipboardManager.sharedInstance.currentUser;
            // A user counts as new when not logged in and either has no sections or has only the
            // cover stories section first.
            boolean isNewUser = !currentUser.isLoggedIn() && (currentUser.sections.isEmpty() || currentUser.sections.get(0).isCoverStories());

            // A fresh user: take the login from the uri
            if (isNewUser) {
                // login with supplied credentials from query
                String uid = url.getQueryParameter("uid");
                String udid = url.getQueryParameter("udid");
                String tuuid = url.getQueryParameter("tuuid");
                FlipboardManager flip = FlipboardManager.sharedInstance;
                // replace the current login data with the ids from the uri if they name a different user
                if (uid != null && flip.currentUser != null && flip.currentUser.uid != null && !uid.equals(flip.currentUser.uid)) {
                    SharedPreferences prefs = flip.getUidPrefs();
                    flip.udid = udid;
                    flip.tuuid = tuuid;
                    prefs.edit().putString("uid", uid).putString("udid", udid).putString("tuuid", tuuid).putString("uidFrom", "sstream").apply();
                    flip.setCurrentUser(new User(uid));
                }
                // First launch is cleared for every new user, even when the ids were not replaced.
                flip.clearFirstLaunch();
                Log.logApi(Log.Level.DEBUG, "app user is fresh. Obtain userid from uri [userid: %s]", uid);
            }

            // Is this a section we don't know about?
            Section sectionObject = FlipboardManager.sharedInstance.currentUser.findSection(sectionId);
            if (sectionObject == null) {
                // An unknown item section is registered as pending, with its service name chosen
                // by isChinaBuild, so the detail screen can load it.
                String service = FlipboardManager.isChinaBuild ? "weibo" : "twitter";
                sectionObject = new Section(sectionId, url.getQueryParameter("title"), service, url.getQueryParameter("imageURL"), "true".equals(url.getQueryParameter("private")));
                FlipboardManager.sharedInstance.currentUser.addPendingSection(sectionObject);
            }
            Intent intent = ActivityUtil.createDetailIntent(context, itemId, sectionId, false, false, navFrom);
            // These extras tell the detail screen to fetch fresh content and that it was opened
            // from an sstream link.
            intent.putExtra("section_fetch_new", true);
            intent.putExtra("launched_by_sstream", true);
            intent.putExtra("launched_by_flipboard_activity", true);
            // When the item section differs from the source, the detail screen also gets the
            // origin id, and the origin section is added as pending if it is unknown.
            if (!sectionId.equals(originSectionId)) {
                intent.putExtra("extra_origin_section_id", originSectionId);
                String sourceSectionTitle = url.getQueryParameter("section_title");
                String title = url.getQueryParameter("title");
                if (title != null) {
                    intent.putExtra("extra_flipboard_button_title", title);
                }
                if (sourceSectionTitle == null) {
                    // Title fallback: section_title, then title, then the discover-category
                    // string; e.g. only title=News gives "News".
                    sourceSectionTitle = title != null ? title : context.getString(R.string.discover_category_flipboard);
                }
                // Add the source section if we don't know it yet
                FlipboardManager flip = FlipboardManager.sharedInstance;
                Section section = flip.currentUser.findSection(originSectionId);
                if (section == null) {
                    section = new Section(originSectionId, sourceSectionTitle, "flipboard", url.getQueryParameter("imageURL"), "true".equals(url.getQueryParameter("private")));
                    flip.currentUser.addPendingSection(section);
                }

            }
            context.startActivity(intent);

            // The tag is set again here because handleUrl is also reached from callers other than
            // onCreate.
            FlipboardManager.sharedInstance.foregroundTag = "sstream";

            return true;
        }

        String host = url.getHost();
        if (host != null && host.endsWith("flipboard.com")) {
            String path = url.getPath();
            // Web pages outside the librarian and library paths are resolved by section id:
            // "resolve/flipboard/url/" plus the whole URL, URL-encoded, opened as a section.
            if (!path.startsWith(context.getString(R.string.librarian_path)) && !path.startsWith(context.getString(R.string.library_path))) {
                Intent intent = ActivityUtil.createSectionIntent(context, "resolve/flipboard/url/" + HttpUtil.urlEncode(url.toString()), navFrom);
                context.startActivity(intent);
                return true;
            }
            // A library-path link with section_url is an email link: its click is logged and then
            // the embedded URL is handled.
            if (url.getQueryParameter("section_url") != null) {
                String sectionUrl = url.getQueryParameter("section_url");
                log.debug("section_url: %s", sectionUrl);

                // now we create a usage event for the click on link
                String utm_medium = url.getQueryParameter("utm_medium");
                String part = url.getQueryParameter("part");
                String position = url.getQueryParameter("position");
                String subPart = url.getQueryParameter("sub_part");

                // Builds target_id from part, position and sub_part; part=top, position=3,
                // sub_part=b gives "top/3/b", and position=3 alone gives "/3".
                StringBuilder sb = new StringBuilder();
                if (part != null) {
                    sb.append(part);
                }
                if (position != null) {
                    sb.append("/").append(position);
                }
                if (subPart != null) {
                    sb.append("/").append(subPart);
                }

                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.click,
                        UsageEvent.EventCategory.email,
                        UsageEvent.ProductType.notification);
                event.set(UsageEvent.CommonEventData.type, utm_medium)
                        .set(UsageEvent.CommonEventData.target_id, sb.toString())
                        .set(UsageEvent.CommonEventData.url, sectionUrl)
                        .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app);
                event.submit();

                // handle the section url like any other url
                if (sectionUrl.startsWith("flipboard://")) { // validation of flipboard section url
                    return handleUrl(context, Uri.parse(sectionUrl), navFrom, i);
                }
            }
        }

        // The host is compared ignoring case. The short link is lengthened on the io scheduler and
        // the answer handled on the main thread. true is returned before the answer arrives, so
        // the caller cannot tell whether it resolved.
        if (host != null && host.equalsIgnoreCase("flip.it")) {
            // Final copies so the anonymous observer can use the arguments later.
            final Context finalContext = context;
            final String finalFrom = navFrom;
            final Intent finalIntent = i;
            FlapClient.lengthenUrl(url.toString())
                    .subscribeOn(Schedulers.io())
                    .compose(NetworkManager.instance.<LengthenURLResponse>backgroundTransformer("lengthen url"))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter() {
                        @Override
                        public void onNext(Object o) {
                            LengthenURLResponse response = (LengthenURLResponse) o;
                            if (FlipItUtil.isValid(response)) {
                                LengthenURLResponse.Result result = response.result;
                                FlipItUtil.openResult(finalContext, result, finalFrom, finalIntent);
                            } else {
                                // A response that FlipItUtil.isValid rejects goes through the same
                                // toast as a network failure.
                                onError(new RuntimeException());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            FLToast toast = new FLToast(finalContext);
                            toast.setText(R.string.bad_flipit_url_message);
                            toast.show();
                        }
                    });
            return true;
        }

        // host cannot be null here, since a null or empty host returned earlier. It is lowercased,
        // so "ShowSection" matches "showsection".
        if ("flipboard".equalsIgnoreCase(url.getScheme())) {
            switch (host.toLowerCase()) {
                case "showtoc":
                    // openTocTab takes a tab index: 0 here, 3 for showconnectsocial.
                    ActivityUtil.openTocTab((Activity) context, 0);
                    return true;
                case "showhomefeed":
                    ActivityUtil.openFirstTab(context, navFrom);
                    return true;
                case "showfriendfinder":
                    String currentUserId = FlipboardManager.sharedInstance.currentUser.uid;
                    ActivityUtil.openUserActivity(context, currentUserId, "app_link");
                    return true;
                case "shownotificationsettings":
                    // Settings is started twice, with 0 and then 1, so page 1 ends on top of page
                    // 0.
                    ActivityUtil.openSettings(context, 0);
                    ActivityUtil.openSettings(context, 1);
                    return true;
                case "showcontentguide":
                    // Phone mode opens search with no term instead of the content drawer.
                    if (FlipboardApplication.instance.isPhoneMode()) {
                        ActivityUtil.openSearch((Activity) context, (String) null);
                    } else {
                        String selectionPath = url.getQueryParameter("selectionPath");
                        // The drawer is opened directly only over a TOC or section screen; any
                        // other context restarts LaunchActivity in a cleared task with the
                        // selection_path extra.
                        if (context instanceof TOCActivity || context instanceof SectionActivity) {
                            ContentDrawerActivity.open((Activity) context, selectionPath);
                        } else {
                            Intent intent = LaunchActivity.createIntent(context);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("selection_path", selectionPath);
                            context.startActivity(intent);
                        }
                    }
                    return true;
                case "showconnectsocial":
                    ActivityUtil.openTocTab((Activity) context, 3);
                    return true;
                case "showlibraryitem": {
                    String type = url.getQueryParameter("category");
                    String magazine = url.getQueryParameter("locale");
                    String itemType = url.getQueryParameter("contentType");
                    String itemId = url.getQueryParameter("itemId");
                    // The result of openLibraryItem is returned as is, so a library item it could
                    // not open makes handleUrl return false.
                    return RemoteServiceUtil.openLibraryItem(context, type, magazine, itemType, itemId);
                }
                case "showprofile":
                    // During first launch the flavor screen is reordered to the front instead of
                    // opening the profile.
                    if (FlipboardManager.sharedInstance.isFirstLaunch()) {
                        Intent intent = ActivityUtil.createFlavorIntent(context);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent);
                    } else {
                        // show the user their own profile
                        ActivityUtil.openHome((Activity) context);
                    }
                    return true;

                case "showsection": {
                    log.info("Launching section from flipboard:// link: " + url);
                    Log.logApi(Log.Level.DEBUG, "Handle url open section from flipboard:// link: %s", url);

                    // get sectionID
                    String path = url.getPath();
                    // The path must hold more than "/"; a path of "/" or "" is logged as bad, the
                    // switch breaks and false is returned.
                    if (path.length() > 1) {
                        // grab back parameter to supply to section launch later
                        String backUri = url.getQueryParameter("back");
                        // a '?' in the path splits the section id from the rest
                        String sectionId = path.substring(1, path.length());
                        int split = sectionId.indexOf('?');
                        if (split != -1) {
                            sectionId = sectionId.substring(0, split);
                        }
                        Section section = FlipboardManager.sharedInstance.currentUser.findSection(sectionId);
                        // lookup section object from id
                        if (section == null) {
                            // This is a pending section -- just opened from a web page
                            String sectionTitle = (i != null) ? i.getStringExtra("section_title") : null;
                            if (sectionTitle == null) {
                                sectionTitle = url.getQueryParameter("title");
                            }
                            section = new Section(sectionId, sectionTitle, "flipboard", url.getQueryParameter("imageURL"), "true".equals(url.getQueryParameter("private")));
                            FlipboardManager.sharedInstance.currentUser.addPendingSection(section);
                        }

                        // "?" means there is a URL to a page within a section
                        if (split != -1) {
                            // Setting lastLoadTime to 0 makes the section reload, so the page
                            // named after the '?' is fetched.
                            section.remoteidOverride = path.substring(1);
                            section.lastLoadTime = 0; // Always fetch
                        }

                        // Launch activity with intent
                        Intent intent;
                        // Cover stories on a non-tablet opens MainActivity on tab 0 with
                        // CLEAR_TOP; anything else opens a section screen by sectionData.remoteid.
                        if (section.isCoverStories() && !FlipboardApplication.instance.isTablet) {
                            // use MainActivity, starting on its first tab
                            intent = new Intent(context, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("key_start_tab", 0);
                        } else {
                            // create tab intent with an appropriate section loaded up
                            intent = ActivityUtil.createSectionIntent(context, section.sectionData.remoteid, navFrom);
                        }

                        String apiPartner = null;
                        if (i != null) {
                            // parentRemoteid is overwritten on every launch, with null when the
                            // extra is absent; when it is set, the section starts in a fresh
                            // cleared task.
                            section.parentRemoteid = i.getStringExtra("extra_pinned_item_id");

                            if (section.parentRemoteid != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }

                            apiPartner = i.getStringExtra("apiPartner");

                            // detect launch from samsung partner
                            int apiVersion = i.getIntExtra("apiVersion", 0);
                            if (apiPartner != null) {
                                if (apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2) {
                                    intent.putExtra("extra_launched_from_samsung", true);
                                }
                                FlipboardManager.sharedInstance.foregroundTag = "flipboard_data_lib";
                            } else if (sectionId.contains("sstreamitem")) {
                                intent.putExtra("extra_launched_from_samsung", true);
                            }
                            Log.logApi(Log.Level.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                        }

                        // detect my magazine launch from samsung flipboard section
                        if (apiPartner == null) {
                            String fromKey = url.getQueryParameter("from");
                            if (fromKey != null && fromKey.equals("samsung_my_magazine")) {
                                FlipboardManager.sharedInstance.foregroundTag = "flipboard_data_lib";
                                intent.putExtra("extra_launched_from_samsung", true);
                            }
                        }

                        // put the back section below the new one
                        if (backUri != null) {
                            // With a back parameter the back section is put below the new one, so
                            // Back returns to it instead of leaving the app.
                            Intent backIntent = ActivityUtil.createSectionIntent(context, backUri, "single_item_back");
                            TaskStackBuilder.create(context).addNextIntent(backIntent).addNextIntent(intent).startActivities();
                        } else {
                            // we launched from here so we don't want to clear the stack, we just want to open on top
                            context.startActivity(intent);
                        }

                        // still in first launch mode: remember to show the smartlink message
                        if (FlipboardManager.sharedInstance.isFirstLaunch()) {
                            Log.logApi(Log.Level.DEBUG, "Handle url: opened section but still in first launch mode");
                            // commit() writes the flag synchronously, so it is stored before this
                            // method returns.
                            FlipboardManager.sharedInstance.settingsPrefs.edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                        }

                        return true;
                    } else {
                        Log.mainLog.warn("Bad flipboard URI: uri=%s", url);
                    }
                    break;
                }
                case "addsection": {
                    log.info("Add section from flipboard:// link: " + url);
                    // get sectionID
                    String path = url.getPath();
                    if (path.length() > 1) {
                        // Unlike showsection, the id is the whole path after the slash, with no
                        // '?' split.
                        String sectionId = path.substring(1, path.length());
                        // lookup section object from id
                        Section section = FlipboardManager.sharedInstance.currentUser.findSection(sectionId);
                        // A section the user already has is left as it is, with no new subscribe,
                        // but the continue-reading message still shows.
                        if (section == null) {
                            section = new Section(sectionId, url.getQueryParameter("title"), "flipboard", url.getQueryParameter("imageURL"), "true".equals(url.getQueryParameter("private")));
                            String followFrom = url.getQueryParameter("from");
                            // The subscribe source comes from the "from" parameter, defaulting to
                            // "app_link".
                            if (followFrom == null) {
                                followFrom = "app_link";
                            }
                            // Add section to user
                            FlipboardManager.sharedInstance.currentUser.subscribeSectionWithOptions(section, true, true, followFrom);
                        }
                        if (context instanceof FlipboardActivity) {
                            FLToast.showMessage((FlipboardActivity) context, context.getResources().getString(R.string.continue_reading_message));
                        }
                        return true;
                    } else {
                        Log.mainLog.warn("Bad flipboard URI: uri=%s", url);
                    }
                    break;
                }
                case "authorize":
                    // Handle user flipboard login URL
                    if (!FlipboardManager.isChinaBuild) {
                        ActivityUtil.openTokenUri(context, url, "app_link");
                    }
                    return true;
                case "openurl":
                    // The url parameter is opened with ACTION_VIEW, so any app that handles that
                    // URI may take it.
                    String loadUrl = url.getQueryParameter("url");
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl)));
                    return true;
                case "showsignup":
                    if (FlipboardManager.sharedInstance.isFirstLaunch()) {
                        Intent intent = ActivityUtil.createFlavorIntent(context);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent);
                    } else {
                        // Past first launch, users with no account at all go to account selection
                        // without section picking; others go to the launch screen.
                        if (FlipboardManager.sharedInstance.currentUser.hasNoFlipboardAccount()) {
                            // if user does not have a flipboard account at all, open account selection activity, no section picking
                            ActivityUtil.openAccountSelection(context, false, "push_notification");
                        } else {
                            ActivityUtil.openLaunch(context);
                        }
                    }
                    return true;
                case "showverifyemail":
                    // The confirm-email prompt is bypassed before home opens, so home does not
                    // show it.
                    ConfirmEmailHeaderView.bypassConfirmEmailPrompt();
                    ActivityUtil.openHome((Activity) context);
                    return true;
                case "showsearch":
                    // Search needs an activity context; otherwise false is returned so the caller
                    // can treat the link as unhandled.
                    if (context instanceof Activity) {
                        ActivityUtil.openSearch((Activity) context, url.getQueryParameter("term"));
                        return true;
                    } else {
                        return false;
                    }
                case "showsignin":
                    String flapiServiceName = url.getQueryParameter("service");
                    if (flapiServiceName != null) {
                        // Only a literal "true", ignoring case, sets subscribe, and the extra is
                        // added only then.
                        boolean subscribe = "true".equalsIgnoreCase(url.getQueryParameter("subscribe"));
                        Intent intent = new Intent(context, ServiceLoginActivity.class);
                        intent.putExtra("service", flapiServiceName);
                        String from = url.getQueryParameter("from");
                        // The login screen records where it was opened from, defaulting to
                        // "usageSocialLoginOriginUrl".
                        intent.putExtra("extra_usage_login_opened_from", from != null ? from : "usageSocialLoginOriginUrl");
                        if (subscribe) {
                            intent.putExtra("subscribe", subscribe);
                        }

                        // For that one service, opened from end-of-article HTML in a detail
                        // screen, the detail screen is closed before login opens.
                        if ("nytimes".equalsIgnoreCase(flapiServiceName) && "flipmagEndOfArticleHTML".equalsIgnoreCase(url.getQueryParameter("from")) && (context instanceof DetailActivity)) {
                            ((Activity) context).finish();
                        }

                        String metered_service_token = url.getQueryParameter("token");
                        if (metered_service_token != null) {
                            // A token parameter is passed on to the login screen as
                            // extra_query_parameter_token.
                            intent.putExtra("extra_query_parameter_token", metered_service_token);
                        }

                        context.startActivity(intent);
                        return true;
                    }
                    else {
                        // Without a service name the link is logged and the switch breaks, so
                        // false is returned.
                        Log.mainLog.warn("No service launching sign in activity: uri=%s", url);
                    }
                    break;
                case "showtopicpicker": {
                    if (FlipboardManager.sharedInstance.isFirstLaunch()) {
                        Intent intent = ActivityUtil.createFlavorIntent(context);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent);
                    } else {
                        ActivityUtil.openLaunch(context);
                        // After the launch screen opens, the topic picker is added only when the
                        // topic locale is supported.
                        if (FlipboardManager.sharedInstance.isTopicLocaleSupported()) {
                            ActivityUtil.openInAppPicker(context, true, "app_link");
                        }
                    }
                    return true;
                }
            }
        } else {
            Log.mainLog.warn("not a flipboard:// scheme; %s", url);
        }
        // Reached by unknown commands, bad paths, a missing service name and web links that were
        // not routed above.
        return false;
    }
}
