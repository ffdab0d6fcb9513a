/*
 * Shows one piece of content full screen: a feed item (image, video, RSS text, web article or
 * flipmag), a bare image URL, a web URL or inline HTML. When the intent carries a list of item
 * ids, pages sit in a FlipTransitionViews container and neighbouring items are added lazily as the
 * user flips, through onPageFlipped and then loadMoreItems, while older pages are trimmed. For
 * metered services it puts Interstitial or RoadBlock pages in place of articles. Ads come from an
 * FLAdManager that updateAds creates and tryInsertAdPage places into flipmag pages. The fields
 * currentItem, flipViews, pagesLoaded, viewStartTime and adsByPage are shared across the
 * lifecycle, flip and ad callbacks, which are spread over the main and computation threads.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipUtil;
import flipboard.app.flipping.FlippableChild;
import flipboard.app.flipping.FlippableChildWrapper;
import flipboard.gui.ContainerView;
import flipboard.gui.Interstitial;
import flipboard.gui.NoContentView;
import flipboard.gui.RoadBlock;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.SocialBarTabletOpenSectionClickListener;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.DetailView;
import flipboard.gui.item.Flipmag2DetailView;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.ImageDetailTabletView;
import flipboard.gui.item.ImageDetailView;
import flipboard.gui.item.RssDetailView;
import flipboard.gui.item.SimplePostItemList;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.TocSection;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.usage.FlipboardUsageManager;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;
import flipboard.util.Download;
import flipboard.util.FlipboardUtil;
import flipboard.util.HappyUser;
import flipboard.util.HelpshiftHelper;
import flipboard.util.ImageSave;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.util.MeteringHelper;
import flipboard.util.SocialHelper;
import flipboard.util.TimeUtil;
import flipboard.util.VideoUtil;
import flipboard.util.YouTubeHelper;
import flipboard.widget.FlipboardWidgetManager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/* The Detail View is used for viewing:
    -- images
    -- videos
    -- RSS feed items
    -- static URLs like "privacy policy" or "terms of use"
    -- Flipmags
*/
public class DetailActivity extends FeedActivity {

    /**
     * Static image painted behind the shrinking content during a tablet pinch-to-close when the
     * screen was opened from a section fragment; it is cleared in onDestroy.
     */
    public static Bitmap previewBitmap;
    public static final Log log = Log.forName("detail-tab");
    /**
     * True while a section fetch is pending for an item that is not loaded yet; while set,
     * onCreate does not treat a null detail page as a reason to exit.
     */
    boolean waitingForSection;
    /**
     * Placeholder page shown during the section fetch; the END_UPDATE and IN_PROGRESS handlers in
     * onCreate toggle its spinner.
     */
    LoadingMorePage loadingMorePage;
    /**
     * Set once a "more stories" list page has been appended; after that tryInsertAdPage only
     * places an ad when its page number is below the flipmag's page count.
     */
    boolean hasMoreStoriesPage;
    /**
     * Navigation source attached to usage events; after the first flip to another item it becomes
     * "detail_page_flip".
     */
    String navFrom;
    /**
     * Set only by createDetailChild for the image-URL case and read by the "save image" toolbar
     * action.
     */
    String imageUrl;
    /**
     * Created lazily by updateAds, replaced when a new item forces it, and read by the flip-event
     * and ad-insertion paths; creation and replacement happen under adLock.
     */
    FLAdManager adManager;
    /**
     * Seeded from the intent, refreshed from the ad manager after each reported page landing, and
     * handed back to the caller in finish.
     */
    int pagesSinceLastAd;
    /**
     * Holds the single page when no flip container is built; onBackPressed uses it to let a web
     * page go back first.
     */
    private FlippableChild nonFlippingChild;
    /**
     * Item ids the user can flip through, in order; empty when the intent has none. Arrays.asList
     * gives a fixed-size view, so the list is only read, never added to.
     */
    private List<String> itemIds;
    /**
     * Finger distance when the second pointer went down; zero means no pinch is being tracked.
     */
    private double pinchStartDistance;
    /**
     * When true, a single page is shown without a FlipTransitionViews and the tablet pinch
     * handling is skipped.
     */
    private boolean noFlipping;
    /**
     * Active time reported back by activities started from here, added into this activity's result
     * in finish.
     */
    private long childActivityActiveTime;
    /**
     * The one observer registered on adManager; it is removed whenever the manager is replaced or
     * the activity is destroyed.
     */
    private Observer<FLAdManager, FLAdManager.Message, Ad> adObserver;
    /**
     * The most recently created web page, used for the account-help button, swipe-back tracking,
     * pause/resume and blanking in onDestroy.
     */
    private WebDetailView webDetailView;
    private boolean openedFromSectionFragment;
    private boolean openedPrivacyPolicy;
    private boolean openedTerms;
    private boolean openedForgotPassword;
    private boolean launchedBySstream;   // did the user initiate opening the DetailActivity by touching a story in Sstream (as well as the section fetch)
    private Section originSection; // from what Section  did the user initiate opening the DetailActivity by touching a story in Sstream
    private String flipboardButtonTitle; // for the "Open Flipboard" button that shows if item was viewed in Sstream
    /**
     * Flip count not held by flipViews: counts returned by child activities, or the restored count
     * when there is no flip container.
     */
    private int flipCount;
    /**
     * Set when createChildForItem builds a FlipmagDetailView; it enables flipping even without
     * item ids and switches applyOrientationLock to the flipmag rule.
     */
    private boolean isFlipmag;
    /**
     * When set, finish replaces the default exit animation with R.anim.noop.
     */
    private boolean hasCustomTransition;
    FlipTransitionViews flipViews;
    FeedItem currentItem;
    /**
     * Highest number of fingers seen since the last ACTION_DOWN; a pinch only closes when it was
     * exactly two.
     */
    int maxPointerCount;
    /**
     * SystemClock.elapsedRealtime() when the current viewing stretch began; zero while paused, so
     * recordItemViewed then adds no running time.
     */
    long viewStartTime;
    /**
     * Viewing time banked by onPause for the current item; recordItemViewed adds it to any running
     * time and then resets it.
     */
    long timeSpentOnItem;
    boolean isMeteredSection;
    boolean showRoadblocks;
    /**
     * Number of item pages added to the flip container; FLIP_FINISHED trims pages while it exceeds
     * maxLoadedPages, and onPageFlipped stops preloading past that limit.
     */
    int pagesLoaded;
    /**
     * How close to the end of the flip container the user must get before the next item is loaded;
     * raised to 2 with more memory.
     */
    int preloadThreshold = 1;
    /**
     * Page budget for the flip container; raised to 5 when the heap allows it and the section is
     * not metered.
     */
    int maxLoadedPages = 3;
    /**
     * Sticky flag set when a flipmag reports its last page while idle; logged as success and
     * cleared by recordItemViewed.
     */
    boolean reachedLastPage = false;
    /**
     * Starts at 1 for the item that was entered and grows with in-item flips; reset to 1 after
     * each item_viewed event.
     */
    int itemViewCount = 1;
    /**
     * Guards adManager and adObserver, which updateAds touches on computation threads.
     */
    private final Object adLock = new Object();
    /**
     * Maps a flipmag page index to the ad placed there; SparseArray keeps keys sorted, which
     * tryInsertAdPage relies on to find the last ad page.
     */
    SparseArray<Ad> adsByPage = new SparseArray<>();

