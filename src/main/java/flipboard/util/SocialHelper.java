/*
 * Runs the per-item social actions of the app: liking, sharing through a bottom-sheet intent
 * picker or email, composing posts, flipping into magazines, saving for later, muting, flagging
 * and follow prompts. Most methods start from a FlipboardActivity and a FeedItem and resolve the
 * item's ConfigService and the current user's Account for it. With an account they start a Flap
 * request or open an activity. Without one they show an FLAlertDialogFragment whose listener
 * launches a login activity and, on RESULT_OK, resumes the same action. The class itself holds no
 * mutable fields; it shares state only through settingsPrefs counters, the Facebook implicit-share
 * preference and the current User.
 */
package flipboard.util;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.ViewTransformer;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;

import flipboard.activities.CommentsActivity;
import flipboard.activities.ComposeActivity;
import flipboard.activities.FLPreferenceFragment;
import flipboard.activities.FeedActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ReadLaterActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlippingBitmap;
import flipboard.app.flipping.ViewScreenshotCreator;
import flipboard.gui.FLToast;
import flipboard.gui.FlipUIController;
import flipboard.gui.SocialFormatter;
import flipboard.gui.UrlDrawable;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.section.SectionFragment;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Metric;
import flipboard.model.UserState;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.service.Account;
import flipboard.service.FLAdManager;
import flipboard.service.FlCrashListener;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.HintManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.service.ServiceReloginObserver;
import flipboard.service.User;
import flipboard.service.WeChatServiceManager;
import flipboard.settings.Facebook;
import flipboard.settings.Settings;
import flipboard.sharepackages.SharePackage;
import flipboard.sharepackages.SharePackageHelper;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.ExceptionHandler;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Static-only helper. Callers pass the activity, section and item into each method, and callbacks
 * capture them, so no instance state is kept between calls.
 */
public class SocialHelper {
    /**
     * Logger scoped to this helper. The like, share and flag callbacks use it to record outcomes
     * that otherwise show only as toasts.
     */
    public static final Log log = Log.forName("SocialHelper");
    /**
     * Captured once, when the class is initialised. Most methods read the current user, config
     * services, the Flap client and settingsPrefs through it. A few call
     * FlipboardManager.sharedInstance directly instead.
     */
    public static final FlipboardManager flipboardManager = FlipboardManager.sharedInstance;

