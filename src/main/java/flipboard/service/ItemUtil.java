/*
 * Feed item helpers: a recursive validity check, unwrapping of activity items, and the list of
 * URLs an item needs for minimal offline reading. downloadItemAssets passes those URLs to
 * Download.countBytes along with a per-category pair of shared counters. reportPreloadUsage later
 * turns each pair that has a nonzero view count into a usage event and resets it. The counters are
 * atomic statics, so updates from any thread add to one process-wide total.
 */
package flipboard.service;

import android.text.TextUtils;

import flipboard.app.FlipboardApplication;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.Download;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;

import rx.functions.Action1;

public class ItemUtil {
    /**
     * Counters come in pairs, an int view count and a long item count for each category, and
     * reportCounters reads and clears each pair together.
     */
    public static final AtomicInteger magazinePreloadViewCount = new AtomicInteger();
    public static final AtomicLong magazinePreloadItemCount = new AtomicLong();
    public static final AtomicInteger magazineUsePreloadedViewCount = new AtomicInteger();
    public static final AtomicLong magazineUsePreloadedItemCount = new AtomicLong();

    public static final AtomicInteger rssPreloadViewCount = new AtomicInteger();
    public static final AtomicLong rssPreloadItemCount = new AtomicLong();
    public static final AtomicInteger rssUsePreloadedViewCount = new AtomicInteger();
    public static final AtomicLong rssUsePreloadedItemCount = new AtomicLong();

    public static final AtomicInteger articlePreloadViewCount = new AtomicInteger();
    public static final AtomicLong articlePreloadItemCount = new AtomicLong();
    public static final AtomicInteger articleUsePreloadedViewCount = new AtomicInteger();
    public static final AtomicLong articleUsePreloadedItemCount = new AtomicLong();

    public static final AtomicInteger shareImageViewCount = new AtomicInteger();
    public static final AtomicLong shareImageItemCount = new AtomicLong();

    /**
     * Checks run in a fixed order, and the first one that fails returns false, usually after
     * logging and submitting an unwanted usage event. Calling this therefore has side effects even
     * when the result is ignored. Nested items are checked recursively: a status's original, the
     * refersTo of a native ad or activity item, and each group child.
     */
    public static boolean isValidItem(FeedItem item) {
        if (item == null) {
            return false;
        }
        // A status counts as empty only when it has no plain text, no URLs and no valid original.
        // For example, a status with no text or URLs but with a valid original passes.
        boolean valid = (item.isStatus() && item.getPlainText() == null && (item.urls == null || item.urls.isEmpty()) && (item.original == null || !isValidItem(item.original))) ? false : true;
        if (!valid) {
            Log.mainLog.warn("Got empty status update");
            FlipboardUsageManager.submitEvent(EventAction.unwanted, "empty_status");
            return valid;
        } else if ((item.isImage() || item.isVideo()) && item.getImage() == null) {
            Log.mainLog.warn("Got empty image");
            FlipboardUsageManager.submitEvent(EventAction.unwanted, "empty_image");
            return false;
        } else if (item.isSection() && item.getDetailSectionLink() == null) {
            Log.mainLog.warn("Got invalid section link");
            FlipboardUsageManager.submitEvent(EventAction.unwanted, "empty_section_link");
            return false;
        } else if (item.isNativeAd() && !isValidItem(item.refersTo)) {
            Log.mainLog.warn("Got invalid native ad");
            return false;
        } else if (item.isSectionCover() && (item.section == null || item.section.remoteid == null)) {
            FlipboardUsageManager.submitEvent(EventAction.unwanted, "invalid_section_cover_item");
            Log.mainLog.warn("Got invalid section cover item");
            return false;
        } else if (!item.isActivityItem() || isValidItem(item.refersTo)) {
            if (item.isGroup()) {
                // A group needs at least one child, no child may itself be a group, and every
                // child must be valid. For example, children [valid, invalid] leave valid false,
                // and the invalid child submits its own event before the franchise event.
                valid = item.items != null && !item.items.isEmpty();
                if (valid) {
                    for (FeedItem child : item.items) {
                        if (child.isGroup()) {
                            Log.mainLog.warn("Got group item within group item");
                            valid = false;
                            break;
                        } else {
                            valid &= isValidItem(child);
                        }
                    }
                }
                if (!valid) {
                    FlipboardUsageManager.submitEvent(EventAction.unwanted, "invalid_franchise_item");
                    Log.mainLog.warn("Got invalid franchise item");
                }
            } else if (item.items != null && item.items.contains(null)) {
                FlipboardUsageManager.submitEvent(EventAction.unwanted, "null_child_item");
                Log.mainLog.warn("Got item with sub items containing null");
                return false;
            }
            return valid;
        } else {
            FlipboardUsageManager.submitEvent(EventAction.unwanted, "invalid_activity_item");
            Log.mainLog.warn("Got invalid section cover item");
            return false;
        }
    }

