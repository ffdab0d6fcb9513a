/*
 * Shows start-up dialogs, some of them one-time and some rate-limited. showLaunchDialogs first
 * handles an invite-required intent extra or a pending smartlink flag, consuming each flag, and
 * then leads to scheduleLaunchDialogs. That method posts one delayed check that shows at most one
 * warning: wrong device date, a non-China build used in China, or an unsupported device.
 * shouldShowWarning throttles those warnings with timestamps kept in settings preferences.
 * setClickableLinkText builds text whose trailing link calls a listener.
 */
package flipboard.util;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

public class FirstLaunchHelper {

    /**
     * Prevents more than one delayed launch check from being posted. It is reset only when the
     * check runs while the activity is not resumed, so once a check has run on a resumed activity,
     * later calls post nothing.
     */
    static boolean launchPending;

    /**
     * Shows the date warning directly, without the throttling that scheduleLaunchDialogs applies.
     */
    public static void showDateDialog(final FlipboardActivity activity) {
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setPositiveButton(R.string.ok);
        dialog.setMessage(R.string.device_datetime_warning);
        dialog.show(activity.getSupportFragmentManager(), "date");
    }

    public static void showLaunchDialogs(final FlipboardActivity activity) {
        Intent intent = activity.getIntent();
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // The extra is removed so the dialog does not return when the same intent is read
            // again.
            intent.removeExtra("extra_show_invite_dialog");
            final FLAlertDialogFragment dialog = new FLAlertDialogFragment();
            dialog.setTitle(R.string.account_required_dialog_title);
            dialog.setMessage(R.string.account_required_dialog_message);
            dialog.setPositiveButton(R.string.ok);
            // The dialog is not cancelable, so OK is the only way out; OK schedules the remaining
            // checks after 300 ms.
            dialog.cancelable = false;
            dialog.dialogListener = new FLDialogAdapter() {
                @Override
                public void onPositiveClick(DialogFragment dialog) {
                    FirstLaunchHelper.scheduleLaunchDialogs(activity, 300L);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "account_required");
        } else {
            if (FlipboardManager.sharedInstance.settingsPrefs.getBoolean("show_firstlaunch_smartlink_message", false)) {
                // The flag is cleared before the dialog is shown, so the message appears at most
                // once.
                FlipboardManager.sharedInstance.settingsPrefs.edit().remove("show_firstlaunch_smartlink_message").apply();
                final FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                dialog.setTitle(R.string.smartlink_dialog_title);
                dialog.setMessage(R.string.smartlink_dialog_message);
                dialog.setPositiveButton(R.string.ok);
                dialog.cancelable = false;
                dialog.dialogListener = new FLDialogAdapter() {
                    @Override
                    public void onPositiveClick(DialogFragment dialog) {
                        super.onPositiveClick(dialog);
                        FirstLaunchHelper.scheduleLaunchDialogs(activity, 300L);
                    }
                };
                dialog.show(activity.getSupportFragmentManager(), "smartlink_message");
            } else {
                // With no first dialog, the checks run after a longer 1500 ms delay.
                FirstLaunchHelper.scheduleLaunchDialogs(activity, 1500L);
            }
        }
    }