    /**
     * Toggles the like on the item's primary item and sends the change to its service. Each exit
     * that gives up (offline, unlike refused, no account and login declined or failed) calls
     * setLiked(!like), which writes back the value read at entry. The UI therefore shows the
     * pre-tap state again. For example, a liked item gives like=false, and every abort path sets
     * liked back to true.
     */
    public static void likeItem(final FeedItem item, final FlipboardActivity activity, final Section section, final String navFrom) {
        // The primary item is the one whose liked flag and service decide the action. The wrapper
        // item is still passed on so that usage events and ad metrics see what the user tapped.
        final FeedItem mutedItem = item.getPrimaryItem();
        final boolean like = !mutedItem.isLiked();
        final ConfigService service = flipboardManager.getConfigService(mutedItem.socialServiceName());

        // Offline check comes first, so no dialog or request is started without a usable network.
        if (!NetworkManager.instance.isNetworkUsable()) {
            mutedItem.setLiked(!like);
            FLToast.showError(activity, activity.getResources().getString(R.string.no_internet));
        } else {
            // Only unlikes are checked against the service's canUnlike rule. When the service
            // refuses, a dialog names the service and the item stays liked.
            if (!like && !mutedItem.canUnlike(service)) {
                FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                dialog.setTitle(R.string.unlike_not_allowed_title);
                dialog.message = Format.format(activity.getString(R.string.unlike_not_allowed_description), service.getName());
                dialog.setPositiveButton(R.string.ok);
                dialog.show(activity.getSupportFragmentManager(), "error_like");
                mutedItem.setLiked(!like);
            } else {
                // The account is looked up by the resolved service id, not by the item's service
                // field. This decides whether a login is needed before the request.
                Account account = flipboardManager.currentUser.getAccount(service.id);
                if (account == null) {
                    // Unliking without an account only clears the flag locally. No request or
                    // dialog follows.
                    if (!like) {
                        mutedItem.setLiked(false);
                    } else {
                        // Liking without an account asks the user to log in first. The negative
                        // and neutral buttons restore the prior state; the positive button starts
                        // a login.
                        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                        dialog.setTitle(R.string.dialog_login_title);
                        dialog.message = SocialFormatter.getLikeLoginMessage(activity, service);
                        dialog.setNegativeButton(R.string.nah);
                        dialog.setPositiveButton(R.string.ok);
                        dialog.dialogListener = new FLDialogAdapter() {
                            @Override
                            public void onNegativeClick(DialogFragment fragment) {
                                mutedItem.setLiked(!like);
                            }

                            @Override
                            public void onPositiveClick(DialogFragment fragment) {
                                // The "flipboard" service id goes to account selection instead of
                                // ServiceLoginActivity. This branch attaches no result listener,
                                // so the like does not resume here after sign-in.
                                if (service.id.equals("flipboard")) {
                                    ActivityUtil.openAccountSelection(activity, true, navFrom);
                                } else {
                                    Intent loginIntent = new Intent(activity, ServiceLoginActivity.class);
                                    loginIntent.putExtra("service", service.id);
                                    loginIntent.putExtra("viewSectionAfterSuccess", false);
                                    loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction");
                                    // Request code 201 with an inline result listener. On
                                    // RESULT_OK the like resumes through likeWithFacebookCheck
                                    // with the original wrapper item, so the implicit-share
                                    // question still applies after a fresh login. Any other result
                                    // restores the prior liked state.
                                    activity.startActivityWithResult(loginIntent, 201, new FlipboardActivity.ActivityResultListener() {
                                        @Override
                                        public void onResult(int requestCode, int resultCode, Intent data) {
                                            if (resultCode == FlipboardActivity.RESULT_OK) {
                                                likeWithFacebookCheck(service, item, like, activity, section, navFrom);
                                            } else {
                                                mutedItem.setLiked(!like);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onNeutralClick(DialogFragment fragment) {
                                mutedItem.setLiked(!like);
                            }
                        };
                        dialog.show(activity.getSupportFragmentManager(), "login");
                    }
                } else {
                    // An account exists, so the flow skips login and goes straight to the
                    // implicit-share check.
                    likeWithFacebookCheck(service, item, like, activity, section, navFrom);
                }
            }
        }
    }

    /**
     * Asks once whether likes of public magazine items should also be shared to Facebook, then performs the like.
     */
    static void likeWithFacebookCheck(final ConfigService service, final FeedItem item, final boolean like, final FlipboardActivity activity, Section section, final String navFrom) {
        // The current user and the Facebook preference file are read once here. The dialog
        // listener below captures prefs to store the answer.
        final User currentUser = flipboardManager.currentUser;
        Account facebookAccount = currentUser.getAccount("facebook");
        final SharedPreferences prefs = Settings.getPrefsFor(Facebook.class);
        final FeedItem mutedItem = item.getPrimaryItem();
        // The question is asked only when all five conditions fail to short-circuit. No stored
        // "implicit_share_facebook" answer exists yet, the primary item's service is "flipboard",
        // the user has a flipboard account, a facebook account is linked, and the section is a
        // public magazine. Because the answer is stored under that key, the dialog is skipped once
        // it has been answered.
        if (prefs.contains("implicit_share_facebook")
                || !mutedItem.service.equals("flipboard")
                || currentUser.hasNoFlipboardAccount()
                || facebookAccount == null
                || section.meta.magazineVisibility != Section.MagazineVisibility.publicMagazine) {
            // Any failed condition likes immediately, without touching the stored preference.
            performLike(service, item, like, activity, section, navFrom);
        } else {
            // Confirm whether we should send the status to Facebook
            FLAlertDialogFragment dialog = new FLAlertDialogFragment();
            dialog.setTitle(R.string.implicit_share_facebook_dialog_title);
            dialog.setMessage(R.string.implicit_share_facebook_dialog_message);
            dialog.setPositiveButton(R.string.implicit_share_facebook_dialog_positive);
            dialog.setNegativeButton(R.string.implicit_share_facebook_dialog_negative);
            // Only the positive and negative buttons are handled. Each one persists the choice and
            // then continues with performLike, so the like is sent only after the user answers.
            dialog.dialogListener = new FLDialogAdapter() {
                @Override
                public void onPositiveClick(DialogFragment fragment) {
                    setImplicitShare(true);
                }

                @Override
                public void onNegativeClick(DialogFragment fragment) {
                    setImplicitShare(false);
                }

                // Shared tail for both buttons. It updates the in-memory flag that performLike
                // reads, saves it, then likes.
                private void setImplicitShare(boolean shouldPost) {
                    // The static flag must be set before performLike runs. performLike decides on
                    // the implicitShare extra from Facebook.implicit_share_facebook, not from the
                    // preference file.
                    Facebook.implicit_share_facebook = shouldPost;
                    prefs.edit().putBoolean("implicit_share_facebook", shouldPost).apply();
                    performLike(service, item, like, activity, section, navFrom);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "implicit_share_facebook");
        }
    }

    /**
     * Applies the like locally, then sends a LikeUnlikeRequest. The outer observer passed to Flap
     * does the bookkeeping: it records usage, logs the ad metric, saves the section on success and
     * rolls back on failure. It then forwards to the inner observer, which only logs and shows
     * messages.
     */
    static void performLike(final ConfigService service, final FeedItem item, final boolean like, final FlipboardActivity activity, final Section section, final String navFrom) {
        // A confirmation toast appears only for likes, and only when the service supplies a
        // past-tense title. It is posted before the request is sent, so it shows whatever the
        // server later answers.
        String toastString = service.pastTenseLikeAlertTitle();
        if (like && toastString != null) {
            final String alertTitle = toastString;
            // The toast is placed on the main thread, a sixth of the content root's height from
            // the top. For example, a 1200px root gives a 200px vertical offset. Without a root
            // view the toast keeps its default gravity.
            flipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FLToast toast = activity.getToast();
                    toast.showWithIcon(0, alertTitle);
                    View root = activity.getContentRootView();
                    if (root != null) {
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, root.getHeight() / 6);
                    }
                }
            });
        }
        // Inner observer: logs success, and on failure shows the service-specific "like failed"
        // message from SocialFormatter.
        final ServiceReloginObserver observer = new ServiceReloginObserver() {

            @Override
            protected FlipboardActivity getActivity() {
                return activity;
            }

            @Override
            public void notifySuccess(Map<String, Object> obj) {
                Map<String, Map<String, Object>> response = (Map) obj;
                log.info("successful %slike, obj: %s", like ? "" : "un", response);
            }

            @Override
            public void notifyFailure(String error) {
                log.warn("failed to %slike item: %s", like ? "" : "un", error);
                String msg = SocialFormatter.getLikeFailedMessage(activity, service, like);
                FLToast.showError(activity, msg);
            }
        };

        // After performLike returns, only this weak reference holds the inner observer, so it may
        // be collected before the response arrives. The outer callbacks check for null and then
        // skip forwarding. On success they also skip marking and saving the section.
        final WeakReference<ServiceReloginObserver> weakObserverRef = new WeakReference<ServiceReloginObserver>(observer);

        final FeedItem primaryItem = item.getPrimaryItem();
        // Optimistic update on the primary item before the request. The failure and service-error
        // callbacks undo it with setLiked(!like).
        primaryItem.setLiked(like);

        // Outer observer handed to Flap. It is held strongly by the request, unlike the inner one.
        ServiceReloginObserver likeObserver = new ServiceReloginObserver() {

            @Override
            protected FlipboardActivity getActivity() {
                return activity;
            }

            @Override
            public void notifySuccess(Map<String, Object> obj) {
                Map<String, Map<String, Object>> response = (Map) obj;
                // Records the usage event with nav_from. The ad like metric is logged only for
                // likes, and only when the item carries ad metric values.
                UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.like, section, item, item.service)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit();

                AdNativeImpressionValues values = item.getAdMetricValues();
                if (like && values != null) {
                    FLAdManager.logAdMetricIfPresent(values.like);
                }

                ServiceReloginObserver observerRef = weakObserverRef.get();
                if (observerRef != null) {
                    observerRef.notifySuccess(obj);

                    // Marks the section changed and saves it on a background executor, so the new
                    // like state persists without blocking the callback thread.
                    section.markUpdated(true);
                    FlipboardManager.executeInBackground(new Runnable() {
                        @Override
                        public void run() {
                            section.save();
                        }
                    });
                }
            }

            @Override
            public void notifyFailure(String apiRefusal) {
                // Rolls back the optimistic flag before any message is shown, so the UI reflects
                // the real state when the failure toast appears.
                primaryItem.setLiked(!like);
                ServiceReloginObserver observerRef = weakObserverRef.get();
                if (observerRef != null) {
                    observerRef.notifyFailure(apiRefusal);
                }
            }

            @Override
            public void notifyServiceError(String errorName, String errorMessage) {
                // Service errors roll back the same way as refusals, then forward the error name
                // and message unchanged.
                primaryItem.setLiked(!like);
                ServiceReloginObserver observerRef = weakObserverRef.get();
                if (observerRef != null) {
                    observerRef.notifyServiceError(errorName, errorMessage);
                }
            }
        };

        // Re-reads the user and the facebook account here, since performLike can also be reached
        // after a login dialog or the implicit-share dialog.
        User currentUser = flipboardManager.currentUser;
        Account facebookAccount = currentUser.getAccount("facebook");
        Bundle extras = null;
        // Same five-part test as likeWithFacebookCheck, except that it reads the stored boolean
        // instead of whether an answer exists. Only when it passes does the request carry
        // implicitShare=facebook. A Bundle with capacity one is enough for that single extra.
        if (Facebook.implicit_share_facebook && primaryItem.service.equals("flipboard")
                && !currentUser.hasNoFlipboardAccount() && facebookAccount != null
                && section.meta.magazineVisibility == Section.MagazineVisibility.publicMagazine) {
            extras = new Bundle(1);
            extras.putString("implicitShare", "facebook");
        }
        // The request targets the primary item, which is the same item whose liked flag was just
        // changed.
        flipboardManager.getFlap().new LikeUnlikeRequest(currentUser, primaryItem).start(like, extras, likeObserver);
    }

    /**
     * Writes a bitmap to a JPEG cache file named after the current time in milliseconds and
     * returns a FileProvider content Uri for it. It returns null when the bitmap is null or no
     * cache file could be obtained.
     */
    public static Uri saveShareImage(FlipboardActivity flipboardActivity, Bitmap bitmap) {
        if (bitmap != null) {
            // Files go under the "share_images" cache folder. Timestamp names keep successive
            // shares from overwriting each other unless two land in the same millisecond.
            File imagePath = AndroidUtil.getCacheFile(flipboardActivity, "share_images", System.currentTimeMillis() + ".jpg");
            if (imagePath != null) {
                Bitmap bitmapToSave = bitmap;
                boolean shouldRecycle = false;
                int width = bitmap.getWidth();
                // Images wider than 600px are scaled to 600px wide, keeping the aspect ratio with
                // integer math. For example, 1200x900 becomes 600x450, and 1000x333 becomes
                // 600x199.
                if (width > 600) {
                    bitmapToSave = Bitmap.createScaledBitmap(bitmap, 600, (600 * bitmap.getHeight()) / width, true);
                    shouldRecycle = true;
                }

                // Only the scaled copy is recycled after saving. A bitmap the caller passed at
                // 600px or narrower is saved as is and left alone.
                FlipboardUtil.saveBitmapAsJpeg(bitmapToSave, imagePath);
                if (shouldRecycle) {
                    bitmapToSave.recycle();
                }

                // The authority comes from the file_provider_authority string. It has to match the
                // FileProvider declaration for getUriForFile to accept the path and for receiving
                // apps to read the file.
                return FileProvider.getUriForFile(
                        flipboardActivity,
                        flipboardActivity.getResources().getString(R.string.file_provider_authority),
                        imagePath);
            }
        }
        return null;
    }

    /**
     * Shares a screenshot of the activity by e-mail together with the formatted article details.
     * If no screenshot could be created, only the text is sent.
     */
    public static void shareScreenshot(final FlipboardActivity activity, String title, String authors, String excerpt, String link) {
        // uri stays null when the activity has no flipping bitmap. The e-mail then carries text
        // only.
        Uri uri = null;
        FlippingBitmap fb = activity.getFlippingBitmap();
        if (fb != null) {
            Bitmap shareImage;
            // The screenshot is scaled while the bitmap is created, so a full-size copy is never
            // made. A width of 1500 gives r=0.4 and a 600px-wide image. saveShareImage then sees
            // 600px or less and writes it unscaled.
            if (fb.width > 600) {
                Matrix m = new Matrix();
                float r = 600.0f / fb.width;
                m.setScale(r, r);
                shareImage = fb.createBitmap(m);
            } else {
                shareImage = fb.createBitmap(null);
            }
            // The flipping bitmap is released right after the JPEG is written. The Uri therefore
            // points at the saved file, not at the live bitmap.
            uri = saveShareImage(activity, shareImage);
            ViewScreenshotCreator.releaseBitmap(fb);
        }
        // This always continues to the e-mail step, whether or not a screenshot Uri was produced.
        shareFormattedText(activity, title, authors, excerpt, link, uri);
    }

    /**
     * Builds an HTML e-mail from article fields and hands it to sendEmailIntent. The subject uses
     * title and authors. The body is the email_share_content template followed by three line
     * breaks and a promotional line.
     */
    public static void shareFormattedText(FlipboardActivity activity, String title, String authors, String excerpt, String link, Uri imageUri) {
        String subject = Format.format(activity.getString(R.string.email_share_subject), title, authors);

        // The promotion string is formatted with a fixed link argument and appended after the
        // article content.
        String promoLine = Format.format(activity.getString(R.string.email_share_promotion), "http://short.example/now");
        // The content template receives excerpt and link twice each, so it can use each value in
        // two places. The result is HTML and is converted in sendEmailIntent.
        String body = Format.format("%s<BR/><BR/><BR/>%s",
                Format.format(activity.getString(R.string.email_share_content),
                        title, authors, excerpt, excerpt, link, link),
                promoLine);

        // The image Uri may be null; sendEmailIntent then leaves out the attachment.
        sendEmailIntent(activity, subject, body, imageUri);
    }

    /**
     * Opens a chooser for an ACTION_SEND e-mail. The message/rfc822 type limits the list to apps
     * that handle mail. Null subject, text or image are left out instead of being sent as empty
     * extras.
     */
    public static void sendEmailIntent(FlipboardActivity activity, String subject, String text, Uri imageUri) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // With this flag, the launched mail activity is cleared from the task when the user
        // re-enters the app from the launcher.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        emailIntent.setType("message/rfc822");
        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (imageUri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        if (text != null) {
            // The body is expected as HTML and is passed as the Spanned result of Html.fromHtml,
            // so tags such as <BR/> become line breaks.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        }
        // A chooser is always shown, titled with choose_email_application, even when only one mail
        // app exists.
        activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.choose_email_application)));
    }