    public static FeedItem unwrapActivityItem(FeedItem item) {
        // Unwraps one level only. A null or non-activity item comes back unchanged, and an
        // activity item can yield a null refersTo.
        return (item == null || !item.isActivityItem()) ? item : item.refersTo;
    }

    /**
     * On phones the form-factor parameter is appended once: a URL ending in ?x=1 becomes
     * ?x=1&formFactor=phone, and a second call adds nothing. The proxy rewrite happens only when
     * the use_flipmag_proxy setting is on.
     */
    public static String toProxiedUrl(String url) {
        String newUrl = url;
        if (!FlipboardApplication.instance.isTablet && !newUrl.contains("&formFactor=phone")) {
            newUrl = newUrl + "&formFactor=phone";
        }
        if (FlipboardManager.sharedInstance.settingsPrefs.getBoolean("use_flipmag_proxy", false)) {
            String proxyBase = FlipboardManager.sharedInstance.settingsPrefs.getString("flipmag_proxy_server", "http://cdn.flipboard.com/flipmag-beta/flipmag");
            // When the proxy base is the default proxy host, the URL keeps its shape and only its
            // flipmag path prefix is swapped for the beta prefix.
            if (proxyBase.contains("cdn.flipboard.com")) {
                return newUrl.replace("http://cdn.flipboard.com/flipmag", "http://cdn.flipboard.com/flipmag-beta/flipmag");
            }
            // For any other proxy base, only the part after /flipmag?url= is kept and appended,
            // unencoded, to the proxy base's article-proxy query. For example,
            // …/flipmag?url=X&formFactor=phone ends in X&formFactor=phone. Without that marker the
            // whole URL is appended.
            int idx = newUrl.indexOf("/flipmag?url=");
            if (idx >= 0) {
                newUrl = newUrl.substring(idx + "/flipmag?url=".length());
            }
            return proxyBase + "/?url=tools/articleproxy/proxy.php%3Furl%3D" + newUrl;
        }
        return newUrl;
    }

    public static void downloadItemAssets(FeedItem item) {
        List<String> urls = getUrlsForMinimalOffline(item, false);
        for (String url : urls) {
            AtomicInteger viewCountAccumulator;
            AtomicLong itemCountAccumulator;
            // The category depends only on the item, so every URL of one item goes to the same
            // counter pair. Flipmag is checked before RSS, and everything else counts as an
            // article.
            if (item.isFlipmagItem()) {
                viewCountAccumulator = magazinePreloadViewCount;
                itemCountAccumulator = magazinePreloadItemCount;
            } else if (item.isRssItem()) {
                viewCountAccumulator = rssPreloadViewCount;
                itemCountAccumulator = rssPreloadItemCount;
            } else {
                viewCountAccumulator = articlePreloadViewCount;
                itemCountAccumulator = articlePreloadItemCount;
            }
            Download.countBytes(url, viewCountAccumulator, itemCountAccumulator);
        }
    }