    @Override
    protected final String getPageUrl() {
        // Uses the current article URL when one is known so the page URL follows the item as the
        // user flips; otherwise the parent's value.
        if (currentItem == null || currentItem.article == null || currentItem.article.url == null) {
            return super.getPageUrl();
        } else {
            return currentItem.article.url;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent's onCreate can already have called finish, in which case no views or
        // observers should be set up.
        if (isFinishing()) {
            return;  // don't do anything here if we're about to finish
        }
        Bundle extras = getIntent().getExtras();

        // Without a section, an intent carrying at most one extra cannot describe anything to
        // show, so the screen closes at once.
        if (section == null && extras.size() <= 1) {
            Log.mainLog.debug("exiting, no section present");
            finish();
            return;
        }

        detailMode = true;
        pagesSinceLastAd = extras.getInt("pages_since_last_ad");
        boolean openedFromWidget = extras.getBoolean("extra_opened_from_widget", false);
        // A widget launch always counts as not opened in the app; the non-short-circuit & gives
        // the same result as && for booleans.
        openedInApp = !openedFromWidget & openedInApp;
        openedFromSectionFragment = extras.getBoolean("extra_opened_from_section_fragment", false);

        if (feedItem != null) {
            // An item counts as valid for metering only when its content service equals the
            // section's content service.
            boolean isValidItem = feedItem.contentService != null && feedItem.contentService.equals(section.getContentService());
            // Worked cases: a metered item in its own section gets roadblocks; a metered item from
            // another section gets none on tablets, and on phones only if the item's ConfigService
            // has meteringShowRoadblockViewsEverywhere; an unmetered item never gets them.
            isMeteredSection = feedItem.meteringEnabled && isValidItem;
            boolean roadblocksEverywhere;
            if (feedItem.meteringEnabled) {
                if (isValidItem) {
                    roadblocksEverywhere = true;
                } else if (!FlipboardApplication.instance.isPhoneMode()) {
                    roadblocksEverywhere = false;
                } else {
                    String contentService = feedItem.contentService;
                    ConfigService service;
                    roadblocksEverywhere = !TextUtils.isEmpty(contentService)
                            && (service = FlipboardManager.sharedInstance.configServices.get(contentService)) != null
                            && service.meteringShowRoadblockViewsEverywhere;
                }
            } else {
                roadblocksEverywhere = false;
            }
            showRoadblocks = roadblocksEverywhere;
        }

        // 300 * 1024 * 1024 is 314,572,800 bytes of maximum heap; above that, more pages are
        // preloaded and kept unless the section is metered.
        if (Runtime.getRuntime().maxMemory() > 300 * 1024 * 1024 && !isMeteredSection) {
            preloadThreshold = 2;
            maxLoadedPages = 5;
        }

        String[] itemIdArray = extras.getStringArray("extra_item_ids");
        itemIds = itemIdArray != null ? Arrays.asList(itemIdArray) : new ArrayList<String>(0);

        String currentFeedItemID;
        // A saved state wins over the launch intent, so the item the user had flipped to is
        // restored after recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_current_item")) {
            currentFeedItemID = savedInstanceState.getString("extra_current_item");
        } else {
            currentFeedItemID = extras.getString("extra_current_item");
        }
        if (section != null) {
            // Activity items are unwrapped so the page shows the underlying item rather than its
            // wrapper.
            currentItem = section.findItemById(currentFeedItemID);
            currentItem = ItemUtil.unwrapActivityItem(currentItem);
            // If the section no longer holds the item after recreation, it is rebuilt from the
            // JSON saved in onSaveInstanceState and added back to the section so later lookups
            // find it.
            if (currentItem == null && savedInstanceState != null) {
                String itemJson = savedInstanceState.getString("state_item_json");
                if (itemJson != null) {
                    currentItem = JsonSerializationWrapper.fromJson(itemJson, FeedItem.class);
                    if (section != null && currentItem != null) {
                        section.addExtraItems(Collections.singletonList(currentItem));
                    }
                }
            }
            // For launches from outside the app the section's items may not be in memory yet, so
            // they are loaded here; widget launches are also logged.
            if (!openedInApp) {
                if (openedFromWidget) {
                    FlipboardWidgetManager.logWidgetTap(getIntent(), section.sectionData.remoteid, currentFeedItemID, currentItem);
                }

                section.ensureItemsLoaded();
            }
        }
        navFrom = extras.getString("flipboard_nav_from");
        FeedItem enteredItem;
        // When no item was found, a placeholder with the requested id still receives the enter
        // event, carrying the referring ad when the intent supplies a positive ad id.
        if (currentItem == null) {
            enteredItem = new FeedItem("synthetic-client-unknown-item-type");
            enteredItem.id = currentFeedItemID;
            int promotedAdIdFlint = extras.getInt("extra_referring_ad_id");
            if (promotedAdIdFlint > 0) {
                enteredItem.flintAd = new Ad();
                enteredItem.flintAd.ad_id = promotedAdIdFlint;
                enteredItem.flintAd.ad_type = extras.getString("extra_referring_ad_type");
            }
        } else {
            enteredItem = currentItem;
        }

        // Read-marking and the enter event happen before the page is built, so they are recorded
        // even if the screen exits a few lines later.
        markItemRead(enteredItem, section);
        logItemEntered(enteredItem, section, navFrom);

        MeteringHelper.AccessType typeOfAccess = MeteringHelper.getAccessType(this, feedItem);
        FlippableChild detailChild;
        // A metered item the user has no access to shows only a roadblock page, with no flipping
        // and none of the other launch options.
        if (showRoadblocks && typeOfAccess == MeteringHelper.AccessType.NONE) {
            RoadBlock roadBlock = (RoadBlock) View.inflate(this, R.layout.roadblock_fragment, null);
            roadBlock.setService(feedItem.contentService);
            detailChild = new FlippableChildWrapper(roadBlock);
            noFlipping = true;
        } else {
            // The caller asked for a fresh section fetch; combined with a missing feedItem this
            // leads to the wait-and-observe branch further down.
            if (extras.getBoolean("section_fetch_new", false)) {
                waitingForSection = true;
            }

            launchedBySstream = extras.getBoolean("launched_by_sstream", false);
            if (launchedBySstream) {
                flipboardButtonTitle = extras.getString("extra_flipboard_button_title");
                String originSectionId = getIntent().getStringExtra("extra_origin_section_id");
                // The origin section is looked up among the user's sections; if it is unknown, a
                // minimal Section is created and registered as pending so the "Open Flipboard"
                // button has a target.
                if (originSectionId != null) {
                    originSection = flipboardManager.currentUser.findSection(originSectionId);
                    if (originSection == null) {
                        originSection = new Section(originSectionId, null, null, null, false);
                        flipboardManager.currentUser.addPendingSection(originSection);
                    }
                } else {
                    originSection = section;
                }
            }

            // Image-URL launches show a single zoomable image and never flip.
            if (extras.containsKey("detail_image_url")) {
                detailChild = createDetailChild(extras);
                noFlipping = true;
            } else if (extras.containsKey("detail_open_url")) {
                detailChild = createDetailChild(extras);
                String url = getIntent().getExtras().getString("detail_open_url");
                if (url != null) {
                    String usageType = null;
                    if (url.equals(FlipboardManager.sharedInstance.getConfigSettings().TermsOfUseURLString)) {
                        openedTerms = true;
                        usageType = "tos";
                    } else if (url.equals(FlipboardManager.sharedInstance.getConfigSettings().PrivacyPolicyURLString)) {
                        openedPrivacyPolicy = true;
                        usageType = "privacy_policy";
                    } else if (url.startsWith(FlipboardManager.sharedInstance.getConfigSettings().AccountHelpURLString)) {
                        openedForgotPassword = true;
                        // webDetailView was set by createDetailChild just above for this URL, so
                        // the help button is attached to that page's toolbar.
                        if (webDetailView != null) {
                            WebDetailView helpView = webDetailView;
                            View.OnClickListener helpClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    HelpshiftHelper.openChat(DetailActivity.this, "detail");
                                }
                            };
                            // add a help button to the web view's bar
                            if (helpView.toolbar != null) {
                                // An existing action button is reused so the toolbar never gets a
                                // second one.
                                if (helpView.actionButton == null) {
                                    helpView.actionButton = (Button) LayoutInflater.from(helpView.getContext())
                                            .inflate(2130903456, helpView.toolbar, false);
                                    helpView.toolbar.addView(helpView.actionButton);
                                }
                                helpView.actionButton.setText(2131427541);
                                helpView.actionButton.setOnClickListener(helpClickListener);
                            }
                        }
                        usageType = "forget_username_pwd";
                    }
                    // Only the three recognised URLs log an enter event; onDestroy logs the
                    // matching exit event from the same flags.
                    if (usageType != null) {
                        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                                .set(UsageEvent.CommonEventData.type, usageType)
                                .submit();
                    }
                }
                noFlipping = true;
            } else {
                // The item is not loaded yet and a fetch was requested, so the screen shows a
                // loading page and waits for the section to finish updating.
                if (feedItem == null && waitingForSection) {
                    if (section == null) {
                        // With no section to wait on, the flag is cleared so the exit check after
                        // this block closes the screen.
                        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted,
                                "DetailActivity_section_null_from_sstream");
                        waitingForSection = false;
                        detailChild = null;
                    } else {
                        section.addObserver(new Observer() {
                            // Counts END_UPDATE notifications across retries; the same observer
                            // instance is re-added each time, so the count survives.
                            int endUpdateCount;

                            @Override
                            public final void onNotify(Object sender, Object message, final Object extra) {
                                switch ((Section.Message) message) {
                                    case END_UPDATE:
                                        endUpdateCount += 1;
                                        // The observer detaches on every END_UPDATE and
                                        // re-attaches only when it decides to retry below.
                                        section.removeObserver(this);
                                        waitingForSection = false;
                                        if (section.hasItems()) {
                                            // feedItemId is the id the parent resolved from the
                                            // intent; the item is looked up again now that the
                                            // section holds new items.
                                            feedItem = section.findItemById(feedItemId);
                                            feedItem = ItemUtil.unwrapActivityItem(feedItem);
                                            if (feedItem != null) {
                                                currentItem = feedItem;
                                                // Nothing is built once the activity is finishing;
                                                // the feedItem null check below still runs.
                                                if (isFinishing()) {
                                                    break;
                                                }
                                                // View creation must happen on the main thread,
                                                // while section notifications may arrive elsewhere.
                                                flipboardManager.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isFinishing()) {
                                                            // Albums get their own detail screen, so this one
                                                            // hands off and closes.
                                                            if (feedItem.isAlbum()) {
                                                                SocialHelper.openItemDetail(feedItem, DetailActivity.this, navFrom);
                                                                finish();
                                                            } else {
                                                                FlippableChild currentChild = createChildForItem(feedItem);
                                                                applyOrientationLock();
                                                                final DetailActivity activity = DetailActivity.this;
                                                                View view;
                                                                // A flipmag gets its own flip container, built the
                                                                // same way as the one below; each FLIP_WILL_COMPLETE
                                                                // counts as another view of the item.
                                                                if (currentChild instanceof FlipmagDetailView) {
                                                                    activity.flipViews = new FlipTransitionViews(activity, FlipboardApplication.instance.createFlipParams()) {
                                                                        @Override
                                                                        protected final void onOverflip() {
                                                                            // do nothing
                                                                        }

                                                                        @Override
                                                                        protected int getDesiredNumberOfTextures() {
                                                                            return 4;
                                                                        }

                                                                        @Override
                                                                        protected final boolean canOverflip() {
                                                                            return false;
                                                                        }

                                                                        @Override
                                                                        protected int getCancelDistance() {
                                                                            return defaultCancelDistance;
                                                                        }
                                                                    };
                                                                    Observable willFlipObservable = activity.flipViews.flipEvents
                                                                            .observeOf(FlipUtil.Message.FLIP_WILL_COMPLETE)
                                                                            .compose(BindTransformer.bindActivity(activity))
                                                                            .doOnNext(new Action1() {
                                                                                @Override
                                                                                public void call(Object flipEvent) {
                                                                                    activity.itemViewCount++;
                                                                                }
                                                                            });
                                                                    //noinspection unchecked
                                                                    willFlipObservable.subscribe(new SubscriberAdapter<FlipUtil.FlipEvent>() {
                                                                        @Override
                                                                        public void onError(Throwable e) {
                                                                            // do nothing
                                                                        }
                                                                    });
                                                                    activity.flipViews.setShouldHaveFlipToRefresh(false);
                                                                    // -1 appends the page at the end of the container.
                                                                    activity.flipViews.addPage(-1, currentChild, null);
                                                                    activity.pagesLoaded++;
                                                                    activity.attachFlipView(activity.flipViews);
                                                                    activity.setContentView(activity.flipViews);
                                                                } else if (currentChild != null) {
                                                                    view = currentChild.getView();
                                                                    activity.setContentView(view);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            Log.mainLog.warn("Section has no items in detailview");
                                        }
                                        if (feedItem == null) {
                                            // Retries while the section still has items, may have
                                            // more, and fewer than 40 END_UPDATEs have been seen;
                                            // each retry waits 50 ms and asks the section to fetch
                                            // again. Otherwise the loading spinner is stopped.
                                            if (section.hasItems() && endUpdateCount < 40 && !section.hasNoMoreItems()) {
                                                waitingForSection = true;
                                                section.addObserver(this);
                                                flipboardManager.postDelayed(50, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        section.requestUpdateWithKey(true, null, null);
                                                    }
                                                });
                                            } else {
                                                Log.mainLog.warn("DetailView is null after section load, showing no-content view instead");
                                                if (!isFinishing()) {
                                                    flipboardManager.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (loadingMorePage != null) {
                                                                // Turns off the loading state and hides the view
                                                                // with the fixed id that showLoading makes visible,
                                                                // leaving the no-content view on the page.
                                                                LoadingMorePage page = loadingMorePage;
                                                                page.loadingView.setLoading(false);
                                                                page.loadingView.findViewById(2131886582).setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                        break;
                                    case IN_PROGRESS:
                                        flipboardManager.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The extra is true while a fetch is running; only
                                                // then is the spinner shown again.
                                                boolean inProgress = Boolean.TRUE.equals(extra);
                                                if (loadingMorePage != null && inProgress) {
                                                    loadingMorePage.showLoading();
                                                }
                                            }
                                        });
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        // The fetch starts after the observer is attached, so its END_UPDATE
                        // cannot be missed.
                        section.updateNow(true);
                        loadingMorePage = new LoadingMorePage(this);
                        loadingMorePage.showLoading();
                        detailChild = new FlippableChildWrapper(loadingMorePage);
                        noFlipping = true;
                    }
                } else if (currentItem == null) {
                    detailChild = null;
                } else {
                    // Normal case: the page for the known item; the read is also counted for
                    // metering.
                    detailChild = createChildForItem(currentItem);
                    MeteringHelper.recordRead(this, currentItem);
                    // Flipping is needed only when there are other items to flip to or the item is
                    // a flipmag. Example: a web article opened with no item ids shows a single
                    // page.
                    noFlipping = itemIds.isEmpty() && !isFlipmag;
                }
            }
        }
        // No page and nothing to wait for: the screen closes, through closeActivity for widget
        // launches and finish otherwise.
        if (detailChild == null && !waitingForSection) {
            Log.mainLog.debug("exiting, can't find a fitting detailview");
            FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "DetailActivity_item_null");
            if (openedFromWidget) {
                closeActivity();
            } else {
                finish();
            }
            return;
        }
        if (!noFlipping) {
            // Flip container for the detail pages: four textures, no overflip, and the default
            // cancel distance.
            flipViews = new FlipTransitionViews(this, FlipboardApplication.instance.createFlipParams()) {
                @Override
                protected final void onOverflip() {
                    // do nothing
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }

                @Override
                protected final boolean canOverflip() {
                    return false;
                }

                @Override
                protected int getCancelDistance() {
                    return defaultCancelDistance;
                }
            };

            // Pull-to-refresh flipping is turned off because a detail screen has nothing to
            // refresh.
            flipViews.setShouldHaveFlipToRefresh(false);
            flipViews.flipEvents
                    .observeOf(FlipUtil.Message.FLIP_WILL_COMPLETE, FlipUtil.Message.FLIP_FINISHED)
                    .compose(BindTransformer.bindActivity(this))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1() {
                        @Override
                        public void call(Object message) {
                            FlipUtil.FlipEvent flipEvent = (FlipUtil.FlipEvent) message;
                            // FLIP_WILL_COMPLETE updates the current item and may preload;
                            // FLIP_FINISHED trims pages and drops stale interstitials once the
                            // animation is over.
                            if (flipEvent.message == FlipUtil.Message.FLIP_WILL_COMPLETE) {
                                onPageFlipped(flipEvent.direction);
                            } else if (flipEvent.message == FlipUtil.Message.FLIP_FINISHED) {
                                DetailActivity activity = DetailActivity.this;
                                FlipUtil.Direction direction = flipEvent.direction;
                                // Trims the side the user moved away from. Example: maxLoadedPages
                                // 3 and pagesLoaded 4 after a NEXT flip to index 2 removes page 0,
                                // bringing pagesLoaded back to 3; a PREVIOUS flip removes the last
                                // page only when more than preloadThreshold pages lie ahead.
                                if (activity.pagesLoaded > activity.maxLoadedPages) {
                                    log.debug("and even removing one");
                                    if (direction == FlipUtil.Direction.NEXT) {
                                        if (activity.flipViews.getCurrentViewIndex() > 0) {
                                            activity.flipViews.removePageAt(0);
                                            activity.pagesLoaded--;
                                        }
                                    } else if (direction == FlipUtil.Direction.PREVIOUS) {
                                        if (activity.flipViews.getNumberOfPages() - activity.flipViews.getCurrentViewIndex() - 1 > activity.preloadThreshold) {
                                            activity.flipViews.removePageAt(activity.flipViews.getNumberOfPages() - 1);
                                            activity.pagesLoaded--;
                                        }
                                    }
                                }
                                int numPages = activity.flipViews.getNumberOfPages();
                                log.info("Number of pages: %d, current index: %d", numPages, activity.flipViews.getCurrentViewIndex());
                                if (activity.isMeteredSection || activity.showRoadblocks) {
                                    ArrayList<View> removeMe = new ArrayList<>(numPages);
                                    for (int i = 0; i < numPages; i++) {
                                        View pageAt = activity.flipViews.getPageView(i);
                                        if (pageAt instanceof Interstitial) {
                                            Interstitial interstitial = (Interstitial) pageAt;
                                            // Interstitials hold the read count from when they
                                            // were built; if the service's current count differs,
                                            // reads happened since then, so the interstitial is
                                            // marked as exited by reading and removed. Example:
                                            // built at 3 reads, now 4, so it is removed.
                                            int accessCount = MeteringHelper.getItemsReadThisPeriod(interstitial.getContext(), interstitial.contentService);
                                            int articleQuota = interstitial.readCount;
                                            boolean fullyAuthorized = accessCount == articleQuota;
                                            if (!fullyAuthorized) {
                                                interstitial.setExitPath(MeteringHelper.ExitPath.readArticle);
                                                removeMe.add(pageAt);
                                            }
                                        }
                                    }
                                    // Removal happens after the scan so the page indices used in
                                    // the loop stay valid.
                                    for (View doomedPage : removeMe) {
                                        activity.flipViews.removePageView(doomedPage);
                                    }
                                }
                            }
                        }
                    })
                    .subscribe();

            // The first page is added before anything that looks up the current page, such as the
            // more-stories observer and the delayed preload.
            flipViews.addPage(-1, detailChild, null);
            attachFlipView(flipViews);
            if (FlipboardApplication.instance.isPhoneMode()) {
                // On phones an item with a "more stories" link gets an extra list page built from
                // that linked section once it updates.
                FeedSectionLink moreArticlesLink = currentItem.getMoreStoriesSectionLink();
                if (moreArticlesLink != null && !TextUtils.isEmpty(moreArticlesLink.remoteid)) {
                    final Section finalSection = FlipboardManager.sharedInstance.currentUser.getOrAddSection(moreArticlesLink);
                    finalSection.addObserver(new Observer() {
                        @Override
                        public final void onNotify(final Object sender, Object message, Object extra) {
                            final Section section = (Section) sender;
                            Section.Message messageCast = (Section.Message) message;
                            // Any end message detaches the observer, so the list is built at most
                            // once per update.
                            if (messageCast.isEndMessage()) {
                                section.removeObserver(this);
                            }
                            if (messageCast != Section.Message.END_UPDATE || isFinishing()) {
                                return;
                            }
                            View currentPage = flipViews.getCurrentView().getChild();
                            Observable triggerObservable;
                            // For a flipmag the list waits until the flipmag reports its pages
                            // loaded, so its page count can be raised to match.
                            if (currentPage instanceof FlipmagDetailView) {
                                triggerObservable = ((FlipmagDetailView) currentPage).getPageLoadObservable()
                                        .map(new Func1() {
                                            @Override
                                            public Object call(Object o) {
                                                return section.items;
                                            }
                                        });
                            } else {
                                triggerObservable = Observable.just((Object) section.items);
                            }
                            // Keeps non-empty item lists, takes the first group item, requires it
                            // to have children, and keeps the result only when it has more than
                            // two entries.
                            Observable postsObservable = triggerObservable
                                    .compose(BindTransformer.bindActivity(DetailActivity.this))
                                    .filter(new Func1() {
                                        @Override
                                        public Object call(Object list) {
                                            List<FeedItem> items = ((List<FeedItem>) list);
                                            return items != null && !items.isEmpty();
                                        }

                                    })
                                    .map(new Func1() {
                                        @Override
                                        public Object call(Object list) {
                                            List<FeedItem> items = (List<FeedItem>) list;
                                            for (FeedItem feedItem : items) {
                                                if (feedItem.isGroup()) {
                                                    return feedItem;
                                                }
                                            }
                                            return null;
                                        }
                                    })
                                    .filter(new Func1() {
                                        @Override
                                        public Object call(Object holder) {
                                            FeedItem holderItem = (FeedItem) holder;
                                            return holderItem != null
                                                    && holderItem.items != null
                                                    && !holderItem.items.isEmpty();
                                        }
                                    })
                                    .map(new Func1() {
                                        @Override
                                        public Object call(Object holder) {
                                            FeedItem holderItem = (FeedItem) holder;
                                            List<FeedItem> contained = holderItem.items;

                                            // Up to five entries: the primary item first, then
                                            // posts that are not muted, skipping the primary so it
                                            // is not listed twice. Example: a primary item plus
                                            // one post gives two entries, which the next filter
                                            // drops.
                                            List<FeedItem> result = new ArrayList<>();
                                            int maxCount = 5;

                                            User user = FlipboardManager.sharedInstance.currentUser;
                                            TocSection sectionData = section.sectionData;
                                            FeedItem primaryItem = ItemDisplayUtil.findPrimaryItem(contained);
                                            if (primaryItem != null) {
                                                result.add(primaryItem);
                                                maxCount--;
                                            }

                                            for (FeedItem candidate : contained) {
                                                if (maxCount <= 0) {
                                                    break;
                                                }
                                                if (candidate == primaryItem) {
                                                    continue;
                                                }
                                                if (!candidate.isPost()) {
                                                    continue;
                                                }
                                                if (user.isMuted(candidate)) {
                                                    continue;
                                                }
                                                result.add(candidate);
                                                maxCount--;
                                            }

                                            return new Pair<>(holderItem.title, result);
                                        }
                                    })
                                    .filter(new Func1() {
                                        @Override
                                        public Object call(Object o) {
                                            Pair sectionPair = (Pair) o;
                                            return ((List) sectionPair.second).size() > 2;
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread());
                            //noinspection unchecked
                            postsObservable.subscribe(new SubscriberAdapter<Object>() {
                                @Override
                                public void onNext(Object o) {
                                    Pair pair = (Pair) o;
                                    SimplePostItemList list = SimplePostItemList.create(DetailActivity.this, (CharSequence) pair.first, (List) pair.second, section, currentItem, navFrom);
                                    // The list page goes at the end of the container; a flipmag's
                                    // pager count is raised by one so its indicator covers the new
                                    // page.
                                    flipViews.appendPage(list);
                                    View currentView = flipViews.getCurrentView().getChild();
                                    if (currentView instanceof FlipmagDetailView) {
                                        ((FlipmagDetailView) currentView).pager.incrementPageCount();
                                    }
                                    hasMoreStoriesPage = true;
                                }

                                @Override
                                public void onError(Throwable e) {
                                }
                            });
                        }
                    });
                    finalSection.updateNow(true);
                }
            }
            // Counts the first page toward the page budget.
            pagesLoaded++;
            Runnable loadMore = new Runnable() {
                @Override
                public void run() {
                    // Both neighbours are loaded 300 ms after creation, off the critical path of
                    // the first layout.
                    loadMoreItems(FlipUtil.Direction.NEXT);
                    loadMoreItems(FlipUtil.Direction.PREVIOUS);
                }
            };
            FlipboardManager.sharedInstance.postDelayed(300L, loadMore);
            setContentView(flipViews);
        } else {
            // Single-page mode keeps the child for onBackPressed; with a null child nothing is set
            // as content.
            nonFlippingChild = detailChild;
            if (detailChild != null) {
                setContentView(detailChild.getView());
            }
        }
        // Ads are set up only for a real feed item shown in a flip container; the first request is
        // forced so a new ad manager is made for this item.
        if (feedItem != null && flipViews != null) {
            final int currentViewIndex = flipViews.getCurrentViewIndex();
            Observable.just((Object) null)
                    .compose(BindTransformer.bindActivity(this))
                    .observeOn(Schedulers.computation())
                    .doOnNext(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            updateAds(currentViewIndex, true);
                        }
                    })
                    .subscribe();
            // Flip events are handled on a computation thread for ad bookkeeping, then only
            // FLIPS_IDLE events go to the main thread to try placing an ad.
            flipViews.flipEvents
                    .observeOf(FlipUtil.Message.FLIPS_IDLE, FlipUtil.Message.FLIP_WILL_COMPLETE)
                    .compose(BindTransformer.bindActivity(this))
                    .observeOn(Schedulers.computation())
                    .map(new Func1() {
                        @Override
                        public Object call(Object messageObject) {
                            FlipUtil.FlipEvent e = (FlipUtil.FlipEvent) messageObject;
                            if (e.container != null) {
                                View pageView = e.container.getChild();
                                if (pageView instanceof FlipmagDetailView) {
                                    FlipmagDetailView flipmag = (FlipmagDetailView) pageView;
                                    // The ad manager may not exist yet, for example when the first
                                    // request has not finished; it is created here before use.
                                    if (adManager == null) {
                                        updateAds(currentViewIndex, false);
                                    }
                                    if (e.message == FlipUtil.Message.FLIPS_IDLE) {
                                        int currentPage = flipmag.getCurrentPage();
                                        // Once the flipmag has been idle on its last page the flag
                                        // stays set. Example: 8 pages, idle on page 7, so it
                                        // becomes true.
                                        reachedLastPage |= currentPage == (flipmag.getPageCount() - 1);
                                        if (adManager != null) {
                                            Ad ad = adsByPage.get(currentPage);
                                            List<String> topics = ItemUtil.getTopicRemoteIds(currentItem);
                                            adManager.onPageLanded(currentPage, ad, 0, topics);
                                            pagesSinceLastAd = adManager.pagesShownSinceLastAd;
                                        }
                                    } else {
                                        // On FLIP_WILL_COMPLETE the upcoming flipmag page is
                                        // queued with the ad manager before the user lands on it.
                                        int adRequestIndex = flipmag.getNextViewIndex();
                                        if (adManager != null) {
                                            adManager.queueNavigationAction(adRequestIndex);
                                        }
                                    }
                                }
                            }
                            return e;
                        }
                    })
                    .filter(new Func1() {
                        @Override
                        public Object call(Object o) {
                            FlipUtil.FlipEvent flipEvent = (FlipUtil.FlipEvent) o;
                            return flipEvent.message == FlipUtil.Message.FLIPS_IDLE;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1() {
                        @Override
                        public void call(Object o) {
                            tryInsertAdPage();
                        }
                    })
                    .subscribe();
        }

        // Content is prefetched only on Wi-Fi and only for non-large-screen resources.
        if (!FlipboardUtil.isLargeScreenResource() && NetworkManager.instance.isWifiConnected()) {
            prefetchOnWifi();
        }

        HappyUser.incrementDetailViews();
    }

    /**
     * @param item             The item to mark as read
     * @param containingParent The parent Section that contains item
     */
    private static void markItemRead(FeedItem item, Section containingParent) {
        // Only items that can be read and are not yet read are marked; both manager calls run, in
        // this order.
        if (item != null && item.canRead && !item.isRead) {
            FlipboardManager.sharedInstance.markItemRead(containingParent, item);
            FlipboardManager.sharedInstance.markItemRead(containingParent, (FeedItem) null);
        }
    }

    /**
     * Log an "item/enter" usage event for item item
     *
     * @param item             The enter item
     * @param containingParent The parent Section that contains item
     */
    public static void logItemEntered(FeedItem item, Section containingParent, String navFrom) {
        // A null item logs nothing.
        if (item != null) {
            UsageHelper.buildItemEvent(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.enter,
                    containingParent,
                    item, null)
                    .set(CommonEventData.nav_from, navFrom)
                    .submit();
        }
    }

    /**
     * Log an "item/viewed" usage event for item item
     *
     * @param item             The viewed item
     * @param containingParent The parent Section that contains item
     * @param hitEnd           Whether or not the user reached the last page
     * @param itemViews        The number of times the user viewed/jumped around within the item
     * @param pageCount        The number of slides the item has
     * @param timeSpent        The time (in milliseconds) spent reading the item (approximate)
     */
    public static void logItemViewed(FeedItem item, Section containingParent,
                                     boolean hitEnd, int itemViews, int pageCount,
                                     long timeSpent, String navFrom) {
        if (item != null) {
            UsageEvent event = UsageHelper.buildItemEvent(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.viewed,
                    containingParent,
                    item, null);
            // Optional fields are set only when meaningful: success only when the end was reached,
            // time only when positive, and page number only when the page count is positive.
            if (hitEnd) {
                event.set(CommonEventData.success, 1);
            }
            event.set(CommonEventData.flip_count, itemViews).set(CommonEventData.nav_from, navFrom);
            if (timeSpent > 0) {
                event.set(CommonEventData.time_spent, timeSpent);
            }
            if (pageCount > 0) {
                event.set(CommonEventData.page_num, pageCount);
            }
            event.submit();
        }
    }

    /**
     * We keep track of the number of item-views. This method can be called
     * at any given time to log it, as well as reset the count.
     *
     * @param item            The viewed item
     * @param dontLogThisPage The page of the item, used for its slide count
     */
    private void recordItemViewed(FeedItem item, View dontLogThisPage) {
        if (item != null) {
            // The page count comes only from a flipmag page; other pages log zero, which
            // logItemViewed then leaves out.
            int pageCount = 0;
            if (dontLogThisPage instanceof FlipmagDetailView) {
                pageCount = ((FlipmagDetailView) dontLogThisPage).getPageCount();
            }
            // Total time is the banked time plus the running stretch, if one is running. Example:
            // 5,000 ms banked and a stretch that began 10,000 ms ago gives 15,000 ms.
            long timeSpent = timeSpentOnItem + (viewStartTime > 0 ? SystemClock.elapsedRealtime() - viewStartTime : 0);
            // more than 12 hours is not plausible
            if (timeSpent > 43200000L || timeSpent < 0) {
                Log.mainLog.warn("time_spent on item_viewed event is too high/low to be accurate");
                FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "invalid_time_spent_on_item_viewed");
                timeSpent = 0;
            }
            logItemViewed(item, section, reachedLastPage, itemViewCount, pageCount, timeSpent, navFrom);
            // Counters reset and the clock restarts so the next item's event starts fresh.
            reachedLastPage = false;
            itemViewCount = 1;
            timeSpentOnItem = 0;
            viewStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Attach the Socialbar to the detail view
     * Also attach the buttons to the FLToolBar
     *
     * @param detailContainer view of the detail page the socialbar will be attached to
     * @param detailItem      current detail item
     * @param activity        activity hosting the detail view
     */
    public static void setupSocialBar(View detailContainer, FeedItem detailItem, final DetailActivity activity) {
        // Tablet layouts with a social bar get it bound to the item; other layouts fall through to
        // the toolbar branch below.
        if (detailItem != null && detailItem.id != null && detailContainer.findViewById(R.id.social_bar_tablet) != null) {
            SocialBarTablet socialBar = (SocialBarTablet) detailContainer.findViewById(R.id.social_bar_tablet);
            socialBar.setVisibility(View.VISIBLE);

            Section containingSection = activity.section;
            FeedItem containingHolderItem = detailItem;
            String detailId = detailItem.id;

            FeedItem holder = null;
            Section section = containingSection;
            section.ensureItemsLoaded();
            // Searches the section's group items for one that contains the detail id, so an image
            // inside an album is shared and liked as the album.
            for (FeedItem item : section.items) {
                if (item.items == null || item.items.isEmpty()) {
                    continue;
                }
                for (FeedItem itemFromHolder : item.items) {
                    if (itemFromHolder.id != null && itemFromHolder.id.equals(detailId)) {
                        holder = item;
                        break;
                    }
                }
                if (holder != null) {
                    break;
                }
            }
            if (holder != null && holder.isAlbum()) {
                containingHolderItem = holder;
            }
            Section containingSectionOfHolder = activity.section;

            socialBar.item = containingHolderItem;
            socialBar.primaryItem = containingHolderItem.getPrimaryItem();
            // The bar works on the original of the primary item when one exists, for example the
            // source item behind a reflip.
            socialBar.primaryItem = socialBar.primaryItem.original != null ? socialBar.primaryItem.original : socialBar.primaryItem;
            socialBar.section = containingSectionOfHolder;
            // Items with no social context that are not reader items use the "flipboard" service;
            // others use the primary item's own service.
            if (!containingHolderItem.hasSocialContext() && !containingHolderItem.isGoogleReaderItem()) {
                socialBar.configService = FlipboardManager.sharedInstance.getConfigService("flipboard");
            } else {
                socialBar.configService = FlipboardManager.sharedInstance.getConfigService(socialBar.primaryItem.service);
            }
            // The bar observes both the primary item and its original so it refreshes when either
            // changes.
            socialBar.primaryItem.addObserver(socialBar);
            socialBar.originalItem = socialBar.primaryItem.getOriginal();
            socialBar.originalItem.addObserver(socialBar);
            socialBar.bindViews(socialBar);
            socialBar.toolbar = (FLToolbar) socialBar.findViewById(R.id.itemActionBar);
            socialBar.toolbar.setNavigationOptions(false, false);
            socialBar.toolbar.setupItemMenu(socialBar.section, socialBar.primaryItem, true, socialBar.item, "detail");
            FeedActivity.attachToolbarHandlers(socialBar.toolbar, socialBar.item, socialBar.section, (FeedActivity) socialBar.getContext());
            // Launches from Sstream add a button that opens the origin section, titled with the
            // intent's title or else the section's display title.
            if (activity.launchedBySstream && activity.originSection != null) {
                Section originSection = activity.originSection;
                String navFrom = activity.navFrom;
                String flipboardButtonTitle = activity.flipboardButtonTitle;
                Button overflowFlipboardButton = (Button) socialBar.findViewById(R.id.social_bar_sstream_tablet_open_flipboard_button);
                overflowFlipboardButton.setVisibility(View.VISIBLE);
                if (flipboardButtonTitle != null) {
                    overflowFlipboardButton.setText(flipboardButtonTitle);
                } else {
                    overflowFlipboardButton.setText(originSection.getDisplayTitle());
                }
                overflowFlipboardButton.setOnClickListener(new SocialBarTabletOpenSectionClickListener(socialBar, originSection, navFrom));
            }
        } else if (detailContainer.findViewById(R.id.itemActionBar) != null) { //Flipmag and others
            FLToolbar flToolbar = (FLToolbar) detailContainer.findViewById(R.id.itemActionBar);
            Menu menu = flToolbar.getMenu();
            // A feed item gets the full item menu; a bare image URL gets only a "save image"
            // action.
            if (activity.feedItem != null) {
                setupToolbar(flToolbar, activity);
            } else if (activity.imageUrl != null) {
                menu.add(0, R.id.menu_download, 0, R.string.save_image_button);
                flToolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(MenuItem item) {
                        boolean handled = false;
                        switch (item.getItemId()) {
                            case R.id.menu_download:
                                // Saving goes through a placeholder FeedItem that carries just the
                                // image URL.
                                FeedItem imageItem = new FeedItem("synthetic-client-unknown-item-type");
                                imageItem.image = new Image(null, null, activity.imageUrl, null, null, null);
                                imageItem.sourceURL = activity.imageUrl;
                                ImageSave.saveImage(activity, imageItem, activity.section);

                                handled = true;
                                break;
                            default:
                                break;
                        }
                        return handled;
                    }
                });
            }
            // The second argument is true when the screen was not opened from inside the app.
            flToolbar.setNavigationOptions(true, !activity.openedInApp);
            if (activity.launchedBySstream && activity.originSection != null) {
                flToolbar.addSectionButton(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        }

    }

    /**
     * Always returns true; menu setup and handlers apply only when there is a feed item, while
     * icon tinting always happens.
     */
    public static boolean setupToolbar(FLToolbar toolbar, DetailActivity activity) {
        if (activity.feedItem != null) {
            FeedItem item = activity.feedItem.getPrimaryItem();
            toolbar.setupItemMenu(activity.section, item, item.canReply, activity.feedItem, "detail");
            attachToolbarHandlers(toolbar, activity.feedItem, activity.section, activity);
        }
        toolbar.tintMenuIcons();
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved count adds the container's flips to the local count, which
        // onRestoreInstanceState restores plus one.
        int flipCount = this.flipCount;
        if (flipViews != null) {
            // The current id is saved only in flip mode, where it can differ from the launch id;
            // onCreate reads it back in preference to the intent.
            if (currentItem != null && currentItem.id != null) {
                outState.putString("extra_current_item", currentItem.id);
            }
            flipCount += flipViews.flipCount;
        }
        // The full item is kept as JSON so onCreate can rebuild it if the section no longer holds
        // it.
        if (currentItem != null) {
            outState.putString("state_item_json", JsonSerializationWrapper.toJson(currentItem));
        }

        outState.putInt("extra_flipcount", flipCount);
    }


    /**
     * @param detailItem The current detail item.
     */
    final FlippableChild createChildForItem(FeedItem detailItem) {
        // Returns null for a null item, and also for RSS items without an HTML template, which are
        // opened elsewhere while this screen finishes.
        FlippableChild detailChild = null;
        if (detailItem != null) {
            String containingSectionUserid = null;

            MeteringHelper.AccessType typeOfAccess = MeteringHelper.getAccessType(this, detailItem);

            // Items without a magazine URL, or with no metered access, get a type-specific page;
            // everything else gets a flipmag page.
            if (detailItem.sourceMagazineURL == null || typeOfAccess == MeteringHelper.AccessType.NONE) {
                if (detailItem.isImage()) {
                    canSwipeBack = false;
                    // Tablets browsing a list of items get the tablet image container; otherwise a
                    // zoomable image that closes on a single tap.
                    if (FlipboardApplication.instance.isTablet && itemIds != null && !itemIds.isEmpty()) {
                        ImageDetailTabletView imageDetail =
                                (ImageDetailTabletView) (View.inflate(this, R.layout.detail_view_image_tablet_container, null));
                        imageDetail.setItem(detailItem);
                        detailChild = new FlippableChildWrapper(imageDetail);
                    } else {
                        ImageDetailView imageDetail = new ImageDetailView(this, detailItem);
                        imageDetail.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                            @Override
                            public final void onSingleTapConfirmed() {
                                finish();
                            }
                        });
                        detailChild = new FlippableChildWrapper(imageDetail);
                        hasCustomTransition = true;
                    }
                } else if (detailItem.isVideo()) {
                    VideoDetailView videoDetail = (VideoDetailView) (View.inflate(this, R.layout.detail_view_video, null));
                    videoDetail.setItem(detailItem);
                    detailChild = new FlippableChildWrapper(videoDetail);
                } else if (detailItem.rssText != null && detailItem.rssBaseURL != null) {
                    // A template URL in the "override_rss_html" preference wins over the
                    // configured one.
                    String templateHTMLFileURLString = prefs.getString("override_rss_html", flipboardManager.getConfigSettings().FeedTemplateHTMLURLString);
                    // Without a template, the item's source URL goes to any app that can view it,
                    // or to the article share flow, and this screen finishes.
                    if (templateHTMLFileURLString == null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailItem.sourceURL));
                        if (AndroidUtil.canHandleIntent(this, intent)) {
                            startActivity(intent);
                        } else {
                            FlipboardUtil.openArticleShare(this, detailItem.sourceURL, detailItem.sectionID);
                        }
                        finish();
                    } else {
                        RssDetailView rssDetailView = new RssDetailView(this, detailItem);
                        detailChild = new FlippableChildWrapper(rssDetailView);
                    }
                } else {
                    webDetailView = new WebDetailView(this, detailItem);
                    detailChild = new FlippableChildWrapper(webDetailView);
                }
            } else {
                // The section's partner id is handed to the flipmag page.
                if (section != null) {
                    containingSectionUserid = section.meta.partnerId;
                }
                // The "flipmag2_enabled" setting selects the second flipmag view; only the first
                // kind sets isFlipmag.
                if (!FlipboardManager.sharedInstance.settingsPrefs.getBoolean("flipmag2_enabled", false)) {
                    FlipmagDetailView firstChild = new FlipmagDetailView(this, detailItem, containingSectionUserid);
                    isFlipmag = true;
                    detailChild = firstChild;
                } else {
                    detailChild = new Flipmag2DetailView(this, detailItem);
                }
            }
        }
        return detailChild;
    }