    /**
     * Orders share targets. A higher stored use count comes first; for example, a target used 5
     * times precedes one used 3 times. On equal counts, ComposeActivity entries go first in the
     * China build and last elsewhere. Remaining ties are broken by label.
     */
    private static final Comparator<IntentPickerSheetView.ActivityInfo> activityComparator = new Comparator<IntentPickerSheetView.ActivityInfo>() {

        @Override
        public int compare(IntentPickerSheetView.ActivityInfo lhs, IntentPickerSheetView.ActivityInfo rhs) {
            // Counts are read from settingsPrefs on every comparison, with 0 for targets never
            // picked. They are widened to long only for the comparison.
            long lhsTimesUsed = flipboardManager.settingsPrefs.getInt(timesUsedKey(lhs), 0);
            long rhsTimesUsed = flipboardManager.settingsPrefs.getInt(timesUsedKey(rhs), 0);
            // Targets used before are sorted by how often they were used.
            if (lhsTimesUsed != rhsTimesUsed) {
                return lhsTimesUsed > rhsTimesUsed ? -1 : 1;
            }

            // Entries that open ComposeActivity go first in the China build and last elsewhere.
            // This only applies when both targets have the same use count.
            boolean lhsIsFLPost = lhs.componentName.getClassName().equals(ComposeActivity.class.getName());
            // Compose entries are recognised by component class name. When both sides are compose
            // entries they fall through to the label comparison.
            boolean rhsIsFLPost = rhs.componentName.getClassName().equals(ComposeActivity.class.getName());
            if (lhsIsFLPost && !rhsIsFLPost) {
                // move FL post item to the front of list for cn product, and to the end for other products
                return FlipboardManager.isChinaBuild ? -1 : 1;
            } else if (!lhsIsFLPost && rhsIsFLPost) {
                // move FL post item to the front of list for cn product, and to the end for other products
                return FlipboardManager.isChinaBuild ? 1 : -1;
            } else {
                // Otherwise sort alphabetically.
                return lhs.label.compareTo(rhs.label);
            }
        }
    };

