/*
 * Reconciles the app's current user with an identity sent in by broadcast, either an oauth token
 * or a uid/tuuid pair, plus an optional list of category names. onReceive reads the extras and
 * lowercases the categories. It then either sends the token to a conversion request whose success
 * callback calls syncUser, or calls syncUser directly with the received ids and the manager's own
 * udid. syncUser adds an account section when the ids match, or broadcasts the app's ids back when
 * they differ. For a user without a valid uid it adopts the received ids, fetches state and
 * subscribes matching first-run sections. The oauthToken field is written by onReceive and read
 * later by syncUser.
 */
package flipboard.sstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.app.FlipboardApplication;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives the SStream broadcast and syncs the app's user with the userid, oauth token
 * and news stream (sstream) categories carried by the intent.
 */
public class SstreamBroadcastReceiver extends BroadcastReceiver {
    public static final Log log = Log.forName("sstream");
    /**
     * Holds the token from the latest broadcast. syncUser reads it to decide whether first-launch
     * state is cleared, and onReceive sets it before either path can reach syncUser.
     */
    private String oauthToken = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String uid = intent.getStringExtra("uid");
        String tuuid = intent.getStringExtra("tuuid");
        final String loggedInService = intent.getStringExtra("logged_in_to_service");
        oauthToken = intent.getStringExtra("oauth_token");
        final List<String> categories = new ArrayList<>();

        // Categories are collected only when sync_categories is true; otherwise the list stays
        // empty and syncUser skips first-run section setup. Lowercasing with Locale.US lets "News"
        // match a section title that syncUser lowercases before comparing.
        if (intent.getBooleanExtra("sync_categories", false)) {
            ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("news_stream_categories");
            if (stringArrayListExtra != null) {
                for (String category : stringArrayListExtra) {
                    categories.add(category.toLowerCase(Locale.US));
                }
            }
        }

        String maskedTuuid = Log.maskSecret(6, tuuid);
        String maskedToken = Log.maskSecret(6, oauthToken);
        Log.logApi(Log.Level.DEBUG, "api broadcast received, uid: %s, tuuid %s, serviceName %s, oauthToken %s",
                uid, maskedTuuid, loggedInService, maskedToken);
        final User user = FlipboardManager.sharedInstance.currentUser;

