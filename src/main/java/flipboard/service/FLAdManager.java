/*
 * Tracks ad placement for one paged feed: it queries the server for an ad, holds a non-native
 * response as a pending asset until enough pages have been shown, hands it out for a page index,
 * and reports impressions as pages are landed on, skipped or ads discarded. Most instance methods
 * return early until startAds runs, because startAds sets the enabled flag and creates the page
 * index map and navigation queue. Navigation calls are queued by queueNavigationAction and drained
 * in onPageLanded, which reports skipped ads and decides whether to query again. Shared fields
 * change inside synchronized(this) blocks, while requests and observer notifications mostly run
 * outside them.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import flipboard.app.FlipboardApplication;
import flipboard.gui.section.GroupFranchiseMeta;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Connectivity;
import flipboard.toolbox.Observable;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Handles the various callbacks and storage logic related to the ads architecture.
 */
public class FLAdManager extends Observable<FLAdManager, FLAdManager.Message, Ad> {
    /**
     * Shared by the instance methods and by the static impression, metric and click helpers.
     */
    public static final Log log = Log.forName("admanager");

	/**
	 * Sent with every ad query this manager starts.
	 */
	private final String query;
	/**
	 * May be null; when present it supplies the partner id and the user's subscription status for
	 * queries.
	 */
	private final FeedItem feedItem;

    private boolean adsEnabled;

	/**
	 * A received non-native ad with its chosen asset, waiting for nextAdToPlace; while it is set,
	 * new responses are reported unplaced and onPageLanded issues no new query.
	 */
	volatile AdAsset pendingAsset;
    /**
     * Native ad passed to observers but not yet landed on; while set, later native ads are
     * reported unplaced and no new query is issued.
     */
    public Ad unseenAd;
	/**
	 * Ad most recently placed or delivered; its page tells onPageLanded when the reader has passed
	 * it and a new query is due.
	 */
	volatile Ad lastPlacedAd;
	/**
	 * Observer of the query in flight; replacing or nulling it makes that query's response count
	 * as stale.
	 */
	volatile Flap.TypedResultObserver<Ad> adQueryObserver;

	/**
	 * Compared with the pending ad's min_pages_before_shown to decide whether it may be placed.
	 */
	public volatile int pagesShownSinceLastAd;
    public volatile int itemsShownSinceLastAd;
    /**
     * Furthest page counted so far, -1 for none, so revisiting earlier pages does not raise the
     * counters.
     */
    private volatile int lastPageIndexShown;

    /**
     * Starting point for walking queued navigation actions; -1 until the first landing.
     */
    private volatile int lastLandedPageIndex;
    /**
     * Placed ads keyed by page index times two, minus one for ads without an asset, so a page
     * range maps to a key range.
     */
    private AdPageIndices adPageIndices;
    /**
     * Page indices queued between landings; guarded by this object's monitor.
     */
    private List<Integer> queuedNavigationActions;

    // Whether touch exploration is enabled; looked up only once per process.
    private static Boolean touchExplorationEnabled;

    /**
     * Uses the stored size for the current orientation when its width is nonzero, else the screen
     * size minus the insets; for example landscape with landscapeWidth 0, a 1920x1080 screen and
     * insets 40 and 100 gives 1880x980.
     */
    public static Point getAdSize() {
        FlipboardManager flipboardManager = FlipboardManager.instance;
        Point size;

        int orientation = FlipboardApplication.instance.getApplicationContext().getResources().getConfiguration().orientation;
        if (orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
            if (flipboardManager.landscapeWidth == 0) {
                size = new Point(AndroidUtil.getScreenWidth() - flipboardManager.horizontalInset,
                        AndroidUtil.getScreenHeight() - flipboardManager.verticalInset);
            } else {
                size = new Point(flipboardManager.landscapeWidth, flipboardManager.landscapeHeight);
            }
        } else {
            if (flipboardManager.portraitWidth == 0) {
                size = new Point(AndroidUtil.getScreenWidth() - flipboardManager.horizontalInset,
                    AndroidUtil.getScreenHeight() - flipboardManager.verticalInset);
            } else {
                size = new Point(flipboardManager.portraitWidth, flipboardManager.portraitHeight);
            }
        }

        return new Point(size.x, size.y);
    }

    /**
     * Sent to observers together with the ad that was received.
     */
    public enum Message {
        AD_RECEIVED;
    }