    private boolean opensOutside(FeedItem item) {
        // Mirrors the RSS-without-template branch of createChildForItem, so loadMoreItems never
        // adds a page that would leave the screen and finish it.
        return item.sourceMagazineURL == null
                && !item.isImage() && !item.isVideo()
                && item.rssText != null && item.rssBaseURL != null
                && prefs.getString("override_rss_html", flipboardManager.getConfigSettings().FeedTemplateHTMLURLString) == null;
    }

    private View currentPageView() {
        // Null when there is no flip container or the current index is past the last page.
        if (flipViews != null && flipViews.getCurrentViewIndex() < flipViews.getNumberOfPages()) {
            return flipViews.getPageView(flipViews.getCurrentViewIndex());
        } else {
            return null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutForConfiguration();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The ad observer is detached and the manager told to discard, with -1 as the page
        // argument, so no ad callback reaches this activity afterwards.
        if (adManager != null) {
            if (adObserver != null) {
                adManager.removeObserver(adObserver);
                adObserver = null;
            }
            adManager.discardAd(-1, false);
        }
        View currentView = null;
        if (flipViews != null) {
            int width = flipViews.getWidth();
            int height = flipViews.getHeight();
            // The screen-size event is only built for a container that was laid out with a
            // positive size.
            if (width > 0 && height > 0) {
                UsageEvent event = UsageHelper.buildAdScreenSizeEvent(width, height, "detail");
                if (event != null) {
                    event.submit();
                }
            }
            // The current page is passed on so a flipmag's page count is logged with the final
            // item_viewed event.
            int currentIndex = flipViews.getCurrentViewIndex();
            if (flipViews.getNumberOfPages() > currentIndex) {
                currentView = flipViews.getPageView(currentIndex);
            }
        }

        recordItemViewed(currentItem, currentView);

        String usageType = null;
        // Logs the exit event that matches the enter event logged in onCreate for terms, privacy
        // or account-help URLs.
        if (openedTerms) {
            usageType = "tos";
        } else if (openedPrivacyPolicy) {
            usageType = "privacy_policy";
        } else if (openedForgotPassword) {
            usageType = "forget_username_pwd";
        }
        if (usageType != null) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, usageType)
                    .submit();
        }