        // A token takes priority: when one arrives, the uid and tuuid extras are ignored and the
        // ids come from the conversion result instead. Without a token, both uid and tuuid must be
        // non-null, or nothing is synced.
        if (oauthToken != null) {
            Log.logApi(Log.Level.DEBUG, "Converting token to userid, session id tuple ...");
            Flap.TypedResultObserver vob = new Flap.TypedResultObserver() {

                @Override
                public final void notifySuccess(Object result) {
                    Map<String, String> obj = (Map<String, String>) result;
                    // only the keys are logged, the values hold session ids
                    Log.mainLog.debug("ConvertToken success %s", obj != null ? obj.keySet() : null);
                    String userid = JavaUtil.getString(obj, "userid");
                    String udid = JavaUtil.getString(obj, "udid");
                    String tuuid = JavaUtil.getString(obj, "tuuid");
                    Log.logApi(Log.Level.DEBUG, "ConvertToken success. Userid is %s", userid);
                    // Runs inside the request callback, after onReceive has returned, and uses the
                    // user captured before the request was started.
                    syncUser(user, userid, udid, tuuid, loggedInService, categories);
                }

                @Override
                public final void notifyFailure(String errorMessage) {
                    Log.mainLog.error("ConvertToken failure %s", errorMessage);
                    Log.logApi(Log.Level.ERROR, "ConvertToken failure %s", errorMessage);
                }
            };
            FlipboardManager.sharedInstance.new ConvertTokenRequest(user).start(oauthToken, vob);
        } else if (uid != null && tuuid != null) {
            Log.logApi(Log.Level.DEBUG, "Received userid without authtoken, session id tuple, now sync user ...");
            // The broadcast carries no udid here, so the manager's current udid is passed through.
            syncUser(user, uid, FlipboardManager.sharedInstance.udid, tuuid, loggedInService, categories);
        } else {
            Log.logApi(Log.Level.ERROR, "no user info found to sync user state");
        }
    }

    final void syncUser(final User user, String uid, String udid, String tuuid, final String serviceName, List<String> categories) {
        // There are three outcomes. A matching uid only adds the service's account section. A
        // different or null uid keeps the app's identity and broadcasts it back. A user without a
        // valid uid adopts the received identity.
        if (user.hasValidUid()) {
            if (uid != null && user.uid.equals(uid)) {
                addAccountSection(user, serviceName, "sstream_default");
                Log.logApi(Log.Level.DEBUG, "Userid synced from api is the same as app userid. Add new service %s", serviceName);
            } else {
                String maskedUid = Log.maskSecret(3, uid);
                Log.logApi(Log.Level.DEBUG, "Userid synced from api is %s, but app already has userid %s, fire SStream intent to sync app userid %s",
                        maskedUid, user.uid, user.uid);
                FlipboardUtil.broadcastUserSync(user.uid, FlipboardManager.sharedInstance.tuuid, null, false);
            }
        } else {
            Log.logApi(Log.Level.DEBUG, "App does not have userid yet. Setting it up ...");
            // First-launch state is cleared only on the uid/tuuid path, where no token was
            // received.
            if (oauthToken == null) {
                FlipboardManager.sharedInstance.clearFirstLaunch();
            }

            // A null uid or "0" counts as no identity, so nothing is stored or fetched, but the
            // categories below are still applied.
            if (uid != null && !uid.equals("0")) {
                FlipboardManager.sharedInstance.setCurrentUser(user);

                // Stores tuuid and udid in uid-prefs and also sets them on the shared manager, so
                // the adopted ids are kept both on disk and in memory.
                FlipboardApplication.instance.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE).edit()
                        .putString("tuuid", tuuid)
                        .putString("udid", udid)
                        .apply();
                if ("Sstream".equalsIgnoreCase("Sstream")) {
                    FlipboardManager.sharedInstance.tuuid = tuuid;
                }
                if ("Sstream".equalsIgnoreCase("Sstream")) {
                    FlipboardManager.sharedInstance.udid = udid;
                }

                user.setUid(uid);
                // The observer adds the account section only when the user reports SYNC_SUCCEEDED
                // and ignores every other message. It is registered before fetchState is called.
                user.addObserver(new Observer() {
                    @Override
                    public final void onNotify(Object observer, Object arg, Object param) {

                        User.Message msg = (User.Message) arg;
                        if (msg == User.Message.SYNC_SUCCEEDED) {
                            Log.logApi(Log.Level.DEBUG, "App down sync succeeded");
                            addAccountSection(user, serviceName, "sstream_default");
                        }
                    }
                });
                SstreamBroadcastReceiver.log.info("SstreamBroadcastReceiver: Down sync");
                user.fetchState((Observer<User, User.Message, Object>) null);
            }
            if (categories != null && categories.size() > 0) {
                ConfigFirstLaunch firstLaunchConfig = FlipboardManager.sharedInstance.getFirstLaunchConfig();
                if (firstLaunchConfig != null) {
                    // Add sections with explicit flag, finished
                    int numExplicitSelected = 0;
                    if (!categories.isEmpty()) {
                        // Each offered first-run section whose lowercased title is in the
                        // categories is subscribed and counted. For example, three matches for
                        // ["tech","sports","news"] give numExplicitSelected 3, and the method
                        // returns before the config is applied. With two matches, the config is
                        // applied with a count of 2.
                        for (FirstRunSection section1 : firstLaunchConfig.SectionsToChooseFrom) {
                            if (categories.contains(section1.title.toLowerCase())) {
                                Section section = new Section(section1, section1.title);
                                user.subscribeSectionWithOptions(section, true, true, "sstream_default");
                                section.finished = true;
                                numExplicitSelected++;
                            }
                        }
                        if (numExplicitSelected >= 3) { // enough sections chosen, skip the first-run sections
                            return;
                        }
                    }
                    // Receives the count of explicit matches, which may be 0, together with the
                    // same sstream_default reason used for those subscriptions.
                    user.applyFirstLaunchConfig(firstLaunchConfig, numExplicitSelected, "sstream_default");
                }
            }
        }
    }

    final void addAccountSection(final User user, final String serviceName, final String reason) {
        // Nothing happens for a null service name. Otherwise the section is added only after the
        // state fetch succeeds and the user holds an account for that service. A failed fetch is
        // silently ignored.
        if (serviceName != null) {
            user.fetchState(new Flap.TypedResultObserver() {
                @Override
                public final void notifySuccess(Object result) {
                    Account account = user.getAccount(serviceName);
                    if (account != null) {
                        Section section = new Section(account.userService);
                        section.finished = true;
                        user.subscribeSectionWithOptions(section, true, true, reason);
                    }
                }

                @Override
                public final void notifyFailure(String errorMessage) {

                }
            });
        }
    }
}