    /**
     * Creates an FLAdManager without a feed item.
     *  @param query query string associated with ad requests
     */
    public static FLAdManager createForQuery(String query) {
        return new FLAdManager(query, null);
    }

    /**
     * Creates an FLAdManager for the given feed item.
     *  @param query query string associated with ad requests
     * @param feedItem supplies the partner id and service for ad requests
     */
    public static FLAdManager createForFeedItem(String query, FeedItem feedItem) {
        return new FLAdManager(query, feedItem);
    }

	private FLAdManager(String query, FeedItem feedItem) {
		this.query = query;
		this.feedItem = feedItem;
	}

    public final void startAds(int pages, int items, List<String> recentSectionRemoteIds) {
        // Runs while adsEnabled still holds its previous value, so a first call does nothing and a
        // restart reports any held asset as unplaced.
        discardAd(-1, false);
        pendingAsset = null;
        unseenAd = null;
        pagesShownSinceLastAd = items;
        itemsShownSinceLastAd = 0;
        lastPageIndexShown = -1;
        lastPlacedAd = null;
        adQueryObserver = null;
        lastLandedPageIndex = -1;
        adPageIndices = new AdPageIndices();
        queuedNavigationActions = new ArrayList<Integer>();
        adsEnabled = FlipboardManager.instance.settingsPrefs.getBoolean("enable_ads", true);
        // Cached in a static field, so a later change to touch exploration is not seen by this
        // process.
        if (touchExplorationEnabled == null) {
            AccessibilityManager accessibility = (AccessibilityManager) FlipboardApplication.instance.getSystemService(Context.ACCESSIBILITY_SERVICE);
            touchExplorationEnabled = accessibility.isTouchExplorationEnabled();
        }
        // Ads run only when the enable_ads preference (default true) is on and touch exploration
        // is off.
        adsEnabled = adsEnabled & !touchExplorationEnabled;

        if (adsEnabled) {
            // The first query is flagged as first and carries no impression for a previous ad.
            queryForAd(true, pages, null, items, null, null, recentSectionRemoteIds);
        }
    }

    public final int getPagesShown() {
        int pages = pagesShownSinceLastAd;
        return pages;
    }

