package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.personal.ServiceListFragment;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;

import java.util.List;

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

/** Email sign-up and sign-in, profile edit and sign-out against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountsTest {
    @Rule
    public final ApiServer server = new ApiServer();

    @Before
    public void startApp() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        AppLauncher.startApp();
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.getConfigService("flipboard") != null, 10000));
    }

    @Test
    public void createdAccountSignsIn() throws Exception {
        AccountSelectionActivity signUp = submitForm(false, "ana@example.com", "Ana Reader", "secret1");
        assertTrue(AppLauncher.idleUntil(signUp::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("ana@example.com", account().userService.email);

        FlipboardManager.sharedInstance.relaunchApp(null);
        assertNull(account());

        AccountSelectionActivity signIn = submitForm(true, "ana@example.com", null, "secret1");
        // signed in, the app starts anew
        assertTrue(AppLauncher.idleUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null, 10000));
        assertEquals(LaunchActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ana@example.com", account().userService.email);
    }

    @Test
    public void signInOfReaderWhoFollowsNothingShowsCoverStories() throws Exception {
        AccountSelectionActivity signIn = submitForm(true, "mira@example.com", null, "reading1");
        assertTrue(AppLauncher.idleUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null, 10000));
        // signed in, the app starts anew on the home, whose cover stories come from the featured topics
        assertEquals(MainActivity.class, AppLauncher.launch().getClass());
        Section cover = FlipboardManager.sharedInstance.currentUser.coverStoriesSection;
        assertTrue(AppLauncher.idleUntil(() -> !cover.items.isEmpty(), 10000));
    }

    @Test
    public void wrongPasswordShowsFailureAndStaysSignedOut() throws Exception {
        submitForm(true, "mira@example.com", null, "wrong-password");
        assertTrue(AppLauncher.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(R.string.login_failed_retry_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(account());
    }

    @Test
    public void serviceSignInPageWaitingForItsNextPageSurvivesRotation() {
        ActivityController<SSOLoginActivity> controller = Robolectric.buildActivity(SSOLoginActivity.class,
                SSOLoginActivity.createIntent(RuntimeEnvironment.getApplication(), "twitter", false)).setup();
        // the service's page goes on to another address: the wait dialog shows while it loads
        WebView page = controller.get().findViewById(R.id.service_login_web_view);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "/v1/flipboard/loginWithSSO?service=twitter&access_token=mira");
        AppLauncher.idle();
        controller.recreate();
        AppLauncher.idle();
        DialogFragment wait = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("loading");
        assertEquals(controller.get().getString(R.string.please_wait), shadowOf((ProgressDialog) wait.getDialog()).getMessage().toString());
    }

    @Test
    public void emptyEmailIsRefusedBeforeAnyRequest() {
        AccountSelectionActivity activity = openEmailForm(true);
        activity.usernameOrEmailEditText.setText("  ");
        activity.passwordEditText.setText("reading1");
        assertFalse(activity.usernameOrEmailEditText.isValid());
        // a disabled button takes no taps, so no request can start
        assertFalse(activity.nextButton.isEnabled());
    }

    @Test
    public void changedUsernameShowsAfterReload() throws Exception {
        signIn("mira@example.com", "reading1");
        UpdateAccountActivity edit = Robolectric.buildActivity(UpdateAccountActivity.class).setup().get();
        assertEquals("mira", edit.usernameEditText.getText().toString());
        edit.usernameEditText.setText("mira_reads");
        // the save button waits for the server's answer on the name's availability
        assertTrue(AppLauncher.idleUntil(() -> edit.actionBarButton.isEnabled(), 10000));
        edit.actionBarButton.performClick();
        assertTrue(AppLauncher.idleUntil(edit::isFinishing, 10000));

        final boolean[] reloaded = new boolean[1];
        FlipboardManager.sharedInstance.currentUser.refreshAccounts((user, message, arg) -> reloaded[0] = true);
        assertTrue(AppLauncher.idleUntil(() -> reloaded[0], 10000));
        UpdateAccountActivity again = Robolectric.buildActivity(UpdateAccountActivity.class).setup().get();
        assertEquals("mira_reads", again.usernameEditText.getText().toString());
    }

    @Test
    public void signOutReturnsToFirstLaunch() throws Exception {
        signIn("jonas@example.com", "reading2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceListActivity.class)
                .putExtra("key_account_id", "flipboard").putExtra("key_pagekey", "v1/social/subsections/flipboard");
        ServiceListActivity list = Robolectric.buildActivity(ServiceListActivity.class, intent).setup().get();
        ((ServiceListFragment) list.getSupportFragmentManager().findFragmentByTag("SERVICE_LIST")).signOut();
        AppLauncher.idle();
        FLAlertDialogFragment confirm = (FLAlertDialogFragment) list.getSupportFragmentManager().findFragmentByTag("sign_out");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();

        assertNull(account());
        assertEquals(LaunchActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // the first-launch screen the config leads to: the cover or the category grid
        assertTrue(AppLauncher.launch().getClass().getSimpleName().startsWith("FirstLaunch"));
    }

    @Test
    public void verifyEmailLinkShowsThePromptOnTheProfileAndOkChangesTheAddress() throws Exception {
        signIn("mira@example.com", "reading1");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showverifyemail"));
        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, link).create().get();
        // home opens on the profile tab, whose header asks to confirm the address
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(handler).getNextStartedActivity()).setup().visible().get();
        AppLauncher.idle();
        assertTrue(AppLauncher.visibleTexts(home).containsAll(List.of("Confirm your email", "mira@example.com", "OK")));
        ((TextView) home.findViewById(R.id.email_edit_text_view)).setText("mira.holt@example.com");
        home.findViewById(R.id.confirm_button_view).performClick();

        assertTrue(AppLauncher.idleUntil(() -> "mira.holt@example.com".equals(account().userService.email), 10000));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("confirm_success_dialog") != null);
    }

    private static Account account() {
        return FlipboardManager.sharedInstance.currentUser.getAccount("flipboard");
    }

    private static void signIn(String email, String password) throws Exception {
        FlipboardManager.sharedInstance.loginWithPassword(email, password, (sender, message, data) -> { });
        assertTrue(AppLauncher.idleUntil(() -> account() != null, 10000));
        FlipboardManager.sharedInstance.clearFirstLaunch();
    }

    @Test
    public void briefingAppOpensSignInWithSamsung() throws Exception {
        PackageInfo samsungAccount = new PackageInfo();
        samsungAccount.packageName = "com.osp.app.signin";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(samsungAccount);
        // the partner's app starts the screen by name, from outside the app
        ComponentName screen = new ComponentName("flipboard.app", AccountSelectionActivity.class.getName());
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(screen, 0).exported);
        Intent intent = new Intent().setComponent(screen).putExtra("extra_initialized_from_briefing", true);
        AccountSelectionActivity activity = Robolectric.buildActivity(AccountSelectionActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.samsungSsoButton.getVisibility());
    }

    /** The email form of the sign-in (or sign-up) screen; Smart Lock has nothing to offer. */
    private static AccountSelectionActivity openEmailForm(boolean loginOnly) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSelectionActivity.class).putExtra("extra_login_only", loginOnly);
        AccountSelectionActivity activity = Robolectric.buildActivity(AccountSelectionActivity.class, intent).setup().get();
        activity.emailButton.performClick();
        AppLauncher.idle();
        // the hint picker comes back without a hint
        assertEquals(activity.googleApiHelper.hintRequestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // screens started so far are done with
        }
        activity.onActivityResult(activity.googleApiHelper.hintRequestCode, Activity.RESULT_OK, new Intent());
        AppLauncher.idle();
        assertEquals(1, activity.viewFlipper.getDisplayedChild());
        return activity;
    }

    private static AccountSelectionActivity submitForm(boolean loginOnly, String email, String fullName, String password) {
        AccountSelectionActivity activity = openEmailForm(loginOnly);
        activity.usernameOrEmailEditText.setText(email);
        if (fullName != null) {
            activity.fullNameEditText.setText(fullName);
        }
        activity.passwordEditText.setText(password);
        assertTrue(activity.nextButton.isEnabled());
        activity.nextButton.performClick();
        AppLauncher.idle();
        return activity;
    }
}
