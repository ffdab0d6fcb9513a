/*
 * Shows the first-launch cover screen with a panning image, intro text, terms text, and sign-in
 * and continue actions wired by its view binder. It logs an enter event on resume and an exit
 * event on pause, where success means continue or sign-in was tapped. An AppStateHelper observer,
 * added in onCreate and removed in onDestroy, counts foregrounds of this activity in
 * app_view_count. An OK result for request 1337 closes the screen, and a signed-in result for 1338
 * opens the in-app picker.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.PanningImageView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.FlipItUtil;
import flipboard.util.Log;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FirstLaunchCoverActivity extends FlipboardActivity {
    PanningImageView coverImageView;
    TextView introTextView;
    /**
     * The binder's click handlers set these flags and each resume clears them. Together they
     * decide the exit event's success value and whether the next usage events are skipped.
     */
    boolean signInClicked;
    boolean continueClicked;
    boolean awaitingSignUp;
    TextView signInTextView;
    TextView tosAndPrivacyTextView;
    private Observer<AppStateHelper, AppStateHelper.Message, Activity> appStateObserver;
    /**
     * While it is true, onResume and onPause log no events. onPause copies awaitingSignUp into it,
     * and a failed or anonymous 1338 result clears it.
     */
    private boolean skipUsageEvents;
    private String navFrom;
    private String partnerId;
    private long timestamp = 0;
    private int count = 0;

    public static void onClickCover() {
    }

    @Override
    public final String getCurrentScreenName() {
        return "firstlaunch_cover";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.firstLaunchRedirect = false;
        // Clearing hasPendingFlag here lets the continue handler consider the sign-up-first path.
        FlipboardManager.instance.hasPendingFlag = false;
        setContentView(R.layout.firstlaunch_cover);
        // ButterKnife.bind runs after setContentView so the required views exist; it fills
        // coverImageView, signInTextView and the other view fields.
        ButterKnife.bind(this);
        // The flag is added to the existing flags so the sign-in text is underlined.
        this.signInTextView.setPaintFlags(this.signInTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.introTextView.setText(Html.fromHtml(getString(R.string.first_launch_intro)));
        ItemDisplayUtil.setupTosText(this.tosAndPrivacyTextView);
        this.appStateObserver = new Observer<AppStateHelper, AppStateHelper.Message, Activity>() {
            @Override
            public final void onNotify(AppStateHelper helper, AppStateHelper.Message message, Activity activity) {
                // Only foreground events for this instance are counted, so a stored app_view_count
                // of 4 becomes 5. onResume reads the stored value back.
                if (message == AppStateHelper.Message.FOREGROUNDED && activity == FirstLaunchCoverActivity.this) {
                    int i = FlipboardManager.instance.settingsPrefs.getInt("app_view_count", 0) + 1;
                    FlipboardManager.instance.settingsPrefs.edit().putInt("app_view_count", i).apply();
                }
            }
        };
        // Registered here and removed in onDestroy, so the observer lives exactly as long as the
        // activity.
        AppStateHelper.getInstance().addObserver(this.appStateObserver);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.handleReminderClicked();
            intent.removeExtra("extra_from_reminder_notification");
        }
        this.navFrom = intent.getStringExtra("flipboard_nav_from");
        this.partnerId = intent.getStringExtra("usage_partner_id");
        // A referral response arriving within timeoutMillis of onCreate opens its result and
        // finishes the screen. Later responses are only logged, and errors are dropped.
        if (intent.getBooleanExtra(LaunchActivity.EXTRA_REFERRED, false)) {
            final long startTime = SystemClock.elapsedRealtime();
            ReferredHandler.referralObservable.compose(BindTransformer.bindActivity(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SubscriberAdapter<LengthenURLResponse>() {
                @Override
                public void onNext(LengthenURLResponse lengthenURLResponse) {
                    if (SystemClock.elapsedRealtime() - startTime > ReferredHandler.timeoutMillis) {
                        Log.mainLog.info("FirstLaunchCoverActivity handle timeout");
                        return;
                    }
                    FlipItUtil.openResult(FirstLaunchCoverActivity.this, lengthenURLResponse.result, "first_launch", null);
                    FirstLaunchCoverActivity.this.finish();
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirstLaunchHelper.showLaunchDialogs(this);
        FirstLaunchReminderReceiver.cancelReminder(this);
        if (this.coverImageView != null) {
            final PanningImageView panningImageView = this.coverImageView;
            // Panning starts only when it is not already running, and the start is posted to the
            // view's queue rather than run inline.
            if (!panningImageView.panning) {
                panningImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        PanningImageView.startPanning(panningImageView);
                    }
                });
            }
        }
        // Click flags are reset on each resume so that success reflects only taps made during this
        // visit.
        this.continueClicked = false;
        this.signInClicked = false;
        this.awaitingSignUp = false;
        if (!this.skipUsageEvents) {
            UsageEvent create = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
            create.set(UsageEvent.CommonEventData.type, "cover");
            create.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
            create.set(UsageEvent.CommonEventData.nav_from, this.navFrom);
            create.set(UsageEvent.CommonEventData.partner_id, this.partnerId);
            // The view count is read here without being incremented; the observer does the
            // counting.
            create.set(UsageEvent.CommonEventData.view_count, Integer.valueOf(FlipboardManager.instance.settingsPrefs.getInt("app_view_count", 0)));
            create.submit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.coverImageView != null) {
            // Stops the pan animation while paused. onResume restarts it when
            // panningImageView.panning is false.
            this.coverImageView.imageView.animate().cancel();
        }
        if (!this.skipUsageEvents) {
            UsageEvent create = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            create.set(UsageEvent.CommonEventData.type, "cover");
            // Success is 1 if continue or sign-in was tapped since the last resume, otherwise 0.
            create.set(UsageEvent.CommonEventData.success, Integer.valueOf((this.continueClicked || this.signInClicked) ? 1 : 0));
            create.set(UsageEvent.CommonEventData.nav_from, this.navFrom);
            create.set(UsageEvent.CommonEventData.partner_id, this.partnerId);
            create.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
            create.submit();
        }
        // Returning from the sign-up screen should not log another enter/exit pair
        this.skipUsageEvents = this.awaitingSignUp;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reminder is scheduled on destroy whenever first launch is still in progress on API
        // 16 or higher; onResume of either first-launch screen cancels it.
        if (FlipboardManager.instance.isFirstLaunch() && Build.VERSION.SDK_INT >= 16) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
        AppStateHelper.getInstance().removeObserver(this.appStateObserver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful sign-in closes the cover.
        if (requestCode == 1337) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == 1338) {
            // A cancelled or still-anonymous sign-up re-enables usage events, so the following
            // resume logs an enter event. A signed-in result goes on to the picker.
            if (resultCode != RESULT_OK || FlipboardManager.instance.currentUser.isAnonymous()) {
                this.skipUsageEvents = false;
            } else {
                ActivityUtil.openInAppPicker(this, false, "first_launch");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