    /**
     * Shows the share bottom sheet for an item. It records a tap_share event, builds a text/plain
     * ACTION_SEND intent to list installed targets, adds in-app compose entries for logged-in
     * services, and dims the content behind the sheet. It returns silently for a null or
     * non-resumed activity. A null item is reported to the crash handler instead of throwing.
     */
    public static void showShareSheet(final FlipboardActivity activity, final FeedItem item, final Section section, final String navFrom) {
        if (activity == null || !activity.resumed) {
            return;
        }
        if (item == null) {
            ExceptionHandler.saveException(new IllegalArgumentException("Caught: item is null when trying to share using intent"), new FlCrashListener());
            return;
        }
        // Section items are logged under the section category, all other items under item. The
        // same split is used for the later share events.
        UsageEvent.EventCategory category = item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item;
        UsageEvent usageEvent = UsageHelper.buildItemEvent(category, UsageEvent.EventAction.tap_share, section, item, null);
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
        usageEvent.submit();

        // Packages that are never offered as share targets.
        final List<String> ignoredShareTargets = new ArrayList<>(Arrays.asList(
                "flipboard.app",
                "flipboard.internal",
                "flipboard.internal.debug",
                "flipboard.cn",
                "flipboard.cn.internal",
                "flipboard.cn.internal.debug",
                "com.android.bluetooth",
                "com.android.nfc"
        ));
        // Logged-in services are the candidates for in-app compose entries. The list's capacity
        // reserves two extra slots in the China build.
        List<ConfigService> possibleServices = flipboardManager.getLoggedInServices();
        List<IntentPickerSheetView.ActivityInfo> activityInfos = new ArrayList<IntentPickerSheetView.ActivityInfo>(FlipboardManager.isChinaBuild ? possibleServices.size() + 2 : possibleServices.size());
        boolean shouldShowWeChat = FlipboardManager.isChinaBuild;
        //先生成基本的share intent，用于获取分享列表
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The pick listener bumps the target's use count first, so the next sheet orders by the
        // updated count. It then routes by target: compose entries open in-app composing, other
        // apps get a prepared share, and a missing source URL reports an error.
        IntentPickerSheetView intentPickerSheet = new IntentPickerSheetView(activity, intent, new IntentPickerSheetView.OnIntentPickedListener() {

            @Override
            public void onIntentPicked(IntentPickerSheetView.ActivityInfo activityInfo) {
                SocialHelper.incrementTimesUsed(activityInfo);
                // Compose entries carry either a WeChat scene constant or an Account in their tag.
                // The scene tags go to shareToWeChat; everything else is cast to Account.
                if (activityInfo.componentName.getClassName().equals(ComposeActivity.class.getName())) {
                    if (WeChatServiceManager.SCENE_SESSION.equals(activityInfo.tag)) {
                        shareToWeChat(null, section, item, navFrom);
                    } else if (WeChatServiceManager.SCENE_TIMELINE.equals(activityInfo.tag)) {
                        shareToWeChat(null, section, item, navFrom);
                    } else {
                        composeWithAccount((Account) activityInfo.tag, activity, item, section, navFrom);
                    }
                } else if (!TextUtils.isEmpty(item.getSourceURL())) {
                    // Trigger the intent to the base activity to enable activity result callback.
                    Intent targetIntent = new Intent(intent);
                    // Each pick works on a copy of the base intent, so the intent shared with the
                    // picker keeps no component from an earlier pick.
                    targetIntent.setComponent(activityInfo.componentName);
                    // SharePackageHelper.prepareShare supplies the Observable that carries out the
                    // share for this target intent. Nothing happens until it is subscribed below.
                    Observable observable = SharePackageHelper.prepareShare(activity, section, item, targetIntent, navFrom);

                    // The progress dialog is delayed, so quick shares show no spinner, and it
                    // cannot be cancelled. Any error from the share shows the generic
                    // share_content_error toast.
                    FlipboardActivity.ProgressDialogParams progressDialogParams = activity.newProgressDialogParams();
                    progressDialogParams.delayed = true;
                    progressDialogParams.cancelable = false;

                    observable.compose(progressDialogParams.progressTransformer())
                            .subscribe(new ObserverAdapter<Object>() {
                                @Override
                                public void onError(Throwable e) {
                                    FLToast.showError(activity, activity.getString(R.string.share_content_error));
                                }
                            });
                } else {
                    // Without a source URL nothing is shared. The user sees an error, and a
                    // non-crash report records navFrom and the item's JSON to help diagnose the
                    // empty URL.
                    FLToast.showError(activity, activity.getString(R.string.share_content_error));
                    ExceptionHandler.saveException(new RuntimeException("Url is null when trying to share - Not a crash"), new FlCrashListener() {
                        @Override
                        public String getExtraInfo() {
                            return "Opened from " + navFrom + "\n\n" + JsonSerializationWrapper.toJson(item);
                        }
                    });
                }

                // The sheet is dismissed after every pick, whichever branch ran.
                activity.bottomSheet.dismissSheet((Runnable) null);
            }
        });
        // Targets are excluded by exact package name against the ignore list, so the app's own
        // packages and the bluetooth/nfc handlers never appear.
        intentPickerSheet.setFilter(new IntentPickerSheetView.Filter() {
            @Override
            public boolean include(IntentPickerSheetView.ActivityInfo info) {
                String packageName = info.componentName.getPackageName();
                // Remove any deliberately blacklisted targets.
                return !ignoredShareTargets.contains(packageName);
            }
        });

        // Get web and native intent-targets.
        List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(intent, 0);

        // New in-app sharing targets.
        for (ConfigService possibleService : possibleServices) {
            if (hasInstalledShareApp(possibleService, resolveInfoList)) {
                // The service's own app is installed and offered already.
                continue;
            }
            // Account lookup by service id. Services the user is logged into but cannot compose on
            // get no entry.
            Account account = flipboardManager.currentUser.getAccount(possibleService.id);
            if (account != null && possibleService.canCompose) {
                // The ConfigService is resolved again from account.getService() for the icon and
                // display name. The entry opens ComposeActivity.
                ConfigService service = flipboardManager.getConfigService(account.getService());
                IntentPickerSheetView.ActivityInfo option =
                        new IntentPickerSheetView.ActivityInfo(new UrlDrawable(service.getIcon()), service.displayName(), activity, ComposeActivity.class);
                // The Account tag is what timesUsedKey and composeWithAccount read later for this
                // entry.
                option.tag = account;
                activityInfos.add(option);
            }
        }

        // Mixins are the app's own entries added next to the resolved apps. All of them are
        // ordered by activityComparator.
        intentPickerSheet.setMixins(activityInfos);
        intentPickerSheet.setSortMethod(activityComparator);

        // On tablets the sheet wraps its content width; on phones it spans the full width.
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (!FlipboardApplication.instance.isTablet) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        intentPickerSheet.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The sheet first peeks at half the bottom sheet layout's current height.
        activity.bottomSheet.setPeekSheetTranslation(activity.bottomSheet.getHeight() / 2);
        activity.bottomSheet.showWithSheetView(intentPickerSheet);
        // The original root background is saved before the buttonAd fill replaces it. A one-shot
        // listener puts it back when the sheet reaches HIDDEN and then removes itself, so repeated
        // sheets do not stack listeners.
        final Drawable background = activity.getContentRootView().getBackground();
        ColorDrawable backgroundFade = new ColorDrawable(activity.getResources().getColor(R.color.buttonAd));
        activity.getContentRootView().setBackgroundDrawable(backgroundFade);
        activity.bottomSheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
            @Override
            public void onSheetStateChanged(BottomSheetLayout.State state) {
                if (state == BottomSheetLayout.State.HIDDEN) {
                    activity.getContentRootView().setBackgroundDrawable(background);
                    activity.bottomSheet.removeOnSheetStateChangeListener(this);
                }
            }
        });
    }

    /**
     * True when any resolved share activity belongs to one of the service's declared share-app
     * packages. A service with no package list counts as not installed. Resolve entries with a
     * null package are skipped.
     */
    private static boolean hasInstalledShareApp(ConfigService service, List<ResolveInfo> resolveInfoList) {
        List<String> packages = service.androidShareAppPackageName;
        if (packages == null || packages.size() == 0) {
            return false;
        }

        for (ResolveInfo info : resolveInfoList) {
            String packageName = info.activityInfo.packageName;
            if (packageName == null) {
                continue;
            }
            if (packages.contains(packageName)) {
                log.info("User has app with package name %s", packageName);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the preference key for a target's use count. Compose entries all share the
     * ComposeActivity class name, so they are keyed by the account's userid to count each account
     * separately. For example, an account with userid 42 uses "times_used_compose_42". Other
     * targets use "times_used_" plus their class name.
     */
    static String timesUsedKey(IntentPickerSheetView.ActivityInfo info) {
        if (info.tag instanceof Account) {
            return "times_used_compose_" + ((Account) info.tag).userService.userid;
        } else {
            return "times_used_" + info.componentName.getClassName();
        }
    }

    /**
     * Read-modify-write of the use count. apply() updates the in-memory preferences at once and
     * writes to disk later, so the next comparator pass already sees the new count.
     */
    static void incrementTimesUsed(IntentPickerSheetView.ActivityInfo info) {
        String key = timesUsedKey(info);
        int timesUsed = flipboardManager.settingsPrefs.getInt(key, 0);
        flipboardManager.settingsPrefs.edit().putInt(key, timesUsed + 1).apply();
    }

    /**
     * Sends the item to WeChat through the given manager and logs a share event with target
     * "wechat". For post items whose reference bundle has a link, a share link is built from the
     * encoded URL, device type and whichever of udid, user id, section id and item id are
     * non-empty.
     */
    public static void shareToWeChat(WeChatServiceManager manager, Section section, FeedItem item, String navFrom) {
        String imageUrl = null;
        if (item.isSection()) {
            FeedItem coverItem = section.sectionCoverItem;
            if (coverItem != null && coverItem.getCoverImage() != null) {
                imageUrl = section.sectionCoverItem.getCoverImage().getSmallestAvailableUrl();
                imageUrl = imageUrl.trim();
            }
        } else {
            imageUrl = item.getBestUrl(72, 72);
            if (imageUrl == null) {
                imageUrl = item.getPrimaryItem().getBestUrl(72, 72);
            }
        }

        Bundle bundle = buildReferenceBundle(item, section, navFrom);
        if (item.isPost() && bundle.containsKey("flipboard.extra.reference.link")) {
            String url = bundle.getString("flipboard.extra.reference.link");
            url = HttpUtil.urlEncode(url);
            String deviceType = FlipboardApplication.instance.isTablet ? "apad" : "aphone";
            String udid = flipboardManager.udid;
            String userId = flipboardManager.currentUser.uid;
            String sectionId = item.sectionID;
            String itemId = item.id;
            String shareLink = String.format("https://m.share.example/share?url=%s&social=%s&deviceType=%s",
                    url, "wechat", deviceType);
            if (!TextUtils.isEmpty(udid)) {
                shareLink += String.format("&udid=%s", udid);
            }
            if (!TextUtils.isEmpty(userId)) {
                shareLink += String.format("&userid=%s", userId);
            }
            if (!TextUtils.isEmpty(sectionId)) {
                shareLink += String.format("&section_id=%s", sectionId);
            }
            if (!TextUtils.isEmpty(itemId)) {
                shareLink += String.format("&item_id=%s", itemId);
            }
            bundle.putString("flipboard.extra.reference.link", shareLink);
        }
        UsageEvent.EventCategory category = item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item;
        // The share event is recorded before the manager's send call, under the section or item
        // category.
        UsageHelper.buildItemEvent(category, UsageEvent.EventAction.share, section, item, "wechat").submit();

        manager.sendShare();
    }

    /**
     * Opens ComposeActivity prefilled with the item's reference id, author, link, service and
     * title from buildReferenceBundle. Type, partner id, excerpt and nav_from from the bundle are
     * not copied. When enable_flip_no_attrib is set, the reference extra is null.
     */
    public static void startCompose(FeedItem item, FlipboardActivity activity, Section section, String navFrom) {
        Bundle bundle = buildReferenceBundle(item, section, navFrom);

        Intent flipIntent = new Intent(activity, ComposeActivity.class);
        flipIntent.putExtra("flipboard.extra.reference", bundle.getString("flipboard.extra.reference"));
        flipIntent.putExtra("flipboard.extra.reference.author", bundle.getString("flipboard.extra.reference.author"));
        flipIntent.putExtra("flipboard.extra.reference.link", bundle.getString("flipboard.extra.reference.link"));
        flipIntent.putExtra("flipboard.extra.reference.service", bundle.getString("flipboard.extra.reference.service"));
        flipIntent.putExtra("flipboard.extra.reference.title", bundle.getString("flipboard.extra.reference.title"));

        // The section id is added directly from the section, the same value the bundle would
        // carry.
        if (section != null) {
            flipIntent.putExtra("extra_section_id", section.sectionData.remoteid);
        }
        activity.startActivity(flipIntent);
    }

    /**
     * Collects the reference extras that compose and share screens receive. Section items take the
     * section's title, a "flipped by" author from the cover item, and a readers excerpt. Status
     * items take their primary item's plain text and username. Other items take title and stripped
     * excerpt. Link and nav_from are always written, even when null.
     */
    private static Bundle buildReferenceBundle(FeedItem item, Section section, String navFrom) {
        Bundle bundle = new Bundle();
        // When enable_flip_no_attrib is on, the item id is left out, so the composed post carries
        // no reference to the original item.
        boolean enableFlipNoAttrib = FlipboardManager.sharedInstance.settingsPrefs.getBoolean("enable_flip_no_attrib", false);
        if (!enableFlipNoAttrib) {
            bundle.putString("flipboard.extra.reference", item.id);
        }
        bundle.putString("flipboard.extra.reference.type", item.type);
        bundle.putString("flipboard.extra.reference.item.partner.id", item.getPartnerID());
        if (section != null) {
            bundle.putString("extra_section_id", section.sectionData.remoteid);
        }
        bundle.putString("extra_current_item", item.getIdString());
        // The section branch reads section without a null check, so callers sharing a section item
        // must pass its Section.
        if (item.isSection()) {
            if (null != section.getDisplayTitle()) {
                bundle.putString("flipboard.extra.reference.title", section.getDisplayTitle());
            }
            // Author and excerpt are written only when the cover item has an author display name.
            // Otherwise the section share carries just its title.
            FeedItem coverItem = section.sectionCoverItem;
            if (coverItem != null && coverItem.getAuthorDisplayName() != null) {
                String author = Format.format(FlipboardApplication.instance.getResources().getString(R.string.flipped_magazine_format), coverItem.authorDisplayName);
                if (author != null) {
                    bundle.putString("flipboard.extra.reference.author", author);
                }
                // The excerpt starts empty and is replaced for each "readers" metric, so the last
                // one wins. For example, author "by Ann" with value "1200" and display name
                // "readers" gives "by Ann", a blank line, then "1200 readers".
                String excerpt = "";
                if (coverItem.commentary != null && coverItem.commentary.profileMetrics != null) {
                    List<Metric> profileMetrics = coverItem.commentary.profileMetrics;
                    for (int i = 0, sz = profileMetrics.size(); i < sz; i++) {
                        Metric metric = profileMetrics.get(i);
                        String displayName = metric.displayName;
                        String value = metric.value;
                        if (metric.type != null && metric.type.equals("readers")) {
                            excerpt = author + "\r\n\r\n" + value + " " + displayName;
                        }
                    }
                }
                bundle.putString("flipboard.extra.reference.excerpt", excerpt);
            }
        } else if (item.isStatus()) {
            // Status items are described by their primary item, since the wrapper may only point
            // at the status.
            FeedItem primaryItem = item.getPrimaryItem();
            if (primaryItem.text != null) {
                bundle.putString("flipboard.extra.reference.title", primaryItem.getPlainText());
            }
            if (primaryItem.authorUsername != null) {
                bundle.putString("flipboard.extra.reference.author", primaryItem.authorUsername);
            }
        } else {
            if (item.title != null) {
                bundle.putString("flipboard.extra.reference.title", item.title);
            }
            if (item.getStrippedExcerptText() != null) {
                bundle.putString("flipboard.extra.reference.excerpt", item.getStrippedExcerptText());
            }
        }

        // The link is written unconditionally, so shareToWeChat and startCompose can find the key
        // even when its value is null.
        bundle.putString("flipboard.extra.reference.link", item.getSourceURL());
        if (item.service != null) {
            bundle.putString("flipboard.extra.reference.service", item.service);
        }
        bundle.putString("extra_nav_from", navFrom);
        return bundle;
    }

    /**
     * Opens the comments screen for the item with no transition animation, since
     * overridePendingTransition(0, 0) follows startActivity.
     */
    public static void openComments(FeedItem item, Section section, Activity activity, String navFrom) {
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, navFrom));
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Opens the item's detail view. When the primary item has no detail section link, a Section
     * built from the item and its primary is opened locally. Otherwise the link is opened.
     */
    public static void openItemDetail(final FeedItem item, final FlipboardActivity activity, final String navFrom) {
        final FeedItem primary = item.getPrimaryItem();
        if (primary.getDetailSectionLink() == null) {
            // For a status, each child item that has no referredByItems gets a one-element list
            // pointing at the status. Existing references are left untouched.
            if (primary.isStatus()) {
                for (FeedItem child : item.items) {
                    if (child.referredByItems == null) {
                        child.referredByItems = Collections.singletonList(primary);
                    }
                }
            }
            ActivityUtil.openSection(activity, new Section(item, primary), navFrom);
        } else {
            ActivityUtil.openSectionLink(activity, primary.getDetailSectionLink(), navFrom);
        }
    }

    /**
     * With the bottom sheet enabled this starts the flip UI on the activity's content view.
     * Otherwise it opens ShareActivity with the primary item's source URL. That path always
     * reports "detail" as the origin and ignores trackingNavFrom.
     */
    public static void shareItem(FlipboardActivity activity, Section section, FeedItem item, String trackingNavFrom) {
        if (activity.bottomSheetEnabled) {
            flipItem(activity, activity.getContentView(), section, item, trackingNavFrom);
        } else {
            final Intent shareIntent = new Intent(activity, ShareActivity.class);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getPrimaryItem().getSourceURL());
            shareIntent.putExtra("flipboard.extra.navigating.from", "detail");
            activity.startActivity(shareIntent);
        }
    }

    /**
     * Flipping is available only when the app is not in magazine-only mode.
     */
    public static boolean canFlip() {
        return !FlipboardManager.isMagazineOnly();
    }

    /**
     * Starts the flip-into-magazine UI in the bottom sheet. When a view is given, it also animates
     * the view into the space above the sheet while siblings fade and the background tints. The
     * item_flips hint is marked shown first, even if the flip is then refused.
     */
    public static void flipItem(final FlipboardActivity activity, final View view, final Section section, final FeedItem item, String navFrom) {
        HintManager.getInstance().markHintShown("hint_item_flips");

        // A flip is refused with the maximum_flipped_warning toast in magazine-only mode or when
        // the item has no source URL.
        if (!canFlip() || item.getSourceURL() == null) {
            activity.getToast().showWithIcon(R.drawable.toast_warning, activity.getString(R.string.maximum_flipped_warning));
            return;
        }

        UsageHelper.buildMagazineEvent(navFrom).submit();
        // Finishing the flip dismisses the sheet. Starting to edit the caption expands it to make
        // room.
        final FlipUIController flipUI = new FlipUIController(activity, section, item, navFrom, new FlipUIController.OnFlipFinishedListener() {
            @Override
            public void onFlipFinished() {
                activity.bottomSheet.dismissSheet((Runnable) null);
            }
        });
        flipUI.captionListener = new FlipUIController.OnBeganEditingCaptionListener() {
            @Override
            public void onCaptionEditingBegan() {
                activity.bottomSheet.expandSheet();
            }
        };
        // endColor is assigned only in the animated branch below; the other branch does not use
        // it.
        final int endColor;
        final Drawable backgroundDrawable;
        // The view's background is swapped for the buttonAd colour while the sheet is up. A null
        // original background is not restored later.
        if (view != null) {
            backgroundDrawable = view.getBackground();
            view.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.buttonAd)));
        } else {
            backgroundDrawable = null;
        }
        activity.bottomSheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
            @Override
            public void onSheetStateChanged(BottomSheetLayout.State state) {
                // The soft keyboard is hidden in every state except EXPANDED, the state caption
                // editing asks for.
                if (state != BottomSheetLayout.State.EXPANDED) {
                    AndroidUtil.hideSoftKeyboard(activity);
                }
                // On HIDDEN the listener removes itself and restores the saved background, so each
                // flip adds at most one live listener.
                if (state == BottomSheetLayout.State.HIDDEN) {
                    activity.bottomSheet.removeOnSheetStateChangeListener(this);
                    if (view != null && backgroundDrawable != null) {
                        view.setBackgroundDrawable(backgroundDrawable);
                    }
                }
            }
        });
        // The target box is the content root's width minus the padding on both sides, and two
        // thirds of its height minus the padding. The root height times 2/3 uses integer math, so
        // 1800 gives 1200.
        if (view != null) {
            final float contentPadding = activity.getResources().getDimension(R.dimen.flip_content_parent_padding);
            final float maxHeight = activity.getContentRootView().getHeight() * 2 / 3 - 2 * contentPadding;
            final float maxWidth = activity.getContentRootView().getWidth() - 2 * contentPadding;
            // Scales along the axis that overflows the box more, and never enlarges. For example,
            // a box of 1040x1160 and a view of 1080x600 give width ratio 1.038 against height
            // ratio 0.517, so factor = 1040/1080 ≈ 0.963.
            float factor = (float) (view.getWidth() / maxWidth) > (float) (view.getHeight() / maxHeight) ?
                    (view.getWidth() < maxWidth ? 1f : (maxWidth / view.getWidth())) :
                    (view.getHeight() < maxHeight ? 1f : (maxHeight / view.getHeight()));

            // The translation moves the view's centre onto the box centre. For example, a view at
            // y=900 with height 600 has centre 1200. With padding 20 and maxHeight 1160 the box
            // centre is 600, so translationY = -600.
            int[] coords = AndroidUtil.getRelativeLocation(view, activity.getContentRootView(), null);
            float centerX = coords[0] + view.getWidth() / 2f;
            float centerY = coords[1] + view.getHeight() / 2f;
            final float translationX = contentPadding + (maxWidth / 2f) - centerX;
            final float translationY = contentPadding + (maxHeight / 2f) - centerY;
            // The tint target is the image's first dominant colour blended with buttonAdInactive.
            // Black is used when there is no image or no dominant colours.
            if (item.hasImage()) {
                int[] colors = item.getImage().getDominantColors();
                if (colors.length > 0) {
                    endColor = AndroidUtil.blendColors(activity.getResources().getColor(R.color.buttonAdInactive), colors[0]);
                } else {
                    endColor = activity.getResources().getColor(R.color.black);
                }
            } else {
                endColor = activity.getResources().getColor(R.color.black);
            }
            final List<View> otherChildren;
            // When the view is not the root itself, its siblings are collected for fading.
            // Ancestor clipping is turned off so the moved and scaled view can draw outside its
            // parents. The dismiss listener turns clipping back on.
            if (activity.getContentRootView() != view) {
                otherChildren = AndroidUtil.getSiblingViews(view, activity.getContentRootView());
                AndroidUtil.setAncestorsClipChildren(view, activity.getContentRootView(), false);
            } else {
                otherChildren = new ArrayList<>();
            }
            // Siblings get hardware layers for the duration of the alpha fade. On dismiss they go
            // back to LAYER_TYPE_NONE with full opacity.
            final ArgbEvaluator evaluator = new ArgbEvaluator();
            for (View v : otherChildren) {
                v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            // Peek translation 0 means the sheet opens fully, without a half-height peek.
            activity.bottomSheet.setPeekSheetTranslation(0);
            // Dismissal undoes everything the animation set: clipping, layers, alpha and the
            // layout's tint. The listener then removes itself.
            activity.bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                @Override
                public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                    if (activity.getContentRootView() != view) {
                        AndroidUtil.setAncestorsClipChildren(view, activity.getContentRootView(), true);
                    }
                    for (View v : otherChildren) {
                        v.setLayerType(View.LAYER_TYPE_NONE, null);
                        v.setAlpha(1f);
                    }
                    bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT);
                    bottomSheetLayout.removeOnSheetDismissedListener(this);
                }
            });
            final float endScale = factor;
            // The sheet's progress drives the animation. t is the shown fraction of the sheet,
            // capped at 1. Translation and scale move linearly, siblings fade to transparent, and
            // the background goes from transparent to endColor. At t=0.5 with endScale 0.963 the
            // view is scaled by 0.9815 and moved half of its translation.
            activity.bottomSheet.showWithSheetView(flipUI.view, new ViewTransformer() {
                @Override
                public void transformView(float showingSheetHeight, float totalSheetHeight, BottomSheetLayout parent, View sheet) {
                    float t = Math.min(showingSheetHeight / totalSheetHeight, 1.0f);
                    view.setTranslationX(t * translationX);
                    view.setTranslationY(t * translationY);
                    view.setScaleX(1f - t * (1f - endScale));
                    view.setScaleY(1f - t * (1f - endScale));
                    for (View v : otherChildren) {
                        v.setAlpha(1f - t);
                    }
                    parent.setBackgroundColor((Integer) evaluator.evaluate(t, Color.TRANSPARENT, endColor));
                }

                @Override
                public float getDimAlpha(float sheetTop, float peekHeight, float peekSheetTranslation, BottomSheetLayout parent) {
                    // Dim rises linearly to 0.7 as the sheet top moves from the peek translation
                    // toward the layout's bottom. With a peek translation of 0, a sheet top at the
                    // full height gives 0.7 and a sheet top of 0 gives 0.
                    return 0.7f * Math.max(sheetTop - peekSheetTranslation, 0) / (parent.getHeight() - peekSheetTranslation);
                }
            });
        } else {
            // Without a view there is nothing to animate or restore; the sheet opens fully with
            // its default transform.
            activity.bottomSheet.setPeekSheetTranslation(0);
            activity.bottomSheet.showWithSheetView(flipUI.view);
        }
    }

    /**
     * Shows a sign-in dialog whose positive button opens account selection. popSectionToLogin is
     * false here, so selection opens with false and the negative button takes no further action.
     */
    public static void showLoginPrompt(FlipboardActivity activity, String navFrom) {
        boolean popSectionToLogin = false;

        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setTitle(R.string.sign_in);
        dialog.setMessage(R.string.dialog_login_description);
        dialog.setNegativeButton(R.string.nah);
        dialog.setPositiveButton(R.string.sign_in);

        // Final copies let the anonymous listener capture these values.
        final boolean finalPopSectionToLogin = popSectionToLogin;
        final FlipboardActivity finalActivity = activity;
        final String finalNavFrom = navFrom;
        dialog.dialogListener = new FLDialogAdapter() {

            @Override
            public void onPositiveClick(DialogFragment fragment) {
                if (!finalPopSectionToLogin) {
                    ActivityUtil.openAccountSelection(finalActivity, false, finalNavFrom);
                } else {
                    ActivityUtil.openAccountSelection(finalActivity, true, finalNavFrom);
                }

            }

            @Override
            public void onNegativeClick(DialogFragment fragment) {
                if (finalPopSectionToLogin) {
                    finalActivity.finish();
                }
            }
        };
        dialog.show(activity.getSupportFragmentManager(), "login");
    }

    /**
     * Opens the item's link outside the reading view. It does nothing without an item or source
     * URL. The first entry of item.urls is preferred over sourceURL.
     */
    public static void openInBrowser(FlipboardActivity activity, FeedItem item) {
        if (item == null || item.sourceURL == null) {
            return;
        }

        String shortUrl = null;
        if (item.urls != null) {
            if (!item.urls.isEmpty()) {
                shortUrl = item.urls.get(0);
            }
        }
        String url = shortUrl == null ? item.sourceURL : shortUrl;
        // When the item's content service has an account with cookies, the link opens through
        // FlipboardUtil.openArticleShare instead of an external browser.
        if (item.contentService != null) {
            Account account = flipboardManager.currentUser.getAccount(item.contentService);
            if (account != null && account.userService.cookies != null) {
                FlipboardUtil.openArticleShare(activity, url, item.sectionID);
                return;
            }
        }
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // Browser.EXTRA_APPLICATION_ID lets a browser reuse one window for links launched under
        // the same application id.
        i.putExtra(Browser.EXTRA_APPLICATION_ID, "flipboard");

        activity.startActivity(i);
    }


    /** Copies the item's short link (its source URL when shortening fails) and logs it as a share. */
    public static void copyLink(final FlipboardActivity activity, final Section section, final FeedItem item, final String navFrom) {
        SharePackage sharePackage = new SharePackage();
        sharePackage.sourceURL = item.getSourceURL();
        // The share transformer supplies the short URL. observeOn moves onNext to the main thread,
        // where the clipboard copy and the usage event run.
        Observable.just(sharePackage)
                .compose(SharePackageHelper.shareTransformer(activity, section, item))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<SharePackage>() {
                    @Override
                    public void onNext(SharePackage sp) {
                        AndroidUtil.copyToClipboard(activity, sp.shortURL);
                        UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, "copy_link")
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit();
                    }
                });
    }

    /**
     * Saves the item to the user's linked read-later service, or asks the user to link one first.
     */
    public static void readLater(final FlipboardActivity activity, final FeedItem feedItem) {
        // Any pending item from an earlier prompt is cleared first. Only a fresh login prompt sets
        // it again.
        activity.feedItem = null;
        if (flipboardManager.currentUser.getLinkedServiceId() != null) {
            saveForLater(feedItem, activity);
        } else {
            FLAlertDialogFragment dialog = new FLAlertDialogFragment();
            dialog.setTitle(R.string.dialog_login_title);
            dialog.setMessage(R.string.dialog_readlater_description);
            dialog.setNegativeButton(R.string.nah);
            dialog.setPositiveButton(R.string.dialog_readlater_login);
            dialog.dialogListener = new FLDialogAdapter() {
                @Override
                public void onPositiveClick(DialogFragment fragment) {
                    // The pending item is kept on the activity while ReadLaterActivity runs with
                    // request code 1 and finishOnSuccessfulLogin set.
                    activity.feedItem = feedItem;
                    Intent intent = new Intent(activity, ReadLaterActivity.class).putExtra("finishOnSuccessfulLogin", true);
                    activity.startActivityForResult(intent, 1);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "read_later");
        }
    }

    /**
     * Asks the server to make the item the section's cover and, without waiting for the answer,
     * applies the change locally. It then saves the section and notifies its observers. The server
     * result is only logged.
     */
    public static void promoteToCover(final FlipboardActivity activity, final FeedItem feedItem, Section section) {
        ShareHelper.promoteToCover(
                section,
                feedItem,
                new Flap.TypedResultObserver<Map<String, Object>>() {
                    @Override
                    public void notifySuccess(Map<String, Object> response) {
                        ShareHelper.log.debug("item has been successfully promoted to cover - %s", response);
                    }

                    @Override
                    public void notifyFailure(String error) {
                        ShareHelper.log.debug("promoting to cover has failed %s", error);
                    }
                });

        // Apply the change locally
        FeedItem coverItem = section.sectionCoverItem;
        // The existing cover item is mutated in place: it takes the item as its main item and
        // copies its cover image.
        coverItem.mainItem = feedItem;
        coverItem.coverImage = feedItem.coverImage;
        // The type is forced to "sectionCover". When the promoted item had no cover image, the
        // cover item's own image is used instead.
        if (!coverItem.isSectionCover()) {
            coverItem.type = "sectionCover";
        }
        if (coverItem.coverImage == null) {
            coverItem.coverImage = coverItem.getImage();
        }
        if (ItemUtil.isValidItem(coverItem)) {
            section.sectionCoverItem = coverItem;
        }

        // The save runs synchronously on the calling thread, unlike the background save in
        // performLike.
        section.markUpdated(true);
        section.save();
        // The TOC choice is reset before NEW_TOC_ITEM is sent. END_UPDATE then carries
        // refresh=true so listeners redraw the leading cover.
        section.chooseTocItem(null);
        section.notifyObservers(Section.Message.NEW_TOC_ITEM, null);
        ArrayMap<String, Object> leadingCoverParams = new ArrayMap<>();
        leadingCoverParams.put("refresh", true);
        section.notifyObservers(Section.Message.END_UPDATE, leadingCoverParams);
        // A FeedActivity also gets the new cover directly, on the main thread.
        if (activity instanceof FeedActivity) {
            flipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ((FeedActivity) activity).setCoverItem(feedItem);
                }
            });
        }
    }


    /**
     * Removes the item from the magazine on the server. Nothing changes locally until success,
     * when an ItemHidden event is posted on the main thread; failure shows an error toast.
     */
    public static void removeFromMagazine(final FlipboardActivity activity, final FeedItem feedItem, Section section) {
        ShareHelper.removeItemFromMagazine(
                section,
                feedItem,
                new Flap.TypedResultObserver<Map<String, Object>>() {
                    @Override
                    public void notifySuccess(Map<String, Object> response) {
                        ShareHelper.log.debug("item succesfully removed from magazine: %s", response);
                        flipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Remove from section.
                                flipboardManager.currentUser.userBus.post(
                                        new SectionFragment.ItemHidden(feedItem, R.string.remove_from_magazine_toast_text));
                            }
                        });
                    }

                    @Override
                    public void notifyFailure(String error) {
                        ShareHelper.log.debug("failure removing item from magazine: %s", error);
                        flipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.getToast().showWithIcon(0, activity.getResources().getString(R.string.remove_from_magazine_error_toast_text));
                            }
                        });
                    }
                });

    }

    /**
     * Opens ComposeActivity with the full reference bundle, the chosen account's service as both
     * the selected account and the post service id, and the section id. Request code 2 returns the
     * result to the activity.
     */
    public static void composeWithAccount(final Account account, final FlipboardActivity activity, FeedItem item, Section section, String navFrom) {
        Bundle bundle = buildReferenceBundle(item, section, navFrom);
        Intent composeIntent = new Intent(activity, ComposeActivity.class);
        if (account != null) {
            composeIntent.putExtra("flipboard.extra.selectedAccount", account.getService());
        }
        composeIntent.putExtras(bundle);
        composeIntent.putExtra("flipboard.extra.post.service.id", account.getService());
        if (section != null) {
            composeIntent.putExtra("extra_section_id", section.sectionData.remoteid);
        }
        activity.startActivityForResult(composeIntent, 2);
    }

    /**
     * Entry point for sharing to the item's own service. It requires a usable network first and a
     * resumed activity second. Without an account it shows a login dialog and opens the share
     * options only on RESULT_OK; any other result ends the flow.
     */
    public static void shareToService(final FlipboardActivity activity, final Section section, FeedItem item, final String navFrom) {
        if (!NetworkManager.instance.isNetworkUsable()) {
            FLToast.showError(activity, activity.getResources().getString(R.string.no_internet));
            return;
        }
        if (activity == null || !activity.resumed) {
            return;
        }
        // The rest of the flow works on the primary item, so the share options see the underlying
        // post and not a wrapper.
        final FeedItem primaryItem = item.getPrimaryItem();
        final ConfigService service = flipboardManager.getConfigService(primaryItem.service);
        Account account = flipboardManager.currentUser.getAccount(service.id);

        if (account == null) {
            FLAlertDialogFragment dialog = new FLAlertDialogFragment();
            dialog.setTitle(R.string.dialog_login_title);
            dialog.message = SocialFormatter.getShareLoginMessage(activity, service);
            dialog.setNegativeButton(R.string.nah);
            dialog.setPositiveButton(R.string.ok);
            dialog.dialogListener = new FLDialogAdapter() {
                @Override
                public void onPositiveClick(DialogFragment fragment) {
                    Intent loginIntent = new Intent(activity, ServiceLoginActivity.class);
                    loginIntent.putExtra("service", service.id);
                    loginIntent.putExtra("viewSectionAfterSuccess", false);
                    loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction");
                    activity.startActivityWithResult(loginIntent, 201, new FlipboardActivity.ActivityResultListener() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            if (resultCode == FlipboardActivity.RESULT_OK) {
                                showShareOptions(activity, section, primaryItem, navFrom);
                            }
                        }
                    });
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "login");
        } else {
            showShareOptions(activity, section, primaryItem, navFrom);
        }
    }

    /**
     * Collects up to two share actions from the service: a primary button that sends a
     * ShareRequest and a secondary one that opens compose. A single action runs at once without a
     * dialog and receives a null dialog. Two actions appear in a chooser, where the parallel label
     * and action lists map the tapped index to its action.
     */
    public static void showShareOptions(final FlipboardActivity activity, final Section section, final FeedItem item, final String navFrom) {
        final ConfigService service = flipboardManager.getConfigService(item.service);
        final List<CharSequence> labels = new ArrayList<CharSequence>();
        final List<DialogInterface.OnClickListener> actions = new ArrayList<DialogInterface.OnClickListener>();
        // Shared observer for the ShareRequest. Success records a share event. The toast and
        // setShared both sit inside the title check, so they happen only when the service has a
        // past-tense share title.
        final Flap.TypedResultObserver observer = new Flap.TypedResultObserver() {
            @Override
            public void notifySuccess(Object response) {
                log.info("successfully shared %6s", item.id);
                UsageEvent.EventCategory category = item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item;
                UsageHelper.buildItemEvent(category, UsageEvent.EventAction.share, section, item, null)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit();
                final String title = service.pastTenseShareAlertTitle();
                // setShared runs inside the main-thread runnable, together with the toast.
                if (title != null) {
                    flipboardManager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.getToast().showWithIcon(R.drawable.tsi_share_facebook_large, title);
                            item.setShared();
                        }
                    });
                }
            }

            @Override
            public void notifyFailure(String error) {
                log.warn("failed to share %s: %s", item.id, error);
                FLToast.showError(activity, SocialFormatter.getShareFailedMessage(activity, service));
            }
        };

        String shareName = service.primaryShareButtonTitle();
        if (shareName != null) {
            labels.add(shareName);
            actions.add(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Flap flap = flipboardManager.getFlap();
                    flap.new ShareRequest(flipboardManager.currentUser, item).start(observer);

                }
            });
        }

        String composeName = service.secondaryShareButtonTitle();
        if (composeName != null) {
            labels.add(composeName);
            actions.add(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startCompose(item, activity, section, navFrom);
                }
            });
        }

        // With no available action, neither branch runs and nothing is shown.
        if (actions.size() == 1) {
            actions.get(0).onClick(null, 0);
        } else if (labels.size() > 1) {
            FLAlertDialogFragment dialog = new FLAlertDialogFragment();
            dialog.items = labels.toArray(new CharSequence[labels.size()]);
            dialog.dialogListener = new FLDialogAdapter() {
                @Override
                public void onItemClick(DialogFragment fragment, int which) {
                    actions.get(which).onClick(fragment.getDialog(), which);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "choose");
        }
    }

    /**
     * Login dialog with a result callback. The observer is called only on RESULT_OK and then
     * reports whether an account for the service now exists. Cancelled or failed logins never
     * reach the observer.
     */
    public static void showServiceLoginDialog(final FlipboardActivity activity, final ConfigService service,
                                              final ServiceLoginObserver observer) {
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setTitle(R.string.dialog_login_title);
        dialog.message = Format.format(activity.getString(R.string.dialog_service_login_needed_description), service.getName());
        dialog.setNegativeButton(R.string.nah);
        dialog.setPositiveButton(R.string.ok);
        dialog.dialogListener = new FLDialogAdapter() {
            @Override
            public void onPositiveClick(DialogFragment fragment) {
                Intent loginIntent = new Intent(activity, ServiceLoginActivity.class);
                loginIntent.putExtra("service", service.id);
                loginIntent.putExtra("viewSectionAfterSuccess", false);
                loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction");
                // Request code 0 is used here, unlike the 201 used by the like and share flows.
                activity.startActivityWithResult(loginIntent, 0, new FlipboardActivity.ActivityResultListener() {

                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        if (resultCode == FlipboardActivity.RESULT_OK) {
                            Account account = flipboardManager.currentUser.getAccount(service.id);
                            observer.onLoginResult(account != null, service);
                        }
                    }
                });
            }
        };
        dialog.show(activity, "login");
    }

    /**
     * Sends the item to the user's linked read-later service. It returns silently without a linked
     * service or a source URL. Both outcomes report back on the main thread with a toast naming
     * the service.
     */
    public static void saveForLater(final FeedItem item, final FlipboardActivity activity) {
        final String serviceId = flipboardManager.currentUser.getLinkedServiceId();
        if (serviceId == null) {
            return;
        }
        if (item.sourceURL == null) {
            return;
        }
        final ConfigService configService = flipboardManager.getConfigService(String.valueOf(serviceId));
        final String serviceName = configService.getName();
        Flap flap = flipboardManager.getFlap();
        flap.new SaveRequest(flipboardManager.currentUser).start(
                serviceId,
                item,
                new Flap.TypedResultObserver<Map<String, Object>>() {

                    @Override
                    public void notifySuccess(Map<String, Object> response) {
                        // Success records a read_later event with the item's id, section, URL,
                        // partner id and type, plus the service id.
                        flipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                UsageEvent.create(
                                        UsageEvent.EventAction.read_later,
                                        UsageEvent.EventCategory.general)
                                        .set(UsageEvent.CommonEventData.item_id, item.id)
                                        .set(UsageEvent.CommonEventData.section_id, item.sectionID)
                                        .set(UsageEvent.CommonEventData.url, item.sourceURL)
                                        .set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
                                        .set(UsageEvent.CommonEventData.item_type, item.type)
                                        .set(UsageEvent.CommonEventData.type, configService.id)
                                        .submit();
                                String toastString = Format.format(
                                        activity.getString(R.string.saved_image_callback),
                                        serviceName);
                                activity.getToast().showWithIcon(0, toastString);
                            }
                        });
                    }

                    @Override
                    public void notifyFailure(String error) {
                        log.warn("failed to save item to %s [%s]: %s", serviceId, item.sourceURL, error);
                        flipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                String toastString = Format.format(
                                        activity.getString(R.string.save_failed),
                                        serviceName);
                                activity.getToast().showWithIcon(0, toastString);
                            }
                        });
                    }
                });
    }

    /**
     * Offers muting for an item. Source muting is chosen when sourceDomain is non-empty; otherwise
     * author muting, when the primary item has an author section link. labels therefore holds at
     * most one entry, and a single action runs directly without a list dialog.
     */
    public static void showMuteOptions(final FlipboardActivity activity, Section section, final FeedItem item, final View.OnClickListener listener) {
        final List<String> labels = new ArrayList<>(2);
        final List<Runnable> actions = new ArrayList<>(2);
        if (!JavaUtil.isEmpty(item.sourceDomain)) {
            labels.add(activity.getString(R.string.mute_source_destructive_dialog_title));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    muteSource(activity, item, listener);
                }
            });
        } else if (item.getPrimaryItem().getAuthorSectionLink() != null) {
            labels.add(activity.getString(R.string.mute_author_option));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    muteAuthor(activity, item.getPrimaryItem(), listener);
                }
            });
        }
        if (actions.size() == 1) {
            actions.get(0).run();
        } else {
            FLAlertDialogFragment dialog = new FLAlertDialogFragment();
            dialog.items = labels.toArray(new String[labels.size()]);
            dialog.dialogListener = new FLDialogAdapter() {
                @Override
                public void onItemClick(DialogFragment fragment, int which) {
                    super.onItemClick(fragment, which);
                    actions.get(which).run();
                }
            };
            dialog.show(activity, "mute_options");
        }
    }

    /**
     * Confirms, then mutes the item's author for its service. The mute is recorded as a
     * MutedAuthor built from the item's user id, username, display name and service. The change is
     * announced on the userEvents bus and to user observers, and then the listener is called with
     * a null view.
     */
    public static void muteAuthor(final FlipboardActivity activity, final FeedItem item, final View.OnClickListener listener) {
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setTitle(R.string.mute_author_dialog_title);

        String displayName = ItemDisplayUtil.getAuthorDisplayName(item);
        ConfigService configService = flipboardManager.getConfigService(item.service);
        dialog.message = Format.format(activity.getResources().getString(R.string.mute_author_dialog_description),
                displayName, configService.getName());
        dialog.setNegativeButton(R.string.nah);
        dialog.setPositiveButton(R.string.mute_dialog_ok);
        dialog.dialogListener = new FLDialogAdapter() {
            @Override
            public void onPositiveClick(DialogFragment fragment) {
                User currentUser = flipboardManager.currentUser;
                FeedItem mutedItem = item;
                UsageHelper.buildItemEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.mute, null, mutedItem, null).submit();
                UserState.MutedAuthor mutedAuthor = new UserState.MutedAuthor();
                mutedAuthor.authorID = mutedItem.userid;
                mutedAuthor.authorUsername = mutedItem.authorUsername;
                mutedAuthor.authorDisplayName = ItemDisplayUtil.getAuthorDisplayName(mutedItem);
                mutedAuthor.serviceName = mutedItem.service;
                // Authors are muted through a one-element list.
                currentUser.muteAuthors(Collections.singletonList(mutedAuthor));
                currentUser.userEvents.post(new User.UserEvent(User.Message.MUTED_AUTHORS_CHANGED, currentUser, null, null));
                currentUser.notifyObservers(User.Message.MUTED_AUTHORS_CHANGED, null);
                if (listener != null) {
                    listener.onClick(null);
                }
            }
        };
        dialog.show(activity, "mute");
    }

    /**
     * Block confirmation whose title is formatted with the content's display name. The caller's
     * listener handles both buttons.
     */
    public static void showBlockDialog(FlipboardActivity activity, String contentDisplayName, FLDialogAdapter listener) {
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.title = activity.getString(R.string.dialog_block_title, contentDisplayName);
        String blockText = activity.getResources().getString(R.string.dialog_block_description);
        dialog.message = blockText;
        dialog.setNegativeButton(R.string.block_warning_dialog_negative_button);
        dialog.setPositiveButton(R.string.block_warning_dialog_positive_button);
        dialog.dialogListener = listener;
        dialog.show(activity, "block");
    }

    /**
     * Confirms, then mutes the item's source domain as a user state change. The change
     * notification is posted to the main thread before the listener is called.
     */
    public static void muteSource(final FlipboardActivity activity, final FeedItem item, final View.OnClickListener listener) {
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setTitle(R.string.mute_source_destructive_dialog_title);
        dialog.message = Format.format(activity.getResources().getString(R.string.source_system_messages_mute_source_destructive_description),
                item.sourceDomain);
        dialog.setNegativeButton(R.string.nah);
        dialog.setPositiveButton(R.string.mute_dialog_ok);
        dialog.dialogListener = new FLDialogAdapter() {
            @Override
            public void onPositiveClick(DialogFragment fragment) {
                User currentUser = flipboardManager.currentUser;
                String sourceDomain = item.sourceDomain;
                currentUser.runStateChange(new User.MuteSourceStateChange(currentUser, sourceDomain));
                flipboardManager.runOnMainThread(new User.MutedSourcesChangedNotification(currentUser));
                if (listener != null) {
                    listener.onClick(null);
                }
            }
        };
        dialog.show(activity, "mute_source");
    }

    /**
     * Increments the per-service, per-user feed-shown counter that shouldPromptFollow reads.
     */
    public static void recordUsage(String fromService) {
        String key = FLPreferenceFragment.feedShownKey(fromService, flipboardManager.currentUser.uid);
        int numTimesShown = flipboardManager.settingsPrefs.getInt(key, 0);
        flipboardManager.settingsPrefs.edit().putInt(key, numTimesShown + 1).apply();
    }

    /**
     * Decides whether to offer following the company account for a linked service. All of these
     * must hold: the service is not in the user's prompt blacklist, the feed-shown count is
     * exactly 0, 4 or 9, the service has a company account user id, and the service is not
     * "flipboard" and has a linked account. For example, a count of 4 with everything else met
     * returns true.
     */
    public static boolean shouldPromptFollow(ConfigService configService) {
        String service = configService.id;
        boolean allowedByBlacklist = false;

        // Don't show prompt for services on the user's blacklist
        if (service != null) {
            User currentUser = flipboardManager.currentUser;
            boolean isBlacklisted = false;
            // Without loaded user state nothing counts as blacklisted. A null service id leaves
            // allowedByBlacklist false, so the method returns false.
            if (currentUser.hasUserState()) {
                List<String> blacklist = currentUser.userState.state.data.flipboardCompanyFollowPromptBlacklist;
                isBlacklisted = blacklist != null && blacklist.contains(service);
            }
            allowedByBlacklist = !isBlacklisted;
        }

        String key = FLPreferenceFragment.feedShownKey(service, flipboardManager.currentUser.uid);
        int numTimesShown = flipboardManager.settingsPrefs.getInt(key, 0);
        // Counts come from recordUsage. The prompt can appear only at those three count values and
        // not after the count passes 9.
        boolean shouldPromptByFrequency = numTimesShown == 0 || numTimesShown == 4 || numTimesShown == 9;
        boolean shouldShow = allowedByBlacklist & shouldPromptByFrequency;

        if (configService.flipboardCompanyAccountUserId == null) {   // The service needs an account to follow
            shouldShow = false;
        }

        // Only prompt for linked services other than Flipboard
        if ("flipboard".equals(service) || flipboardManager.currentUser.getAccount(service) == null) {
            shouldShow = false;
        }
        return shouldShow;
    }

    /**
     * Asks whether to follow the company account on a linked service. "instagram" gets a fixed
     * text; other services get their display name formatted in. Each of the three buttons records
     * the prompt as handled when user state exists. Only the positive button also starts the
     * follow request on the io scheduler, with its result ignored.
     */
    public static void showFollowFlipboardDialog(FlipboardActivity activity, final ConfigService service) {
        final String serviceId = service.id;

        String dialogText;
        if ("instagram".equals(serviceId)) {
            dialogText = activity.getString(R.string.suggest_flipboard_follow_linked_accounts);
        } else {
            dialogText = String.format(activity.getString(R.string.suggest_flipboard_follow_linked_account), service.displayName());
        }

        FLAlertDialogFragment followFlipboardDialog = new FLAlertDialogFragment();
        followFlipboardDialog.message = dialogText;
        followFlipboardDialog.setNegativeButton(R.string.dialog_follow_flipboard_cancel);
        followFlipboardDialog.setNeutralButton(R.string.dialog_follow_flipboard_neutral);
        followFlipboardDialog.setPositiveButton(R.string.dialog_follow_flipboard_ok);
        followFlipboardDialog.dialogListener = new FLDialogAdapter() {
            @Override
            public void onPositiveClick(DialogFragment fragment) {
                FlapClient.getNetwork().followFlipboard(service.flipboardCompanyAccountUserId, serviceId).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter());
                updatePromptState();
            }

            @Override
            public void onNeutralClick(DialogFragment fragment) {
                updatePromptState();
            }

            @Override
            public void onNegativeClick(DialogFragment fragment) {
                updatePromptState();
            }

            private void updatePromptState() {
                User user = flipboardManager.currentUser;
                if (user.userState != null) {
                    user.runStateChange(new User.FollowPromptStateChange(user, serviceId));
                }
            }
        };
        followFlipboardDialog.show(activity.getSupportFragmentManager(), "followFlipboardDialog");
    }

    /**
     * Posts the item to the section with cid as the comment and "flipboard" as the only target,
     * logging a flip event. The toast shows right away, before the post completes.
     */
    public static void recommendItem(final FlipboardActivity activity, final String cid, final Section section, final FeedItem item) {
        UsageEvent usageEvent = UsageHelper.buildItemEvent(
                UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, item, null);

        FlipUIController.shareWithComment(cid, item, section.sectionData.remoteid, Collections.singletonList("flipboard"), usageEvent);
        FLToast.showMessage(activity, String.format(activity.getString(R.string.liked_item_toast), "recommends"));
    }

    /**
     * Callback for showServiceLoginDialog. succeeded is true when an account for the service
     * exists after a RESULT_OK login.
     */
    public interface ServiceLoginObserver {
        void onLoginResult(boolean succeeded, ConfigService service);
    }

    /**
     * Called right after the flag request is started, not when the server confirms it.
     */
    public interface OnFlagCommentListener {
        void onCommentFlagged();
    }

    /**
     * Confirmation dialog for flagging a comment. On the positive button it flags and then calls
     * the listener, which must not be null.
     */
    public static void showFlagCommentDialog(final Commentary comment, final Section section, final FeedItem item, FragmentManager fragmentManager, final OnFlagCommentListener listener, final View parentView) {
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setTitle(R.string.flag_comment_title);
        dialog.setMessage(R.string.comment_label_foul_language_dialog_description);
        dialog.setNegativeButton(R.string.nah);
        dialog.setPositiveButton(R.string.flag_item_ok);
        dialog.dialogListener = new FLDialogAdapter() {
            @Override
            public void onPositiveClick(DialogFragment fragment) {
                flagComment(comment, section, item, parentView);
                listener.onCommentFlagged();
            }
        };
        dialog.show(fragmentManager, "flag_comment");
    }

    /**
     * Reports the comment with reason "reportComment" on the io scheduler and mutes its author
     * locally at once, whatever the server answers. The request Observable is composed with
     * bindView for parentView.
     */
    public static void flagComment(Commentary comment, Section section, FeedItem item, View parentView) {
        Observable<FlipboardBaseResponse> observable =
                FlapClient.flagComment(section, item, comment.id, "reportComment")
                        .subscribeOn(Schedulers.io())
                        .compose(BindTransformer.<FlipboardBaseResponse>bindView(parentView));
        observable.subscribe(new SubscriberAdapter<FlipboardBaseResponse>());
        // The MutedAuthor is built from the comment's own author fields, not from the item it
        // belongs to.
        UserState.MutedAuthor mutedAuthor = new UserState.MutedAuthor();
        mutedAuthor.authorUsername = comment.authorUsername;
        mutedAuthor.authorDisplayName = comment.authorDisplayName;
        mutedAuthor.authorID = comment.userid;
        mutedAuthor.serviceName = comment.service;
        User user = FlipboardManager.sharedInstance.currentUser;
        user.muteAuthors(Arrays.asList(mutedAuthor));
    }

    /**
     * Sends the vote enum's name for the comment on the io scheduler. The response is not read.
     */
    public static void voteComment(Commentary comment, Commentary.CommentVote vote) {
        Observable<FlapObjectResult> observable = FlapClient.getNetwork().voteComment(
                comment.id, vote.name()).subscribeOn(Schedulers.io());
        observable.subscribe(new SubscriberAdapter<FlapObjectResult>());
    }

    /**
     * Groups the item flagging dialog.
     */
    public static class Reporter {
        /**
         * Confirms, then flags an item. The item is marked flagged in user state when it has a
         * source URL, hidden from the section with the flip_dedupe text, and reported with reason
         * "inappropriate". Section covers are reported as a magazine flag, other items by social
         * id. The listener runs immediately, without waiting for the server.
         */
        public static void showFlagItemDialog(final FlipboardActivity activity, final Section section, final FeedItem flaggedItem, final View.OnClickListener listener) {
            FLAlertDialogFragment dialog = new FLAlertDialogFragment();
            dialog.setTitle(R.string.flag_item_title);
            dialog.setMessage(R.string.flag_dialog_description);
            dialog.setNegativeButton(R.string.nah);
            dialog.setPositiveButton(R.string.flag_item_ok);
            dialog.dialogListener = new FLDialogAdapter() {
                @Override
                public void onPositiveClick(DialogFragment fragment) {
                    User user = flipboardManager.currentUser;
                    String id = flaggedItem.sourceURL;
                    if (id != null) {
                        user.runStateChange(new User.MarkFlaggedStateChange(user, id, flaggedItem));
                    }
                    flipboardManager.currentUser.userBus.post(new SectionFragment.ItemHidden(flaggedItem, R.string.flip_dedupe));

                    // The section id the item recorded for reporting is preferred. The current
                    // section's remote id is the fallback.
                    String sectionId = flaggedItem.getSectionIdToReportWhenFlagged();
                    if (sectionId == null) { // In case we missed logging something when constructing/parsing,
                        sectionId = section.sectionData.remoteid; // provide a backup for tracking.
                    }
                    final String shortId = flaggedItem.getSocialId();
                    Observable<FlipboardBaseResponse> observable = flaggedItem.isSectionCover() ?
                            FlapClient.getNetwork().flagMagazine(sectionId, "inappropriate") :
                            FlapClient.getNetwork().flagItem(shortId, sectionId, flaggedItem.sourceURL, "inappropriate");
                    // The report runs on the io scheduler. Both an unsuccessful response and an
                    // error only log a warning.
                    observable = observable.subscribeOn(Schedulers.io());
                    observable.subscribe(new SubscriberAdapter<FlipboardBaseResponse>() {
                        @Override
                        public void onNext(FlipboardBaseResponse response) {
                            if (response.success) {
                                log.info("successfully flagged item %s ", shortId);
                            } else {
                                Log.mainLog.warn("failed to flag %s ", shortId);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.mainLog.warn("failed to flag %s ", shortId);
                        }
                    });
                    if (listener != null) {
                        listener.onClick(null);
                    }
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "flag");
        }
    }
}