    public static void scheduleLaunchDialogs(final FlipboardActivity activity, long delay) {
        if (!launchPending) {
            launchPending = true;
            FlipboardManager.sharedInstance.postDelayedAfter(delay, new Runnable() {
                @Override
                public void run() {
                    // If the activity is no longer resumed, the check is dropped and the guard
                    // reset, so a later call can schedule it again.
                    if (!activity.resumed) {
                        launchPending = false;
                        return;
                    }

                    // shouldShowWarning records the warning as shown, so it comes last in each
                    // condition; the && order records a warning only when its condition holds.
                    // Only the first matching branch shows a dialog.
                    if (!FlipboardApplication.instance.isAfterBuildDate() && FirstLaunchHelper.shouldShowWarning("date")) {
                        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                        dialog.setPositiveButton(R.string.ok);
                        dialog.setMessage(R.string.device_datetime_warning);
                        dialog.show(activity.getSupportFragmentManager(), "date");
                    } else if (!FlipboardManager.isChinaBuild
                            && FlipboardManager.sharedInstance.countryCode != null
                            && FlipboardManager.sharedInstance.countryCode.equals("cn")
                            && FirstLaunchHelper.shouldShowWarning("china")) {
                        final FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                        String message = activity.getResources().getString(R.string.app_not_optimized_for_china);
                        final String chinaUrl = FlipboardManager.sharedInstance.getConfigSettings().AppDownloadURLChina;
                        // With a configured download URL, the dialog offers Download, which opens
                        // the URL through a VIEW intent, plus Cancel; without one it shows only
                        // OK.
                        if (chinaUrl != null) {
                            message += " " + activity.getResources().getString(R.string.prompt_download_china);
                            dialog.positiveButtonText = activity.getString(R.string.download);
                            dialog.dialogListener = new FLDialogAdapter() {
                                @Override
                                public void onPositiveClick(DialogFragment dlg) {
                                    super.onPositiveClick(dlg);
                                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(chinaUrl)));
                                }
                            };
                            dialog.setNegativeButton(R.string.cancel);
                        } else {
                            dialog.setPositiveButton(R.string.ok);
                        }
                        dialog.message = message;
                        dialog.show(activity.getSupportFragmentManager(), "china");
                    } else if (!FlipboardApplication.instance.deviceSupported && FirstLaunchHelper.shouldShowWarning("compat")) {
                        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                        dialog.setPositiveButton(R.string.ok);
                        dialog.setMessage(R.string.incompatible_device);
                        dialog.show(activity.getSupportFragmentManager(), "incompatible");
                    }
                }
            });
        }
    }

    /**
     * Returns true and records the time only when this key was last shown at least a week ago
     * (604800000 ms) and any warning was last shown at least a day ago (86400000 ms). A missing or
     * non-positive timestamp counts as never shown. For example, a date warning shown 8 days ago
     * combined with another warning shown 2 hours ago gives false.
     */
    static boolean shouldShowWarning(String key) {
        long now = System.currentTimeMillis();
        long last = FlipboardManager.sharedInstance.settingsPrefs.getLong("warned_" + key, 0);
        // each warning at most once a week
        if (last <= 0 || now >= last + 604800000L) {
            last = FlipboardManager.sharedInstance.settingsPrefs.getLong("warned_last", 0);
            // and at most one warning a day
            if (last <= 0 || now >= last + 86400000L) {
                if (key.equals("china")) {
                    int notOptimizedForChinaDisplayed = FlipboardManager.sharedInstance.settingsPrefs.getInt("state_not_optimized_for_china_displayed", 0);
                    // The China warning is also capped at two displays in total; a third call that
                    // passes the time checks returns false without updating the timestamps.
                    if (notOptimizedForChinaDisplayed < 2) {
                        FlipboardManager.sharedInstance.settingsPrefs.edit().putInt("state_not_optimized_for_china_displayed", notOptimizedForChinaDisplayed + 1).apply();
                    } else {
                        return false;
                    }
                }
                FlipboardManager.sharedInstance.settingsPrefs.edit().putLong("warned_last", now).putLong("warned_" + key, now).apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Assumes the formatted string ends with the link text; the link spans cover its last
     * characters.
     */
    public static void setClickableLinkText(TextView textView, final View.OnClickListener listener) {
        String fallbackString = FlipboardApplication.instance.getString(R.string.escape_url_string);
        String fallbackLinkString = FlipboardApplication.instance.getString(R.string.escape_url_link_string);

        String completeString = Format.format(fallbackString, fallbackLinkString);
        SpannableString spannable = new SpannableString(completeString);
        final ClickableSpan linkSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (listener != null) {
                    listener.onClick(textView);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Only turns off the underline; the link's color comes from the
                // ForegroundColorSpan.
                ds.setUnderlineText(false);
            }
        };
        int totalLength = completeString.length();
        int linkStringLength = fallbackLinkString.length();
        // Example: a 40-character result with a 10-character link text gives linkStart 30, so
        // characters 30..40 are colored and clickable.
        int linkStart = totalLength - linkStringLength;
        spannable.setSpan(new ForegroundColorSpan(FlipboardApplication.instance.getResources().getColor(R.color.brand_red)), linkStart, linkStart + linkStringLength, 0);
        spannable.setSpan(linkSpan, linkStart, linkStart + linkStringLength, 0);
        // LinkMovementMethod lets the span receive taps on the link text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
        // A tap anywhere on the view, not only on the link, also runs the span's click, which
        // calls the listener when it is not null.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkSpan.onClick(v);
            }
        });
    }
}
