package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.QueuedWork;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.section.SectionFragment;
import flipboard.io.NetworkManager;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;
import flipboard.util.ActivityUtil;
import flipboard.util.SocialHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen: a changed setting outlives a restart; notification settings; blocked users; the developer server switch; crash reports. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {
    @Rule
    public final ApiServer server = new ApiServer();
    @Rule
    public final ApiServer otherServer = new ApiServer();

    @Before
    public void startApp() throws Exception {
        // the API clients of an earlier test in this JVM still point at its server
        ReflectionHelpers.setStaticField(FlapClient.class, "network", null);
        AppLauncher.writeSettings(server.baseUrl());
        RuntimeEnvironment.getApplication();
        // the system's sticky broadcast of the connection, which the app listens for
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.getConfigSettings().UsageV2Host.startsWith(server.baseUrl()), 10000));
    }

    @Test
    public void reducedDataIsKeptAcrossRestart() throws Exception {
        SettingsActivity settings = openSettings(0, "pref_reduce_data");
        // the dialog opened for the key; its last row is "Wi-Fi only"
        choose(dialog(), 2);
        assertTrue(settings.isFinishing());

        restartApp();
        assertEquals("disabled", NetworkManager.instance.mobileData);
        FLPreferenceFragment general = (FLPreferenceFragment) openSettings(0, null).getFragmentManager().findFragmentById(R.id.settings_content);
        assertEquals(settings.getString(R.string.save_data_best_eu), general.findPreference("pref_reduce_data").getSummary().toString());
    }

    @Test
    public void switchedServerGetsTheRequests() throws Exception {
        openSettings(4, "server_baseurl");
        // row 0 ("new") asks for an address, then the list comes back with it
        choose(dialog(), 0);
        FLAlertDialog prompt = dialog();
        AppLauncher.find(prompt.getWindow().getDecorView(), FLEditText.class).setText(otherServer.baseUrl());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        FLAlertDialog list = dialog();
        choose(list, indexOf(list, otherServer.baseUrl()));
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertEquals(otherServer.baseUrl(), FlipboardManager.sharedInstance.settingsPrefs.getString("server_baseurl", null));

        // the first server now answers nothing, so a feed that loads came from the new one
        server.admin("maintenance", "{\"on\": true}");
        Section section = new Section("flipboard/topic%2Ftechnology", "Technology", "flipboard", null, false);
        section.updateNow(true);
        assertTrue(AppLauncher.idleUntil(() -> section.items != null && !section.items.isEmpty(), 10000));
    }

    @Test
    public void notificationSettingsComeFromConfigAndChangesAreKept() throws Exception {
        FlipboardManager manager = FlipboardManager.sharedInstance;
        assertTrue(AppLauncher.idleUntil(() -> manager.getConfigService("flipboard") != null, 10000));
        AtomicBoolean loggedIn = new AtomicBoolean();
        manager.loginWithPassword("mira@example.com", "reading1", (sender, message, data) -> loggedIn.set(true));
        assertTrue(AppLauncher.idleUntil(loggedIn::get, 10000));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                ActivityUtil.createSettingsIntent(RuntimeEnvironment.getApplication(), 1, null)).setup();
        AppLauncher.idle();
        // the category's row, then a checkbox per key of the config's PushNotificationSettings, titled by the dynamic strings
        ListView rows = AppLauncher.find(controller.get().getWindow().getDecorView(), ListView.class);
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("Breaking News", ((Preference) rows.getAdapter().getItem(1)).getTitle().toString());
        rows.performItemClick(null, 1, 1);
        int revision = manager.currentUser.userState.getRevision();
        controller.pause().stop().destroy();
        assertTrue(AppLauncher.idleUntil(() -> manager.currentUser.userState.getRevision() > revision, 10000));

        // the state read back from the server holds the change
        Object sent = manager.currentUser.userState;
        manager.currentUser.syncState(null);
        assertTrue(AppLauncher.idleUntil(() -> manager.currentUser.userState != sent, 10000));
        assertEquals(Boolean.TRUE, manager.currentUser.getPushNotificationSettings().get("pushBreakingNews"));
    }

    @Test
    public void rowMovedUpByAnUnblockUnblocksItsOwnUser() throws Exception {
        FlipboardManager manager = FlipboardManager.sharedInstance;
        manager.loginWithPassword("mira@example.com", "reading1", (sender, message, data) -> { });
        assertTrue(AppLauncher.idleUntil(() -> manager.currentUser.getAccount("flipboard") != null, 10000));
        // mira (101) has blocked jonas (102) and a reader who joined later
        Matcher lena = Pattern.compile("\"userid\": (\\d+)").matcher(server.get("/v1/flipboard/connect/0?email=lena@example.com&password=reading3&realName=Lena%20Park"));
        assertTrue(lena.find());
        server.get("/v1/social/block/101?userid=101&service=flipboard&serviceUserid=102&serviceUserid=" + lena.group(1));
        ManageBlockedUsersActivity blocked = Robolectric.buildActivity(ManageBlockedUsersActivity.class).setup().get();
        ListView rows = blocked.findViewById(R.id.list);
        assertTrue(AppLauncher.idleUntil(() -> rows.getAdapter().getCount() == 2, 10000));
        unblockFirstRow(blocked, rows, "Jonas Weber");
        assertTrue(AppLauncher.idleUntil(() -> rows.getAdapter().getCount() == 1, 10000));
        // the row that moved up to the first place is lena's
        unblockFirstRow(blocked, rows, "Lena Park");
        assertTrue(AppLauncher.idleUntil(() -> server.get("/v1/social/blocks/101?userid=101").contains("\"items\": []"), 10000));
    }

    private static void unblockFirstRow(ManageBlockedUsersActivity activity, ListView rows, String name) {
        rows.performItemClick(null, 0, 0);
        AppLauncher.idle();
        FLAlertDialogFragment confirm = (FLAlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("unblock");
        assertEquals(activity.getString(R.string.unblock_user_title, name), confirm.title);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void caughtErrorIsReportedAtNextStart() throws Exception {
        // sharing no item is saved as a caught exception, which the crash reporter sends at the next start
        SocialHelper.showShareSheet(openSettings(0, null), null, null, "test");
        restartApp();
        assertTrue(AppLauncher.idleUntil(() -> crashReports().contains("item is null"), 10000));
    }

    private String crashReports() {
        try {
            return server.admin("ad", null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static SettingsActivity openSettings(int section, String dialogKey) {
        Intent intent = ActivityUtil.createSettingsIntent(RuntimeEnvironment.getApplication(), section, dialogKey);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppLauncher.idle();
        return activity;
    }

    private static FLAlertDialog dialog() {
        return (FLAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(FLAlertDialog dialog, int row) {
        ListView list = AppLauncher.find(dialog.getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, row, row);
        AppLauncher.idle();
    }

    private static int indexOf(FLAlertDialog dialog, String text) {
        ListAdapter adapter = AppLauncher.find(dialog.getWindow().getDecorView(), ListView.class).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i).toString())) {
                return i;
            }
        }
        throw new AssertionError(text + " is not offered");
    }

    /** Starts the app anew in this process, its settings read back from the disk. */
    private static void restartApp() {
        QueuedWork.waitToFinish();
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(SettingsTest.class.getClassLoader(), "android.app.ContextImpl"), "sSharedPrefsCache", null);
        ((FlipboardApplication) RuntimeEnvironment.getApplication()).onCreate();
        AppLauncher.idle();
    }

    @Test
    public void magazineShareLinkMailNamesTheMagazineAndCarriesItsLinks() throws Exception {
        FlipboardManager manager = FlipboardManager.sharedInstance;
        manager.loginWithPassword("mira@example.com", "reading1", (sender, message, data) -> { });
        assertTrue(AppLauncher.idleUntil(() -> manager.currentUser.getAccount("flipboard") != null && manager.currentUser.magazines != null, 10000));
        manager.clearFirstLaunch();
        Intent intent = ActivityUtil.createSectionIntent(RuntimeEnvironment.getApplication(), "flipboard/magazine%2Fa1f0c3d201", "test");
        SectionActivity magazine = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();
        Section section = ((SectionFragment) magazine.pageFragment).section;
        assertTrue(AppLauncher.idleUntil(() -> section.sectionData.magazineTarget != null && !section.isInProgress(), 10000));
        MagazinePreferencesActivity settings = Robolectric.buildActivity(MagazinePreferencesActivity.class, MagazinePreferencesActivity.createEditIntent(section, magazine)).setup().get();
        settings.fragment.onPreferenceTreeClick(null, settings.fragment.findPreference("pref_key_share_link"));
        assertTrue(AppLauncher.idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null, 10000));
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mira Holt invited you to contribute to Weekend Reading", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(body, body.contains("Join here: http") && body.contains("See the magazine: http") && !body.contains("null"));
    }
}
