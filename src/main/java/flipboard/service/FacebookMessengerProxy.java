/*
 * Activity with two roles. When a messenger pick intent with the platform thread category opens
 * it, it reads share metadata from the thread: if the metadata names a source, it resolves the
 * short URL and opens the result, and otherwise it starts the launch screen. While that instance
 * is alive, shareFeedItem uses it to reply into the thread with an item image. The instance sits
 * in a static field from onCreate until onDestroy, so sharing works only between those calls. The
 * activity finishes itself when the app goes to the background or on its second resume.
 */
package flipboard.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.messenger.ShareToMessengerParamsBuilder;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.gui.FLToast;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.FeedItem;
import flipboard.model.LengthenURLResponse;
import flipboard.sharepackages.SharePackage;
import flipboard.sharepackages.SharePackageHelper;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.FlipItUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FacebookMessengerProxy extends FlipboardActivity implements Observer {
    /**
     * True from a qualifying onCreate until onDestroy; no other line here sets it.
     */
    public static boolean launchedFromMessenger;
    /**
     * The activity that shareFeedItem sends through. Only the messenger branch of onCreate sets
     * it, and onDestroy resets it, so it is null outside that window.
     */
    private static FacebookMessengerProxy activeInstance;

    /**
     * Counts onResume calls. The first one follows onCreate, so a value above 1 means the user
     * came back here from another screen.
     */
    private int resumeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (Intent.ACTION_PICK.equals(intent.getAction())
                && intent.hasCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
            FacebookMessengerProxy.launchedFromMessenger = true;
            final String incomingPayload = MessengerUtils.getMessengerThreadParamsForIntent(intent).metadata;
            // The metadata is expected to hold SharePackage JSON, the same shape shareFeedItem
            // writes. A null package, or one without sourceURL, opens the launch screen instead.
            final SharePackage sp = JsonSerializationWrapper.fromJson(incomingPayload, SharePackage.class);
            if (sp != null && sp.sourceURL != null) {
                // Lengthening runs on an io thread and the result is handled on the main thread,
                // where the toast, openResult and finish touch the UI.
                FlapClient.lengthenUrl(sp.shortURL).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ObserverAdapter() {
                            @Override
                            public void onNext(Object o) {
                                LengthenURLResponse lengthenUrlResponse = (LengthenURLResponse) o;
                                if (FlipItUtil.isValid(lengthenUrlResponse)) {
                                    LengthenURLResponse.Result lengthenResult = lengthenUrlResponse.result;
                                    FlipItUtil.openResult(FacebookMessengerProxy.this, lengthenResult, "fb_messenger", null);
                                } else {
                                    // An invalid response goes to onError, so it gets the same
                                    // toast and finish as a network failure or the 10-second
                                    // timeout in lengthenUrl.
                                    onError(new RuntimeException());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                FLToast toast = new FLToast(FacebookMessengerProxy.this);
                                toast.setText(2131427524);
                                toast.show();
                                finish();
                            }
                        });
            } else {
                // NEW_TASK with CLEAR_TOP starts the launch screen and clears any activities above
                // an existing instance of it in the task.
                Intent launchIntent = LaunchActivity.createIntent(this);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
            // Recorded even on the launch-screen fallback, so shareFeedItem can still reply from
            // that flow.
            activeInstance = this;
        }

        // Registered for every launch, not only messenger ones, and removed in onDestroy; onNotify
        // uses it to finish on a backgrounded message.
        AppStateHelper.getInstance().addObserver(this);
    }

    @Override
    public final String getCurrentScreenName() {
        return "FacebookMessengerProxy";
    }

    /**
     * Does nothing unless a messenger-launched instance is alive. The chain builds a SharePackage
     * from the item's image URI, id and source URL and passes it through shareTransformer. It then
     * hands the package to finishShareToMessenger and sends the quit broadcast once the chain
     * completes.
     */
    public static void shareFeedItem(final Section section, final FeedItem item) {
        // Copied to a local, so the callbacks keep this activity even if onDestroy clears the
        // static field while the chain is running.
        final FacebookMessengerProxy activity = activeInstance;
        if (activity == null) {
            return;
        }
        SharePackageHelper.getItemImageUri(activity, section, item, false)
                .map(new Func1<Uri, SharePackage>() {
                    @Override
                    public final SharePackage call(Uri uri) {
                        SharePackage sharePackage = new SharePackage();
                        sharePackage.imageUri = uri;
                        sharePackage.id = item.getIdString();
                        sharePackage.sourceURL = item.getSourceURL();
                        return sharePackage;
                    }
                })
                .compose(SharePackageHelper.shareTransformer(activity, section, item))
                .doOnNext(new Action1<SharePackage>() {
                    @Override
                    public final void call(SharePackage sp) {
                        // The image is sent as JPEG, with the whole package serialized as JSON
                        // metadata, the same SharePackage shape that onCreate decodes from
                        // incoming thread metadata.
                        ShareToMessengerParamsBuilder builder = ShareToMessengerParams.newBuilder(sp.imageUri, "image/jpeg");
                        builder.setMetaData(JsonSerializationWrapper.toJson(sp));
                        ShareToMessengerParams shareToMessengerParams = builder.build();
                        MessengerUtils.finishShareToMessenger(activity, shareToMessengerParams);
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public final void call() {
                        FlipboardManager.sharedInstance.sendQuitBroadcast();
                    }
                })
                .subscribe(new ObserverAdapter());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Close once the user comes back to this screen a second time
        resumeCount++;
        if (resumeCount > 1) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears both statics so that shareFeedItem stops using this activity once it is
        // destroyed.
        AppStateHelper.getInstance().removeObserver(this);
        launchedFromMessenger = false;
        activeInstance = null;
    }

    @Override
    public final void onNotify(Object source, Object message, Object data) {
        // Only the BACKGROUNDED message acts; any other message from AppStateHelper is ignored.
        if ((AppStateHelper.Message) message == AppStateHelper.Message.BACKGROUNDED) {
            finish();
        }
    }
}