    /**
     * With cached false, a precomputed urlsToPrepareForMinimalOffline list is returned as is. With
     * cached true, or when there is no such list, the list is rebuilt from the item. An article
     * yields up to four URLs: the proxied source magazine URL, then the latest flipmag URL setting
     * (only alongside a source URL), the article URL, and a template URL. Without an article, only
     * a cached post that is not RSS yields its sourceURL; every other case gets an immutable empty
     * list.
     */
    public static List<String> getUrlsForMinimalOffline(FeedItem item, boolean cached) {
        List<String> urls;
        if (cached || item.urlsToPrepareForMinimalOffline == null) {
            if (item.article != null) {
                urls = new ArrayList<>(4);
                if (!TextUtils.isEmpty(item.sourceMagazineURL)) {
                    urls.add(toProxiedUrl(item.sourceMagazineURL));
                    String latestFlipmagUrl = FlipboardManager.sharedInstance.settingsPrefs.getString("latest_flipmag_url", null);
                    if (latestFlipmagUrl != null) {
                        urls.add(latestFlipmagUrl);
                    }
                }
                if (!TextUtils.isEmpty(item.article.url)) {
                    urls.add(item.article.url);
                    if (!(TextUtils.isEmpty(item.article.templatePath) || TextUtils.isEmpty(item.sourceMagazineURL))) {
                        // The template URL keeps the source magazine URL's scheme, host, port and
                        // path segments, drops its query and fragment, and adds /templatePath. For
                        // example, path /a/b with templatePath t.html ends in /a/b/t.html.
                        HttpUrl parsed = HttpUrl.parse(item.sourceMagazineURL);
                        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(parsed.scheme()).host(parsed.host()).port(parsed.port());
                        for (String segment : parsed.pathSegments()) {
                            urlBuilder.addPathSegment(segment);
                        }
                        urls.add(urlBuilder.build().toString() + "/" + item.article.templatePath);
                    }
                }
            } else if (!cached || !item.isPost() || item.isRssItem()) {
                urls = Collections.emptyList();
            } else {
                urls = Collections.singletonList(item.sourceURL);
            }
        } else {
            urls = item.urlsToPrepareForMinimalOffline;
        }
        return urls;
    }

    public static void reportPreloadUsage() {
        reportCounters(EventAction.preload_article_data, magazinePreloadViewCount, magazinePreloadItemCount, "magazine");
        reportCounters(EventAction.use_preloaded_data, magazineUsePreloadedViewCount, magazineUsePreloadedItemCount, "magazine");
        reportCounters(EventAction.preload_article_data, rssPreloadViewCount, rssPreloadItemCount, "rss");
        reportCounters(EventAction.use_preloaded_data, rssUsePreloadedViewCount, rssUsePreloadedItemCount, "rss");
        reportCounters(EventAction.preload_article_data, articlePreloadViewCount, articlePreloadItemCount, null);
        reportCounters(EventAction.use_preloaded_data, articleUsePreloadedViewCount, articleUsePreloadedItemCount, null);
        reportCounters(EventAction.share_image_data, shareImageViewCount, shareImageItemCount, null);
    }

    private static void reportCounters(EventAction action, AtomicInteger viewsAtomic, AtomicLong itemsAtomic, String displayStyle) {
        // getAndSet reads and resets in one atomic step, so counts added meanwhile land in this
        // report or a later one. The item count is read and cleared only when views are positive,
        // so items recorded while the view count is zero carry over.
        int views = viewsAtomic.getAndSet(0);
        if (views > 0) {
            UsageEvent event = UsageEvent.create(action, EventCategory.general);
            event.set(CommonEventData.display_style, displayStyle);
            event.set(CommonEventData.number_items, Long.valueOf(itemsAtomic.getAndSet(0L)));
            event.set(CommonEventData.view_count, Integer.valueOf(views));
            event.submit();
        }
    }

    public static List<String> getTopicRemoteIds(FeedItem parseFeedItem) {
        // Returns null, not an empty list, when the item or its section links are null. Otherwise
        // it returns the remote ids of the topic links in link order, which may be empty.
        if (parseFeedItem == null || parseFeedItem.sectionLinks == null) {
            return null;
        }
        List<String> topReturn = new ArrayList<>(30);
        for (FeedSectionLink link : parseFeedItem.sectionLinks) {
            if (link.isType("topic")) {
                topReturn.add(link.remoteid);
            }
        }
        return topReturn;
    }

    public static boolean isArabicItem(FeedItem item) {
        // Runs the full validity check, with its logging and usage events, before testing the
        // language prefix. For example, a valid item with language ar-SA qualifies.
        return isValidItem(item) && item.language != null && item.language.startsWith("ar");
    }

    /**
     * Lets Rx streams preload each emitted item's assets by calling downloadItemAssets directly on
     * the emitting thread.
     */
    public static final Action1<FeedItem> downloadHandler = new Action1() {
        @Override
        public final void call(Object feedItem) {
            downloadItemAssets((FeedItem) feedItem);
        }
    };
}