        if (webDetailView != null && webDetailView.getWebView() != null) {
            // Loading about:blank into the web view stops whatever page it was showing.
            webDetailView.getWebView().loadUrl("about:blank");
        }
        if (previewBitmap != null) {
            previewBitmap = null;
        }
    }

    /**
     * Return extra data about this activity's completion.
     * usage_intent_extra_flipcount contains the number of times the user flipped up and down the items.
     * extra_result_item_id is only used in paged/flipped mode and contains the detail item id facing the user at this activity's close.
     */
    @Override
    public void finish() {
        Intent finishIntent = new Intent();
        // The reported count adds one for the entry into this screen. Example: 2 flips from
        // children and 5 in the container report 8.
        finishIntent.putExtra("usage_intent_extra_flipcount", flipCount + 1 + (flipViews != null ? flipViews.flipCount : 0));
        // The facing item id is returned only in paged mode, so the caller can scroll to it.
        if (itemIds != null && !itemIds.isEmpty() && currentItem != null && currentItem.id != null) {
            finishIntent.putExtra("extra_result_item_id", currentItem.id);
        }
        long backgroundDelta = 0;
        if (activeStartTime > 0) {
            // Adds the current foreground stretch, since activeStartTime, to the parent's banked
            // activeTime, plus time reported by child activities.
            backgroundDelta = System.currentTimeMillis() - activeStartTime;
        }
        finishIntent.putExtra("extra_result_active_time", activeTime + backgroundDelta + childActivityActiveTime);
        View currentpageView = currentPageView();
        if (currentpageView instanceof  FlipmagDetailView) {
            finishIntent.putExtra("extra_result_is_flipmag", true);
        }

        finishIntent.putExtra("pages_since_last_ad", pagesSinceLastAd);

        // Result code 3 carries these extras; onActivityResult here reads the same keys from any
        // child that returns them.
        setResult(3, finishIntent);
        super.finish();
        // Set for image pages and pinch-to-close; the noop exit animation is applied after
        // super.finish.
        if (hasCustomTransition) {
            overridePendingTransition(0, R.anim.noop);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // Totals from child screens are added up so this screen can pass them on in its
                // own finish.
                childActivityActiveTime += extras.getLong("extra_result_active_time", 0);
                flipCount += extras.getInt("usage_intent_extra_flipcount", 0);
            }
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball events are consumed and do nothing.
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        // Trackball events are consumed before any view sees them.
        return true;
    }

    /**
     * Handles pinch-to-close on tablets and tracks whether a web page allows swiping back.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Pinch-to-close applies only on tablets in flip mode; otherwise only the web page's
        // swipe-back state is tracked.
        if (FlipboardApplication.instance.isTablet && !noFlipping) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // A new gesture resets the pointer maximum; later events keep the highest count
                // seen.
                maxPointerCount = ev.getPointerCount();
            } else {
                maxPointerCount = Math.max(ev.getPointerCount(), maxPointerCount);
            }
            int action = ev.getAction();
            if (ev.getPointerCount() == 2) {
                // pinch to zoom
                float x = Math.abs(ev.getX(0) - ev.getX(1));
                // The distance is the straight line between the two pointers, sqrt(x² + y²).
                float y = Math.abs(ev.getY(0) - ev.getY(1));
                double distance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

                ViewGroup decor = (ViewGroup) getContentRoot();
                // Without a content root there is nothing to scale, so the event is dropped
                // without dispatch.
                if (decor == null || decor.getChildCount() == 0) {
                    return false;
                }
                View rootView = decor.getChildAt(0);

                // The preview bitmap is drawn behind the content so the section shows through as
                // the page shrinks.
                if (openedFromSectionFragment && previewBitmap != null) {
                    Drawable previewBitmapDrawable = new BitmapDrawable(getResources(), previewBitmap);
                    decor.setBackgroundDrawable(previewBitmapDrawable);
                }

                if (pinchStartDistance > 0) {
                    // Scale follows the pinch but never grows past full size. Example: start 400
                    // px, now 200 px gives 0.5.
                    float scaleValue = Math.min(1.f, (float) (distance / pinchStartDistance));
                    rootView.setScaleX(scaleValue);
                    rootView.setScaleY(scaleValue);
                }

                // The start distance is taken when the second finger lands.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                    pinchStartDistance = distance;
                }
                // The bit test also matches second-pointer up actions, which carry a pointer index
                // in the action's upper bits.
                if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                    // Closes when two fingers were used and the release distance is at most 110%
                    // of the start. Example: start 400 px, release at 420 px closes because 420 ≤
                    // 440; release at 450 px does not.
                    if (pinchStartDistance > 0 && distance <= pinchStartDistance * 1.10 && maxPointerCount == 2) {
                        if (openedInApp) {
                            hasCustomTransition = true;
                            finish();
                        }
                        else {
                            closeActivity();
                        }
                            return true;
                    }
                    // Resets so the next pinch starts fresh.
                    pinchStartDistance = 0;
                }
            }
        } else if (webDetailView != null) {
            // Swipe-back is allowed only while the web page is scrolled to its left edge or more
            // than one finger is down, so horizontal scrolling inside the page is not taken for a
            // swipe.
            canSwipeBack = (webDetailView.getWebView() == null || webDetailView.getWebView().getScrollX() == 0) || (ev.getPointerCount() > 1);
        }
        // An IllegalArgumentException from dispatch is logged and the event reported as unhandled
        // instead of crashing.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException iae) {
            Log.mainLog.warn("%-E", iae);
        }
        return false;
    }

    /**
     * Browsable VIEW intents for flipmag:// links are ignored.
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_VIEW)
                && intent.getCategories() != null
                && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)
                && intent.getDataString() != null
                && intent.getDataString().contains("flipmag://")) {
            return;
        }
        super.startActivity(intent);
    }

    public final void onPageFlipped(final FlipUtil.Direction direction) {
        // Only meaningful in flip mode.
        if (flipViews == null) {
            return;
        }

        boolean flippedToEndOfList = false;
        View flipped = currentPageView();

        FeedItem flippedTo = null;
        if (flipped != null && flipped instanceof DetailView) {
            flippedTo = ((DetailView) flipped).getItem();
        }
        if (flippedTo != null) {
            // Landing on the current item again, for example on an ad or list page that reports
            // it, counts another view and skips preloading.
            if (flippedTo.equals(currentItem)) {
                itemViewCount++;
                flippedToEndOfList = true;
            } else {
                FeedItem oldItem = currentItem;
                currentItem = ItemUtil.unwrapActivityItem(flippedTo);

                // Safely peek ahead.
                final int flipIndex = flipViews.getCurrentViewIndex();
                // The page just left sits one behind in the flip direction: index - 1 after NEXT,
                // index + 1 after PREVIOUS. It supplies the page count for the old item's event.
                int viewIndex = direction == FlipUtil.Direction.NEXT ? (flipIndex - 1) : (flipIndex + 1);
                View next = flipViews != null && flipViews.getNumberOfPages() > viewIndex && viewIndex >= 0 ? flipViews.getPageView(viewIndex) : null;
                markItemRead(currentItem, section);

                // The old item's viewed event is logged before the new item's enter event.
                recordItemViewed(oldItem, next);
                String newNavFrom = "detail_page_flip";
                navFrom = newNavFrom;
                logItemEntered(flippedTo, section, newNavFrom);

                MeteringHelper.recordRead(this, flippedTo);


                // The ad manager is rebuilt for the new item on a computation thread, keyed to the
                // page index just reached.
                Observable.just((Object) null)
                          .compose(BindTransformer.bindActivity(this))
                          .observeOn(Schedulers.computation())
                          .doOnNext(new Action1<Object>() {
                              @Override
                              public void call(Object o) {
                                  updateAds(flipIndex, true);
                              }
                          })
                          .subscribe();
            }

        }

        if (!flippedToEndOfList) {
            int index = flipViews.getCurrentViewIndex();
            int numPages = flipViews.getNumberOfPages();
            // Pages left in the flip direction: the index when going back, and the pages after the
            // current one when going forward.
            int pagesToEdge = index;
            log.info("Number of pages: %d, current index: %d", numPages, index);

            if (direction == FlipUtil.Direction.NEXT) {
                pagesToEdge = numPages - index - 1;
            }
            log.info("Direction: %s, pagesToEdge: %d", direction, pagesToEdge);
            // Example: 3 pages at index 2 going NEXT gives 0 pages to the edge, below a threshold
            // of 1, so the next item loads; going back loads only at index 0.
            boolean nearEdge = direction == FlipUtil.Direction.NEXT && pagesToEdge < preloadThreshold && flipViews.getNumberOfPages() > 0
                    || direction == FlipUtil.Direction.PREVIOUS && pagesToEdge <= 0;
            // Preloading stops once the page budget is exceeded; trimming on FLIP_FINISHED brings
            // the count back down.
            boolean noTooManyPages = pagesLoaded <= maxLoadedPages;

            if (nearEdge && noTooManyPages) {
                Runnable add = new Runnable() {
                    @Override
                    public void run() {
                        loadMoreItems(direction);
                    }
                };
                flipboardManager.runOnMainThread(add);
            } else {
                log.debug("Not loading more");
            }
        }
    }


    /**
     * Tries to load the next page in the given direction [prev, next].
     * This function iterates over the pager's pages, not the Section's item list,
     * and stops searching at a metering roadblock.
     *
     * @param direction the direction to load in
     */
    final void loadMoreItems(FlipUtil.Direction direction) {
        // Scans inward from the edge being extended, from index 0 upward for PREVIOUS and from the
        // last page downward for NEXT, past non-detail pages, until it finds a DetailView or a
        // RoadBlock.
        int count = flipViews.getNumberOfPages();
        int index = direction == FlipUtil.Direction.PREVIOUS ? 0 : (count - 1);
        boolean keepSearching = true;
        int activeIndex = -1;
        while (keepSearching) {
            if (index < 0 || index >= count) {
                break;
            }
            View child = flipViews.getPageView(index);
            if (child instanceof RoadBlock) {
                // A roadblock ends the search, so nothing loads beyond it.
                break;
            }
            keepSearching = !(child instanceof DetailView);
            if (keepSearching) {
                index = direction == FlipUtil.Direction.NEXT ? index - 1 : index + 1;
                continue;
            } else {
                FeedItem innerItem = ((DetailView) child).getItem();
                // The neighbour is the item one step past the edge item in itemIds. Example:
                // itemIds [a, b, c] with b as the last detail page going NEXT picks c.
                activeIndex = itemIds.indexOf(innerItem.id);
                activeIndex += direction == FlipUtil.Direction.NEXT ? 1 : -1;
                break;
            }
        }

        FeedItem customItem = null;
        // Indices outside the id list leave nothing to load.
        if (activeIndex >= 0 && activeIndex < itemIds.size()) {
            customItem = section.findItemById(itemIds.get(activeIndex));
        }

        // -1 appends at the end, 0 inserts at the front
        int insertPosition = direction == FlipUtil.Direction.NEXT ? -1 : 0;
        // In metered sections the next article may be replaced by a gate page, but only when the
        // user is not already on one.
        if (customItem != null && (isMeteredSection || showRoadblocks)) {
            View current = flipViews.getPageView(flipViews.getCurrentViewIndex());
            if (!(current instanceof Interstitial) && !(current instanceof RoadBlock)) {
                MeteringHelper.AccessType typeOfAccess = MeteringHelper.getAccessType(this, customItem);
                // Counted access gets an interstitial that shows the read count, the quota and the
                // service branding; the article itself is not added.
                if (typeOfAccess == MeteringHelper.AccessType.COUNTED) {
                    Interstitial interstitial = (Interstitial) (View.inflate(this, R.layout.interstitial, null));
                    String sectionTitle = section.getDisplayTitle();
                    interstitial.title.setText(customItem.getTitle());
                    interstitial.sectionTitle.setText(sectionTitle);
                    interstitial.contentService = customItem.contentService;

                    // dateCreated is in seconds, so it is multiplied by 1000 for the formatter's
                    // milliseconds.
                    String date = String.valueOf(TimeUtil.formatDateTime(interstitial.getContext(), customItem.dateCreated * 1000L));
                    ConfigService meteredService = FlipboardManager.sharedInstance.getConfigService(interstitial.contentService);
                    Load.newLoader(interstitial.getContext())
                            .load(meteredService.meteringInterstitialBackgroundUrl)
                            .into(interstitial.background);
                    String promptText = MeteringHelper.getPeriodUnitLabel(meteredService);
                    // readCount is set only when the service has a period label; FLIP_FINISHED
                    // later compares it with the live count to decide whether to remove this page.
                    if (promptText != null) {
                        interstitial.readCount = MeteringHelper.getItemsReadThisPeriod(interstitial.getContext(), interstitial.contentService);
                        String formatted = Format.format(promptText, interstitial.readCount, meteredService.meteringMaxArticleCountPerSession, meteredService.displayName());
                        interstitial.meteringText.setText(formatted);
                    }
                    String remainingText = interstitial.getResources().getString(R.string.flipboard_metered_interstitial_remaining_text);
                    remainingText = Format.format(remainingText, meteredService.displayName());
                    interstitial.remainingText.setText(remainingText);
                    String firstRowText = customItem.getAuthorDisplayName();
                    if (firstRowText != null) {
                        interstitial.byline.setText(firstRowText + " | " + date.toUpperCase());
                    } else {
                        interstitial.byline.setText(date.toUpperCase());
                    }

                    Load.newLoader(interstitial.getContext())
                            .load(meteredService.meteringPartnerLogo)
                            .into(interstitial.partnerLogo);
                    interstitial.partnerLogo.setTag(interstitial.contentService);
                    flipViews.addPage(insertPosition, new FlippableChildWrapper(interstitial), null);
                    customItem = null;
                } else if (typeOfAccess == MeteringHelper.AccessType.NONE) {
                    RoadBlock roadBlock = (RoadBlock) View.inflate(this, R.layout.roadblock_fragment, null);
                    roadBlock.setService(customItem.contentService);
                    flipViews.addPage(insertPosition, new FlippableChildWrapper(roadBlock), null);
                    customItem = null;
                }
            }
        }

        // Items that would open outside the screen are skipped, so the page added here is never
        // null from the RSS redirect.
        if (customItem != null && !opensOutside(customItem)) {
            flipViews.addPage(insertPosition, createChildForItem(customItem), null);
            pagesLoaded++;
            count = flipViews.getNumberOfPages();
            // Tablets opened from a section fragment post a snapshot message for the current item.
            if (FlipboardApplication.instance.isTablet) {
                if (openedFromSectionFragment && currentItem != null) {
                    sendSnapshotMessage(section, currentItem);
                }
            }
            log.info("Number of pages: %d, current index: %d", count, flipViews.getCurrentViewIndex());
        } else {
            log.debug("No next item");
        }
    }

    @Override
    protected final void applyOrientationLock() {
        // Flipmags use the parent's orientation rule except on one specific manufacturer/model
        // pair, which is held in portrait; other content follows the user's orientation setting.
        if (isFlipmag) {
            if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL.toLowerCase().equals("kftt")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                super.applyOrientationLock();
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }


    public void onCloseCornerPressed(View closeButton) {
        closeActivity();
    }

    public void onDetailImageClicked(View item) {
        // Clicks are ignored while the app manager reports it is busy or in a transition.
        if (FlipboardManager.sharedInstance.isBusy() || FlipboardManager.sharedInstance.isTransitioning()) {
            return;
        }
        if (item.getTag() instanceof FeedItem) {
            FeedItem clickedItem = (FeedItem) item.getTag();
            // Images open another detail screen with request code 101, so its active time and flip
            // count come back through onActivityResult.
            if (clickedItem.isImage()) {
                Intent i = ActivityUtil.createDetailIntent(this, clickedItem.id, section.sectionData.remoteid, true, false, "detail");
                startActivityForResult(i, 101);
            } else if (clickedItem.isVideo()) {
                String videoService = clickedItem.videoService;

                // YouTube videos go to the in-app player when it is available, with the video id
                // taken from the "v" query parameter of the site URL or, failing that, the source
                // URL.
                if (YouTubeHelper.isPlayerAvailable() && videoService != null
                        && videoService.equals("youtube")) {
                    Uri youtubeUri = Uri.parse(clickedItem.videoSiteURL != null
                            ? clickedItem.videoSiteURL : clickedItem.sourceURL);
                    String videoId = youtubeUri.getQueryParameter("v");
                    Intent i = new Intent(this, YouTubePlayerActivity.class);
                    i.putExtra("youtube_video_id", videoId);
                    i.putExtra("extra_current_item", clickedItem.getIdString());
                    i.putExtra("sid", section.sectionData.remoteid);
                    i.putExtra("fromInsideitem", true);
                    YouTubeHelper.log.debug("starting youtube player activity");
                    startActivityForResult(i, 101);
                } else {
                    VideoUtil.playVideo(this, clickedItem, false);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Banks the running stretch and zeroes the start so recordItemViewed, for example from
        // onDestroy, adds no time while paused.
        timeSpentOnItem += SystemClock.elapsedRealtime() - viewStartTime;
        viewStartTime = 0;

        if (flipViews != null && flipViews.getNumberOfPages() > 0) {
            // In metered sections, leaving the app while a roadblock or interstitial is in front
            // closes the screen.
            if (isMeteredSection || showRoadblocks) {
                View currentPage = flipViews.getPageView(flipViews.getCurrentViewIndex());
                boolean displayRoadblockOrInterstitial = currentPage instanceof RoadBlock || currentPage instanceof Interstitial;
                if (displayRoadblockOrInterstitial) {
                    finish();
                }
            }
        }
        // The web view is paused and resumed only when FlipboardManager.isSamsungStore is set.
        if (FlipboardManager.isSamsungStore && webDetailView != null && webDetailView.getWebView() != null) {
            webDetailView.getWebView().onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a new viewing stretch for time_spent.
        viewStartTime = SystemClock.elapsedRealtime();
        // Ads resume without forcing a new manager; if one exists, updateAds only reports the
        // landing on the current flipmag page.
        final int index = flipViews != null ? flipViews.getCurrentViewIndex() : 0;
        Observable.just((Object) null)
                .compose(BindTransformer.bindActivity(this))
                .observeOn(Schedulers.computation())
                .doOnNext(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        updateAds(index, false);
                    }
                })
                .subscribe();
        if (FlipboardManager.isSamsungStore && webDetailView != null && webDetailView.getWebView() != null) {
            webDetailView.getWebView().onResume();
        }

        if (FlipboardApplication.instance.isTablet) {
            if (openedFromSectionFragment && currentItem != null) {
                sendSnapshotMessage(section, currentItem);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored count plus one goes to the container when there is one, otherwise to the
        // local counter.
        if (flipViews != null) {
            flipViews.flipCount = savedInstanceState.getInt("extra_flipcount") + 1;
        } else {
            flipCount = savedInstanceState.getInt("extra_flipcount") + 1;
        }
    }

    @Override
    public void onBackPressed() {
        // The ternary binds last: in single-page mode with a web page, back first goes back inside
        // the page; otherwise the current flip page is tried if it is a web page. Only when
        // neither consumed it does normal back handling run.
        if (noFlipping
                && nonFlippingChild != null
                && nonFlippingChild.getView() instanceof WebDetailView
                ? !((WebDetailView) nonFlippingChild.getView()).goBack()
                : !(currentPageView() instanceof WebDetailView) || !((WebDetailView) currentPageView()).goBack()) {
            // The top back-stack fragment is found by the entry's name used as a tag; if found, it
            // is removed and popped instead of leaving the screen.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                int i = getSupportFragmentManager().getBackStackEntryCount() - 1;
                FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(i);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(backEntry.getName());
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    getSupportFragmentManager().popBackStack();
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    public void onShareClicked(View shareButton) {
        // The button's tag must carry the FeedItem to share; other tags are ignored.
        if (shareButton.getTag() != null && shareButton.getTag() instanceof FeedItem) {
            FeedItem clickedItem = (FeedItem) shareButton.getTag();
            SocialHelper.shareToService(this, section, clickedItem, "detail");
        }
    }

    final void updateAds(int index, boolean forceNew) {
        Observer<FLAdManager, FLAdManager.Message, Ad> newAdObserver = null;
        boolean shouldStartAdManager = true;
        FeedItem item = currentItem;

        // Runs on computation threads; it needs a current item and a flip container.
        if (item != null && flipViews != null) {
            if (adManager != null) {
                // A forced call replaces an existing manager: the observer is detached, pending
                // ads are discarded, and a manager for the new item is created. An unforced call
                // keeps the manager and does not restart it.
                if (forceNew) {
                    synchronized (adLock) {
                        if (adObserver != null) {
                            adManager.removeObserver(adObserver);
                            adObserver = null;
                        }
                        adManager.discardAd(-1, false);
                        adManager = FLAdManager.createForFeedItem(section.sectionData.remoteid, item);
                    }
                } else {
                    shouldStartAdManager = false;
                }
            } else {
                // Double-checked under the lock so two concurrent callers do not both create a
                // manager.
                synchronized (adLock) {
                    if (adManager == null) {
                        adManager = FLAdManager.createForFeedItem(section.sectionData.remoteid, item);
                    } else {
                        shouldStartAdManager = false;
                    }
                }
            }
            // The observer is built once under the lock; clearing it when the manager is replaced
            // makes a fresh one attach to the new manager.
            if (adObserver == null) {
                synchronized (adLock) {
                    if (adObserver == null) {
                        // Observe FLAdManager to get ads ready for display
                        newAdObserver = new Observer<FLAdManager, FLAdManager.Message, Ad>() {
                            @Override
                            public final void onNotify(FLAdManager sourceObject, FLAdManager.Message messageObject, Ad extra) {
                                switch (messageObject) {
                                    case AD_RECEIVED:
                                        // Each received ad triggers a placement attempt on the
                                        // main thread, where pages can be inserted.
                                        FLAdManager.log.info("AD_RECEIVED callback with offset %s", extra.min_pages_before_shown);
                                        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tryInsertAdPage();
                                            }
                                        });
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        adObserver = newAdObserver;
                    }
                }
            }
            // The observer is attached outside the lock, only by the call that created it.
            if (newAdObserver != null) {
                adManager.addObserver(newAdObserver);
            }
            if (shouldStartAdManager) {
                List<String> topics = ItemUtil.getTopicRemoteIds(item);
                // Ad scheduling starts from the current page index and carries the pages already
                // shown since the last ad.
                adManager.startAds(index, pagesSinceLastAd, topics);
            }
            // When a flipmag is in front, its current page is reported as landed so ad pacing
            // follows it, and the pacing count is copied back.
            View flipmagContainer = flipViews.getCurrentView().getChild();
            if (flipmagContainer instanceof FlipmagDetailView) {
                FlipmagDetailView flipmag = (FlipmagDetailView) flipmagContainer;
                int currentPage = flipmag.getCurrentPage();
                Ad ad = adsByPage.get(currentPage);
                List<String> topics = ItemUtil.getTopicRemoteIds(item);
                adManager.onPageLanded(currentPage, ad, 0, topics);
                pagesSinceLastAd = adManager.pagesShownSinceLastAd;
            }
        }
    }

    @Override
    public final String getContentType() {
        return "item";
    }

    @Override
    public String getCurrentScreenName() {
        return "detail";
    }

    @Override
    public final List<FeedItem> getCurrentItemList() {
        // Always a one-element list, holding null when there is no current item.
        return Collections.singletonList(currentItem);
    }

    private static void sendSnapshotMessage(Section section, FeedItem item) {
        // Tells section fragments which item this screen now shows, keyed by section remote id and
        // item id.
        SectionFragment.DetailActivitySnapshotMessage message = new SectionFragment.DetailActivitySnapshotMessage(section.sectionData.remoteid, item.id);
        SectionFragment.snapshotBus.post(message);
    }

    final void tryInsertAdPage() {
        // Must run on the UI thread because it inserts pages into the flipmag.
        FlipboardUtil.checkUiThread("tryInsertAdPage");
        if (flipViews.getRunningFlips() != 0) {
            return; // don't try to insert the ad page while we're in the middle of a transition
        }
        View currentView = flipViews.getCurrentView().getChild();
        if (!(currentView instanceof FlipmagDetailView)) {
            return; // don't insert a page unless the current view is a FlipmagDetailView
        }
        final FlipmagDetailView flipmag = (FlipmagDetailView) currentView;
        int currentIndex = flipmag.getCurrentPage();
        List<String> topics = ItemUtil.getTopicRemoteIds(currentItem);
        // Asks the manager for an ad whose asset is ready for placement near the current flipmag
        // page.
        final FLAdManager.AdAsset adAsset = adManager.nextAdToPlace(currentIndex, null, topics);
        if (adAsset != null && adAsset.asset != null) {
            final int pageNumber = adAsset.ad.getPage();
            int pageCount = flipmag.getPageCount();

            // With a more-stories page present, ads whose page number is not below the flipmag's
            // page count are not placed.
            if (!hasMoreStoriesPage || pageNumber < pageCount) {
                Observable adObservable;
                final String assetUrl = adAsset.asset.url;
                // Ads with an asset URL are downloaded first; a null download result throws, which
                // sends the chain to onError.
                if (assetUrl != null) {
                    adObservable = Download.fetchBytes(assetUrl)
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(BindTransformer.bindActivity(this))
                            .doOnNext(new Action1() {
                                @Override
                                public void call(Object o) {
                                    if (((Pair<byte[], String>) o) == null) {
                                        throw new RuntimeException("unsuccessful download of ad");
                                    }
                                }
                            });
                } else {
                    adObservable = Observable.just((Object) null);
                }
                //noinspection unchecked
                adObservable.subscribe(new SubscriberAdapter<Pair<byte[], String>>() {
                    // Placement happens on completion: the ad is recorded in adsByPage, bound into
                    // an AdItemView, and inserted at its page number.
                    @Override
                    public void onCompleted() {
                        adsByPage.put(pageNumber, adAsset.ad);
                        AdItemView adItemView = (AdItemView) View.inflate(DetailActivity.this, R.layout.list_item_ad, null);
                        adItemView.bindAdAsset(adAsset, "detail");
                        adItemView.setVideoInfo(adAsset.ad);
                        adItemView.bind(section, currentItem);
                        flipmag.insertPage(pageNumber, adItemView);
                    }

                    @Override
                    public void onError(Throwable e) {
                        FLAdManager.log.warn("%-E", e);
                        // A failed ad is discarded for its page so it is not offered again.
                        adManager.discardAd(pageNumber, true);
                    }
                });
            }
        } else {
            // With no ready asset, an unseen promoted-video ad may be placed instead.
            final Ad secondaryForDetailInsertion = adManager.unseenAd;
            if (secondaryForDetailInsertion != null) {
                // The last ad page is the highest key in adsByPage, or 0 when none have been
                // placed.
                int lastAdPage = adsByPage.size() > 0 ? adsByPage.keyAt(adsByPage.size() - 1) : 0;
                int currentFlipmagPage = flipmag.getCurrentPage() + 1;
                // The target is at least the page after the current one and at least
                // min_pages_before_shown after the last ad, so placement happens only when it
                // falls exactly on the next page. Example: last ad at 2, minimum 3, current page 4
                // gives target 5, placed if the flipmag has more than 5 pages; on current page 3
                // the target stays 5 and nothing is placed.
                int offsetAdTarget = Math.max(lastAdPage + secondaryForDetailInsertion.min_pages_before_shown, currentFlipmagPage);

                if (offsetAdTarget < flipmag.getPageCount() && offsetAdTarget <= currentFlipmagPage) {
                    if (secondaryForDetailInsertion.item != null && secondaryForDetailInsertion.item.isPromotedVideo()) {
                        adsByPage.put(offsetAdTarget, secondaryForDetailInsertion);
                        VideoAdItemView secondaryVideoAd = (VideoAdItemView) LayoutInflater.from(this).inflate(R.layout.video_ad_item, flipmag, false);
                        secondaryVideoAd.bind(section, secondaryForDetailInsertion.item);
                        flipmag.insertPage(offsetAdTarget, secondaryVideoAd);
                        // Clearing unseenAd keeps the same ad from being placed twice.
                        adManager.unseenAd = null;
                    }
                }
            }
        }
    }

    private FlippableChild createDetailChild(Bundle bundle) {
        ViewGroup detailView = null;
        // Keys are checked in order: image URL, then inline HTML, then URL. With none of them the
        // wrapper holds a null view.
        if (bundle.containsKey("detail_image_url")) {
            canSwipeBack = false;
            imageUrl = bundle.getString("detail_image_url");
            ImageDetailView imageDetail = new ImageDetailView(this, imageUrl);
            detailView = imageDetail;
            imageDetail.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public final void onSingleTapConfirmed() {
                    finish();
                }
            });
            hasCustomTransition = true;
        } else if (bundle.containsKey("flipmag_show_html")) {
            webDetailView = new WebDetailView(this);
            detailView = webDetailView;
            String htmlCode = bundle.getString("flipmag_show_html");
            ((WebDetailView) detailView).webView.loadData(htmlCode, "text/html", "utf-8");
        } else if (bundle.containsKey("detail_open_url")) {
            webDetailView = new WebDetailView(this);
            detailView = webDetailView;
            String url = bundle.getString("detail_open_url");
            // Wide viewport and overview mode are on unless the intent sets "use_wide_viewport" to
            // false.
            boolean useWide = bundle.getBoolean("use_wide_viewport", true);
            ((WebDetailView) detailView).webView.getSettings().setUseWideViewPort(useWide);
            ((WebDetailView) detailView).webView.getSettings().setLoadWithOverviewMode(useWide);
            ((WebDetailView) detailView).loadSourceUrl(url);
        }

        return new FlippableChildWrapper(detailView);
    }


    /**
     * Full-page placeholder shown while onCreate waits for a section fetch, wrapped as a flip
     * child.
     */
    class LoadingMorePage extends ContainerView {
        NoContentView loadingView;

        LoadingMorePage(Context context) {
            super(context);

            setBackgroundColor(getResources().getColor(R.color.white));
            View.inflate(context, R.layout.page_loading, this);
            loadingView = (NoContentView) findViewById(R.id.loading_view);
            loadingView.setSection(DetailActivity.this.section);
        }

        final void showLoading() {
            // Shows the view with this fixed id inside loadingView; the end-update handler in
            // onCreate hides the same view when loading stops.
            loadingView.findViewById(2131886582).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The page takes the full size it is offered, and the loading view is forced to
            // exactly that height.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            loadingView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The loading view fills the page from the top-left corner.
            loadingView.layout(0, 0, r - l, b);
        }
    }


}
