/*
 * Drives the flip UI: it builds a FlipUIView for one feed item, reacts to magazine picks from the
 * grid, and posts the item with the typed caption into the chosen magazine. Local images are
 * uploaded first through uploadImage, and the returned URL replaces sourceUrl before the flip goes
 * on. For that reason flipToMagazine and onCreateMagazineRequested each call themselves again once
 * needsUpload is cleared. A dummy magazine is first created on the server through
 * CreateMagazineObserver, which later calls publishToMagazine; other magazines are published at
 * once, with results handled by PublishResultFunc and PublishErrorObserver.
 */
package flipboard.gui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.section.component.MagazineGridComponent;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.model.ShareWithCommentResult;
import flipboard.service.FLAdManager;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;
import flipboard.util.ImageToUpload;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FlipUIController implements MagazineGridComponent.OnMagazineSelectedListener {

    public final FlipUIView view;
    /**
     * Called when the flip is done, from flipToMagazine and from the create-magazine result, so it
     * must be set by then.
     */
    OnFlipFinishedListener finishedListener;
    /**
     * Read each time the caption is clicked or gains focus, not at construction, so it may be
     * assigned after the controller is built.
     */
    public OnBeganEditingCaptionListener captionListener;
    final FlipboardActivity activity;
    private final Section section;
    private final FeedItem feedItem;
    /**
     * Passed on to magazine creation, to the flip usage event's nav_from and to
     * CreateMagazineObserver's usage submission.
     */
    final String navSource;
    /**
     * True while sourceUrl still points at a local image; cleared once an upload returns a new
     * URL.
     */
    boolean needsUpload;
    /**
     * URL sent with the flip; starts as the item's source URL and is replaced by the uploaded
     * image URL.
     */
    String sourceUrl;


    public interface OnFlipFinishedListener {
        public void onFlipFinished();
    }

    public interface OnBeganEditingCaptionListener {
        public void onCaptionEditingBegan();
    }

    public FlipUIController(final FlipboardActivity activity, Section section, FeedItem feedItem, String navSource, OnFlipFinishedListener finishedListener) {
        this.view = new FlipUIView(activity);
        this.activity = activity;
        this.section = section;
        this.feedItem = feedItem;
        this.navSource = navSource;

        // Start with an empty caption
        this.view.commentary.setText(null);
        this.view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.finishedListener = finishedListener;

        sourceUrl = feedItem.getSourceURL();
        // Local images have to be uploaded before they can be flipped
        needsUpload = feedItem.isImage() && !URLUtil.isNetworkUrl(sourceUrl);

        // The listeners below read captionListener through this reference each time they fire.
        final FlipUIController self = this;

        // Grid picks and create requests come back to onMagazineSelected and
        // onCreateMagazineRequested.
        view.magazineGridComponent.onMagazineSelectedListener = this;
        view.commentary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (self.captionListener != null) {
                    self.captionListener.onCaptionEditingBegan();
                }
            }
        });

        view.commentary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (self.captionListener != null && hasFocus) {
                    self.captionListener.onCaptionEditingBegan();
                }
            }
        });

    }

    @Override
    public final void onMagazineSelected(final Magazine mag) {
        // Users without a Flipboard account get the login prompt instead, and no flip happens.
        if (FlipboardManager.sharedInstance.currentUser.hasNoFlipboardAccount()) {
            SocialHelper.showLoginPrompt(activity, "magazine_create");
        } else {
            flipToMagazine(mag);
        }
    }

    @Override
    public final void onCreateMagazineRequested() {
        // Uploads first, then re-enters this method with needsUpload false, so the second pass
        // takes the else branch with the new URL. A failed upload only shows an error toast.
        if (needsUpload) {
            uploadImage(sourceUrl)
                    .compose(BindTransformer.bindView(view))
                    .compose(activity.newProgressDialogParams().progressTransformer())
                    .subscribe(new ObserverAdapter() {
                        @Override
                        public void onNext(Object newUrl) {
                            sourceUrl = (String) newUrl;
                            needsUpload = false;
                            onCreateMagazineRequested();
                        }

                        @Override
                        public void onError(Throwable e) {
                            FLToast.showError(activity, activity.getResources().getString(2131427658));
                        }
                    });
        } else {
            String createMagazineURL = null;
            String createMagazineImage = null;

            // Exactly one of the two values is set: the item's image as JSON when it has one,
            // otherwise the source URL.
            if (null != feedItem.getImage()) {
                createMagazineImage = JsonSerializationWrapper.toJson(feedItem.getImage());
            } else {
                createMagazineURL = sourceUrl;
            }

            ActivityUtil.startCreateMagazine(activity, navSource, false, createMagazineImage, createMagazineURL, 2732,
                    new FlipboardActivity.ActivityResultListener() {
                        @Override
                        public final void onResult(int requestCode, int resultCode, Intent data) {
                            // Only a successful result with data is handled. The new magazine is
                            // looked up by remote id among the user's magazines; if none matches,
                            // nothing is published and the finished listener is not called.
                            if (resultCode == Activity.RESULT_OK && data != null) {
                                String magazineId = data.getStringExtra("extra_created_magazine_id");
                                for (Magazine magazine : FlipboardManager.sharedInstance.currentUser.getAllMagazines()) {
                                    if (magazine.remoteid.equals(magazineId)) {
                                        publishToMagazine(magazine);
                                        finishedListener.onFlipFinished();
                                        break;
                                    }
                                }
                            }
                        }
                    });
        }
    }


    /**
     * Storage read permission is requested only on JELLY_BEAN and later; older versions go on as
     * if it were granted. The observable emits whatever FlapClient.uploadImage returns for the
     * ImageToUpload.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Observable<String> uploadImage(final String url) {
        // The chained flatMaps keep the steps in order: the permission result, then
        // UploadImageFunc, then the upload itself.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE) : Observable.just(true)).flatMap(new UploadImageFunc(this, url)).flatMap(new Func1() {
            @Override
            public Object call(Object o) {
                return FlapClient.uploadImage((ImageToUpload) o);
            }
        });
    }

    final void flipToMagazine(final Magazine magazine) {
        // Same upload-then-retry pattern as onCreateMagazineRequested, re-entering with the new
        // URL.
        if (needsUpload) {
            uploadImage(sourceUrl)
                    .compose(BindTransformer.bindView(view))
                    .compose(activity.newProgressDialogParams().progressTransformer())
                    .subscribe(new ObserverAdapter() {
                        @Override
                        public void onNext(Object newUrl) {
                            sourceUrl = (String) newUrl;
                            needsUpload = false;
                            flipToMagazine(magazine);
                        }

                        @Override
                        public void onError(Throwable e) {
                            FLToast.showError(activity, activity.getResources().getString(2131427658));
                        }
                    });
        } else {
            // A dummy magazine does not exist on the server yet, so it is created first, and
            // CreateMagazineObserver publishes into it once the server answers.
            if (magazine.isDummyMagazine) {
                FlipboardManager manager = FlipboardManager.sharedInstance;
                CreateMagazineObserver observer = new CreateMagazineObserver(this, manager);
                // The magazine's link, if any, is sent as the image URL of the new magazine.
                String imageUrl = magazine.link != null ? magazine.link.toString() : null;
                manager.new CreateMagazineRequest(manager.currentUser).start(magazine.title, magazine.magazineVisibility, imageUrl, observer);
            } else {
                publishToMagazine(magazine);
            }

            // The finished listener is posted right away in both branches, without waiting for
            // creation or publishing to finish.
            FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                public void run() {
                    finishedListener.onFlipFinished();
                }
            });


        }
    }

    final void publishToMagazine(final Magazine magazine) {
        // Mentions, the stripped caption and the toggles are all read from the view now, before
        // the asynchronous request.
        List<MentionLink> atMentionLinks = view.commentary.getMentions();

        final String comment = view.commentary.getStrippedText();

        final String sourceURL = this.sourceUrl;
        final String target = magazine.getAuthStrippedRemoteId();
        // Without a section the request carries no section id.
        final String sectionIdentifier = section != null ? section.sectionData.remoteid : null;
        List<String> services = new ArrayList<String>();
        // Share services are only added when the caption is non-empty. A caption "Nice" with only
        // the Twitter toggle on gives ["twitter"], while an empty caption gives an empty list
        // whatever the toggles show.
        if (view.commentary.length() > 0) {
            if (view.twitterShareToggle.isChecked()) {
                services.add("twitter");
            }
            if (view.facebookShareToggle.isChecked()) {
                services.add("facebook");
            }
        }

        // 1. Usage event for the flip, submitted once the flip succeeds
        final UsageEvent event = UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, feedItem, null);

        // Visible magazines are tagged public_mag, others private_mag.
        event.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ?
                UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
        event.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory == null ? "" : magazine.magazineCategory);
        event.set(UsageEvent.CommonEventData.magazine_id, target);
        event.set(UsageEvent.CommonEventData.method, comment.length() == 0 ?
                UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption);
        event.set(UsageEvent.CommonEventData.target_id, services);
        // number_items carries the caption length and tap_count the mention count; with caption
        // "Nice" and one mention they are 4 and 1.
        event.set(UsageEvent.CommonEventData.number_items, comment.length());
        event.set(UsageEvent.CommonEventData.tap_count, atMentionLinks.size());
        event.set(UsageEvent.CommonEventData.nav_from, navSource);

        // Ad items also log their flip metric when one is present.
        AdNativeImpressionValues adMetricValues = feedItem.getAdMetricValues();
        if (adMetricValues != null) {
            FLAdManager.logAdMetricIfPresent(adMetricValues.flip);
        }

        // Default magazines add a magazine_type of "default_" followed by the title.
        if (magazine.magazineIsDefault)
            event.set(UsageEvent.CommonEventData.magazine_type, AndroidUtil.concat("default_", magazine.title));

        // 2. Flip to main magazine
        List publicTargets = new ArrayList();
        // The magazine target comes first, followed by any share services, e.g. [target,
        // "twitter"].
        publicTargets.add(magazine.magazineTarget);
        publicTargets.addAll(services);

        // The request runs on the io scheduler. PublishResultFunc submits the usage event and
        // throws on a false result, and that error then reaches PublishErrorObserver on the main
        // thread.
        FlapClient.getNetwork()
                .compose(comment, magazine.service, sourceURL, sectionIdentifier, publicTargets, atMentionLinks)
                .subscribeOn(Schedulers.io())
                .map(new PublishResultFunc(magazine, event))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PublishErrorObserver());

        // The confirmation toast is shown as soon as the request is sent, before the server
        // answers, so a later failure shows its error toast after this one.
        String message = String.format(activity.getString(2131427671), magazine.title);
        FLToast.showMessage(activity, message);
    }

    /**
     * Marks the item liked at once and undoes it if the share fails. Because the method is static,
     * errors are shown with the application context.
     */
    public static void shareWithComment(final String service, final FeedItem item, final String comment, final List<String> shareServices, final UsageEvent event) {
        item.getPrimaryItem().setLiked(true);
        FlapClient.getNetwork().shareWithComment(service, item.getSourceURL(), comment, shareServices)
                .subscribeOn(Schedulers.io())
                .map(new Func1() {
                    @Override
                    public final Object call(Object o) {
                        ShareWithCommentResult result = (ShareWithCommentResult) o;
                        if (result.success) {
                            Section section = FlipboardManager.sharedInstance.currentUser.findSection(result.id);
                            if (null != section) {
                                section.lastLoadTime = 0;
                            }
                            event.submit();
                            return result;
                        } else {
                            item.getPrimaryItem().setLiked(false);
                            throw new RuntimeException("Flap returned false");
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<ShareWithCommentResult>() {
                    @Override
                    public final void onError(Throwable e) {
                        Context context = FlipboardApplication.instance;
                        String errorText = (!NetworkManager.instance.isNetworkUsable())
                                ? context.getString(2131427659)
                                : context.getString(2131427658);
                        new FLToast(context).showWithIcon(2130837982, errorText);
                        // Unlikes here as well, since network errors never reach the map step.
                        item.getPrimaryItem().setLiked(false);
                    }
                });
    }
}