    /**
     * Called when a page is landed on. Sends skipped impressions for ads passed by the queued
     * navigation actions and may issue a new ad query.
     */
    public final void onPageLanded(int pageIndex, Ad nativeAd, int pagesShownDelta, List<String> recentSectionRemoteIds) {
        if (!adsEnabled) {
            return;
        }

        // Skipped-impression senders are collected under the lock and run after it, so no request
        // is started while holding the monitor.
        List<Runnable> toSend = null;

        synchronized (this) {

            log.info("handleQueuedNavigationActions: %s, lastLand=%s currLand=%s", queuedNavigationActions, lastLandedPageIndex, pageIndex);

            int lastPageLanded = lastLandedPageIndex;
            // Each queued action is a page index; the walk moves from the previous position to
            // each action in turn and collects the ads passed over.
            for (int action : queuedNavigationActions) {
                if (action != lastPageLanded) {
                    AdPageIndices pageIndices = adPageIndices;
                    NavigableMap<Integer, AdAsset> skipped;
                    if (action > lastPageLanded) {
                        boolean toCurrent = action != pageIndex;
                        // Takes keys after the previous page's key up to the action's key,
                        // including that key only when the action is not the page being landed on;
                        // for example last landed 3, action 6 and landing on 6 selects keys 7
                        // through 11.
                        skipped = pageIndices.assetsByPageIndex.subMap(
                                lastPageLanded * 2, false, action * 2, toCurrent);
                        log.debug("forward adPages %s => %s(current, %s): %s", lastPageLanded, action, toCurrent, skipped.keySet());
                    } else {
                        boolean fromCurrent = action != pageIndex;
                        // Going backward, takes keys from the action's key (excluded when it is
                        // the page being landed on) up to but not including the previous page's
                        // key.
                        skipped = pageIndices.assetsByPageIndex.subMap(
                                action * 2, fromCurrent, lastPageLanded * 2, false);
                        log.debug("backward adPages %s(current,%s) <= %s: %s", action, fromCurrent, lastPageLanded, skipped.keySet());
                    }
                    Collection<AdAsset> skippedValues = skipped.values();
                    if (skippedValues != null) {
                        final Collection<AdAsset> collection = skippedValues;
                        if (toSend == null) {
                            toSend = new ArrayList<Runnable>();
                        }
                        toSend.add(new Runnable() {
                            @Override
                            public void run() {
                                for (AdAsset a: collection) {
                                    sendImpression(a.ad.getImpressionValue(),
                                            ImpressionEvent.SKIPPED,
                                            a.ad.impression_tracking_urls);
                                }
                            }
                        });
                    }
                    // The next action is measured from this page, so each stretch of navigation is
                    // counted once.
                    lastPageLanded = action;
                }
            }

            // Cleared under the same lock so actions queued after this point wait for the next
            // landing.
            queuedNavigationActions.clear();
        }
        if (toSend != null) {
            for (Runnable r: toSend) {
                r.run();
            }
        }

        String impressionValue = null;
        ImpressionEvent impressionEvent = null;
        List<String> impressionTrackingUrls = null;
        boolean issueNewQuery = false;
        int pagesShown = -1;
        synchronized (this) {
            lastLandedPageIndex = pageIndex;
            // Landing on a native ad: its impression is either attached to a new query or sent
            // alone below.
            if (nativeAd != null) {
                impressionValue = nativeAd.getImpressionValue();
                impressionEvent = ImpressionEvent.IMPRESSION;
                impressionTrackingUrls = nativeAd.impression_tracking_urls;
                if (nativeAd == unseenAd) {
                    unseenAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", nativeAd);
                }
                if (nativeAd.dfpAd != null) {
                    // The DFP impression is recorded on the main thread.
                    FlipboardManager.instance.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeAd.dfpAd.recordImpression();
                        }
                    });
                }
                // A new query needs no pending asset, no query in flight and an ad placed earlier.
                if (pendingAsset == null && adQueryObserver == null && lastPlacedAd != null) {
                    if (unseenAd == null) {
                        // Issue a new query now that we're on the page with the ad,
                        // unless there's one already in flight or already received.
                        log.info("last ad with query %s, lastAdPageIndex=%s", pageIndex, lastPlacedAd.getPage());
                        issueNewQuery = true;
                        // Counters restart at zero because the current page holds the ad itself.
                        pagesShownSinceLastAd = 0;
                        itemsShownSinceLastAd = 0;
                        lastPageIndexShown = pageIndex;
                    }
                }
            } else {
                // A page counts only when it is past the furthest one counted; for example with
                // lastPageIndexShown 5, landing on 4 changes nothing and landing on 6 adds one
                // page and pagesShownDelta items.
                if (lastPageIndexShown < 0 || pageIndex > lastPageIndexShown) {
                    pagesShownSinceLastAd += 1;
                    itemsShownSinceLastAd += pagesShownDelta;
                    lastPageIndexShown = pageIndex;
                }
                if (pendingAsset == null && adQueryObserver == null && lastPlacedAd != null) {
                    // Reaching or passing the last placed ad's page while no native ad waits to be
                    // seen triggers a query for the next ad.
                    if (pageIndex >= lastPlacedAd.getPage() && unseenAd == null) {
                        log.info("issuing new query because we skipped past last ad %s", pageIndex);
                        issueNewQuery = true;
                        pagesShownSinceLastAd = 1;  // We're on a non-ad page when we come to this
                        itemsShownSinceLastAd = pagesShownDelta;
                        // The query reports zero pages shown, while the counter itself restarts at
                        // one for the current page.
                        pagesShown = 0;
                        lastPageIndexShown = pageIndex;
                    }
                }
            }
        }

        log.info("landed on page page=%s landedOnAd=%s pagesShown=%s lastPageIndexShown=%s itemsShownSinceLastAd=%s unseenNativeAd=%s",
                pageIndex, nativeAd != null, pagesShownSinceLastAd, lastPageIndexShown, itemsShownSinceLastAd, unseenAd);

        if (issueNewQuery) {
            // Uses the counter unless the skip branch above set pagesShown to zero.
            queryForAd(false, pageIndex, impressionValue, pagesShown < 0 ? pagesShownSinceLastAd : pagesShown,
                    impressionEvent, impressionTrackingUrls, recentSectionRemoteIds);
        } else if (impressionValue != null) {
            sendImpression(impressionValue, impressionEvent, nativeAd.impression_tracking_urls);
        }
    }

    /**
     * Queues a navigation to the given page index; the queue is processed on the next landing.
     */
    public final void queueNavigationAction(int pageIndex) {
        if (!adsEnabled) {
            return;
        }

        log.debug("nav action %s", pageIndex);
        synchronized (this) {
            // Locked because onPageLanded iterates and clears this list under the same monitor.
            queuedNavigationActions.add(pageIndex);
        }
    }

    /**
     * Creates a new result observer and stores it as adQueryObserver before starting the request,
     * so responses to earlier queries are treated as stale; the request carries the impression
     * event for the previous ad when one is given.
     */
    private void queryForAd(final boolean first, final int pageIndex, final String impressionCreativeId,
                            final int pagesShown, final ImpressionEvent impressionEvent,
                            final List<String> impressionTrackingUrls, final List<String> recentSectionRemoteIds) {
		adQueryObserver = new Flap.TypedResultObserver<Ad>() {
			@Override
			public void notifySuccess(Ad ad) {
				boolean success = false;
				Ad.Asset bestImageAsset = null;
				// Checked outside the lock to skip work for stale responses, then checked again
				// inside because another thread may replace the observer meanwhile.
				if (this == adQueryObserver) {
                    Point screen = getAdSize();
                    synchronized (FLAdManager.this) {
                        // responses for older requests are not placed
                        if (this == adQueryObserver) {
                            adQueryObserver = null;
                            // A response is accepted only when no asset is pending; otherwise
                            // success stays false and the ad is reported unplaced below.
                            if (ad != null && pendingAsset == null) {
                                ad.setTime(System.currentTimeMillis());
                                // Non-native ads become the pending asset, sized for the current
                                // ad area, and are placed later through nextAdToPlace.
                                if (!ad.isNative()) {
                                    Ad.Asset bestAsset = ad.getBestAssetToDisplay(screen.x, screen.y, false);
                                    AdAsset adAsset = new AdAsset(ad, bestAsset);
                                    pendingAsset = adAsset;
                                    bestImageAsset = adAsset.asset; // we'll prefetch this asset to warm the cache
                                } else if (ad.item != null && ad.item.isPromotedVideo() &&
                                        ad.item.posterImage != null && ad.item.posterImage.getVideoURL() != null
                                        ) {
                                    // For a promoted video with a poster video URL, the video
                                    // bytes are fetched to warm the cache and the result is
                                    // discarded.
                                    rx.Observable o = Load.newLoader(FlipboardApplication.instance)
                                            .load(ad.item.posterImage.getVideoURL())
                                            .getBytes();
                                    o.subscribe(new SubscriberAdapter());
                                }
                                success = true;
                            }
                        }
                    }
                }
				// Notifications and impressions are sent after the lock is released.
				if (success) {
                    if (ad.isNative()) {
                        // we don't wait for native ads.
                        if (unseenAd == null) {
                            // we land on the ad page and present this ad
                            lastPlacedAd = ad;  // track this for pre-fetch of future ads
                            unseenAd = ad;
                            notifyObservers(Message.AD_RECEIVED, ad);
                        } else {
                            // a new ad came in as we were waiting for the first to be land on.  Just send an "unplaced" impression for this one.
                            sendImpression(ad.getImpressionValue(), ImpressionEvent.UNPLACED, ad.impression_tracking_urls);
                        }
                    } else {
						// Non-native ads are announced now but stay pending until nextAdToPlace
						// places them.
						notifyObservers(Message.AD_RECEIVED, ad);
                    }
				} else if (ad != null) {
					sendImpression(ad.getImpressionValue(), ImpressionEvent.UNPLACED, ad.impression_tracking_urls);
				}
				if (bestImageAsset != null) {
					// Prefetches the chosen image asset so it is cached before the ad is shown.
					Load.newLoader(FlipboardApplication.instance)
					.load(bestImageAsset.url)
					.getBytes()
					.subscribe(new SubscriberAdapter());
				}
			}

			@Override
			public void notifyFailure(String message) {
				log.error("QUERY FAIL %s", message);
			}
		};

        final String partner = feedItem != null ? feedItem.partnerID : null;
        // The subscription status is looked up for the feed item's service and is null without a
        // feed item.
        final String userSubStatus = feedItem != null ? FlipboardManager.instance.user.getSubscriptionStatus(feedItem.service) : null;

        NetworkInfo info = Connectivity.getNetworkInfo(FlipboardManager.instance.appContext);
        String connectionNetwork;
        if (Connectivity.isWifi(info)) {
            connectionNetwork = "wifi";
        } else if (Connectivity.isMobile(info)) {
            connectionNetwork = "mobile";
        } else {
            connectionNetwork = "none";
        }

        int connectionDownstreamkbps;
        // On a mobile network the value sent is the NetworkInfo subtype code; wifi and no
        // connection send 0.
        if ("mobile".equals(connectionNetwork)) {
            connectionDownstreamkbps = info.getSubtype();
        } else {
            connectionDownstreamkbps = 0;
        }

        FlipboardManager.instance.new AdQueryRequest(FlipboardManager.instance.user)
                        .start(query,
                                partner,
                                first,
                                pageIndex,
                                impressionCreativeId,
                                impressionEvent != null ? impressionEvent.key : null,
                                System.currentTimeMillis(),
                                pagesShown,
                                userSubStatus,
                                adQueryObserver,
                                connectionNetwork,
                                connectionDownstreamkbps,
                                recentSectionRemoteIds);

        // Third-party tracking URLs fire only for real impressions, not for skipped or unplaced
        // events.
        if (impressionEvent == ImpressionEvent.IMPRESSION && impressionTrackingUrls != null && !impressionTrackingUrls.isEmpty()) {
            sendImpressionUrls(impressionTrackingUrls);
        }
    }

    /**
     * Reports the event to the server with the current time; a null event sends a null key, and
     * tracking URLs fire only for an IMPRESSION.
     */
    public static void sendImpression(String impressionCreativeId, ImpressionEvent event, final List<String> impressionTrackingUrls) {
        FlipboardManager.instance.new AdImpressionRequest(FlipboardManager.instance.user)
                .start(impressionCreativeId, event != null ? event.key : null, System.currentTimeMillis(),
                        new Flap.TypedResultObserver<FlintObject>() {
                            @Override
                            public void notifySuccess(FlintObject o) {
                            }

                            @Override
                            public void notifyFailure(String message) {
                                log.error("IMPRESSION FAIL %s", message);
                            }
                        });

        if (event == ImpressionEvent.IMPRESSION && impressionTrackingUrls != null && !impressionTrackingUrls.isEmpty()) {
            sendImpressionUrls(impressionTrackingUrls);
        }
    }

    public static void logAdMetricIfPresent(String metric) {
        // Null or empty metrics are ignored; the duration sent is zero.
        if (!TextUtils.isEmpty(metric)) {
            sendAdMetric(metric, System.currentTimeMillis(), 0);
        }
	}

    public static void logAdMetric(String metric, long duration) {
        sendAdMetric(metric, System.currentTimeMillis(), duration);

    }

    /**
     * Failures are only logged; nothing is retried here.
     */
    private static void sendAdMetric(String metric, long clientTimestamp, long duration) {
        log.warn("logging ad metric: " + metric);
        FlipboardManager.instance.new AdMetricRequest(FlipboardManager.instance.user)
                .start(metric,
                        duration,
                        clientTimestamp,
                        new Flap.TypedResultObserver<FlintObject>() {
                            @Override
                            public void notifySuccess(FlintObject o) {
                            }

                            @Override
                            public void notifyFailure(String message) {
                                log.error("IMPRESSION FAIL %s", message);
                            }
                        });
    }


    private static void sendImpressionUrls(List<String> impressionTrackingUrls) {
        // Each non-empty URL gets its own retrying HTTP request; empty entries are skipped.
        for (String impressionTrackingUrl: impressionTrackingUrls) {
            if (!TextUtils.isEmpty(impressionTrackingUrl)) {
                Flap.HttpRetryRequest request = FlipboardManager.instance.new HttpRetryRequest(FlipboardManager.instance.user);
                request.start(impressionTrackingUrl);
            }
        }
    }

    public static void logAdClick(String clickTrackingUrl, List<String> impressionTrackingUrls) {
        // The click request is sent only for a non-empty URL, while the impression tracking URLs
        // below fire whenever the list has entries.
        if (!TextUtils.isEmpty(clickTrackingUrl)) {
            log.warn("logging ad click: " + clickTrackingUrl);
            FlipboardManager.instance.new AdClickRequest(FlipboardManager.instance.user)
                    .start(clickTrackingUrl,
                            System.currentTimeMillis(),
                            new Flap.TypedResultObserver<FlintObject>() {
                                @Override
                                public void notifySuccess(FlintObject o) {
                                }

                                @Override
                                public void notifyFailure(String message) {
                                    log.warn("ad click request failed with error: %s", message);
                                }
                            });
        }

        if (impressionTrackingUrls != null && !impressionTrackingUrls.isEmpty()) {
            sendImpressionUrls(impressionTrackingUrls);
        }
    }

	/**
	 * market: links open through a view intent, flipboard: showSection links open a section, other
	 * flipboard: links go to the URL handler with the ad viewer as fallback, and any other link
	 * opens the ad viewer; a null link does nothing.
	 */
	public static void openAdLink(Context context, Section section, Ad ad, String link) {
		if (link != null) {
			if (link.startsWith("market:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				context.startActivity(intent);
			} else if (link.startsWith("flipboard:")) {
				// deep link
				Intent intent;
				Uri uri = Uri.parse(link);
				String host = uri.getHost();
				// The host is compared ignoring case, so showsection also matches.
				if ("showSection".equalsIgnoreCase(host)) {
					String remoteId = uri.getLastPathSegment();
					// A showSection link without a last path segment opens nothing.
					if (!TextUtils.isEmpty(remoteId)) {
						String title = uri.getQueryParameter("title");
						String imageURL = uri.getQueryParameter("imageURL");
						String referrer = uri.getQueryParameter("referrer");
						if (TextUtils.isEmpty(referrer)) {
							referrer = "advertisement";
						}
						Section s = FlipboardManager.instance.user.findSection(remoteId);
						// A section the user does not have is built from the link's query
						// parameters and added as pending.
						if (s == null) {
							s = new Section(remoteId, title, "flipboard", imageURL, false);
							FlipboardManager.instance.user.addPendingSection(s);
						}
						// Records on the target section the ad id, the ad type and the remote id
						// of the section the ad came from.
						s.lastPosition = ad.ad_id;
						s.lastDescription = UsageHelper.getAdType(ad);
						s.lastTitle = section.sectionData.remoteid;
						intent = ActivityUtil.createSectionIntent(context, s.sectionData.remoteid, referrer);
						context.startActivity(intent);
					}
				} else {
					boolean handled = FlipboardUrlHandler.handleUrl(context, uri, "advertisement", null);
					if (!handled) {
						ActivityUtil.openAdvertisement(context, link, ad, section);
					}
				}
			} else {
				ActivityUtil.openAdvertisement(context, link, ad, section);
			}
		}
	}

    /**
     * Also true for an expired asset, so nextAdToPlace gets the chance to discard it and query
     * again.
     */
    public final boolean shouldShowAd() {
        if (!adsEnabled) {
            return false;
        }

        AdAsset asset = pendingAsset;
        return asset != null
                && (asset.ad.isExpired(System.currentTimeMillis()) || pagesShownSinceLastAd >= asset.ad.min_pages_before_shown);
    }

    public final AdAsset nextAdToPlace(final int pageIndex, GroupFranchiseMeta meta, List<String> recentSectionRemoteIds) {
        if (!adsEnabled) {
            return null;
        }
        if (!shouldShowAd()) {
            return null;
        }

        // Ads are placed only on the last page of a franchise group, and always when there is no
        // group; for example page 2 of 3 pages qualifies.
        boolean lastPage = meta == null ? true : meta.pageInFranchise == meta.totalPagesInFranchise - 1;

        AdAsset adAsset = null;

        Ad skipAd = null;
        synchronized (this) {
            adAsset = pendingAsset;
            if (adAsset != null && lastPage) {
                Ad a = adAsset.ad;
                long now = System.currentTimeMillis();
                if (a.isExpired(now)) {
                    pendingAsset = null;
                    log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - a.getTime());
                    skipAd = a;
                } else if (pagesShownSinceLastAd >= a.min_pages_before_shown) {
                    // Place the ad after the later of the current page and the last page shown.
                    int adPageIndex = Math.max(pageIndex, lastPageIndexShown) + 1;
                    log.info("next ad at %s at %s, lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s",
                            adPageIndex, pageIndex, lastPageIndexShown, pagesShownSinceLastAd, itemsShownSinceLastAd);
                    pendingAsset = null;
                    // The page stored on the ad lets onPageLanded tell when the reader has passed
                    // it.
                    a.setPage(adPageIndex);
                    lastPlacedAd = a;
                    AdPageIndices pageIndices = adPageIndices;
                    if (adAsset.asset == null) {
                        // odd keys hold ads without an asset
                        pageIndices.assetsByPageIndex.put(adPageIndex * 2 - 1, adAsset);
                    } else {
                        // Even keys hold ads with an asset; both key kinds are read by the range
                        // walk in onPageLanded.
                        pageIndices.assetsByPageIndex.put(adPageIndex * 2, adAsset);
                    }
                    return adAsset;

                }
            }
        }
        if (skipAd != null) {
            // Report the expired ad as unplaced and query for a new one.
            queryForAd(false, pageIndex, skipAd.getImpressionValue(), pagesShownSinceLastAd, ImpressionEvent.UNPLACED, skipAd.impression_tracking_urls, recentSectionRemoteIds);
        }

        // Returned when the page is not a group's last page or too few pages were shown; the asset
        // stays pending.
        return null;
    }

	public enum ImpressionEvent {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

		/**
		 * The value sent to the server for this event.
		 */
		public final String key;

		ImpressionEvent(String key) {
			this.key = key;
		}
	}

	public static class AdAsset {
		public final Ad ad;
		/**
		 * May be null; an AdAsset built with a null asset is stored under an odd key when placed.
		 */
		public Ad.Asset asset;

		public AdAsset(Ad ad, Ad.Asset asset) {
			this.ad = ad;
			this.asset = asset;
		}
	}

    static class AdPageIndices {
        TreeMap<Integer, AdAsset> assetsByPageIndex  = new TreeMap<Integer, AdAsset>();

    }

    public static boolean showHitRectsForAds() {
        // Settings preference, off by default.
        return FlipboardManager.instance.settingsPrefs.getBoolean("show_hitrects_for_ads", false);
    }

    public static boolean isAdFrequencyCapDisabled() {
        // Settings preference, off by default.
        return FlipboardManager.instance.settingsPrefs.getBoolean("disable_ad_frequency_cap", false);
    }

    /**
     * discarding an ad means that we no longer want to serve it.
     * When sendNewImpression is set, pageIndex must be non-negative and a new query is issued for that page.
     * An unplaced impression is reported for the discarded ad.
     */
    public final void discardAd(int pageIndex, boolean sendNewImpression) {
        if (!adsEnabled) {
            return;
        }

        // The new query needs a real page index.
        assert !sendNewImpression || pageIndex >= 0;

        AdAsset discardedAsset = null;
        boolean discardedPendingQuery = false;
        synchronized (this) {
            // A held asset takes priority; an in-flight query is dropped only when no asset is
            // held, which makes its response count as stale and be reported unplaced.
            if (pendingAsset != null) {
                discardedAsset = pendingAsset;
                pendingAsset = null;
            } else if (adQueryObserver != null) {
                adQueryObserver = null;
                discardedPendingQuery = true;
            }
        }

        if (discardedAsset != null) {
            if (sendNewImpression) {
                // send an 'unplaced' impression for the outstanding asset with a new query.
                queryForAd(false, pageIndex, discardedAsset.ad.getImpressionValue(), pagesShownSinceLastAd, ImpressionEvent.UNPLACED, discardedAsset.ad.impression_tracking_urls, null);
            } else {
                // Without a new query the discarded ad is only reported unplaced.
                sendImpression(discardedAsset.ad.getImpressionValue(), ImpressionEvent.UNPLACED, discardedAsset.ad.impression_tracking_urls);
            }
        } else if (sendNewImpression && discardedPendingQuery) {
            // there is an in flight query
            log.warn("discarding in progress ad");
            // The dropped query had no ad yet, so the replacement query carries an unplaced event
            // with no creative id.
            queryForAd(false, pageIndex, null, pagesShownSinceLastAd, ImpressionEvent.UNPLACED, null, null);
        } else {
            // Also reached when an in-flight query was dropped but no new query was asked for.
            log.info("no ad to discard");
        }
    }

    /**
     * Discards any pending ad without issuing a new query.
     */
    public final void reset() {
        discardAd(-1, false);
    }
}
