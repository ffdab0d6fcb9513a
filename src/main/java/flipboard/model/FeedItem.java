/*
 * Holds one entry of a content feed as parsed from JSON, such as an article, image, video, album,
 * group, ad, comment or a client-made placeholder, and derives display values from it using
 * ordered fallbacks. Image, URL, author, id and section lookups read the item's own fields and
 * also linked items: the first referrer picked by getPrimaryItem, the original chain walked by
 * getOriginal, album children and inline items. Social state lives in a transient commentary
 * object. setLiked, setActivity, setCommentary and setShared change it only inside runnables
 * posted to the main thread, and then notify weakly held observers with the count of entries
 * added. Stripped text forms are computed on first request and cached in fields.
 */
package flipboard.model;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.facebook.ads.NativeAd;
import com.google.gson.annotations.SerializedName;

import flipboard.activities.FLPreferenceFragment;
import flipboard.app.FlipboardApplication;
import flipboard.gui.section.SectionFragment;
import flipboard.json.JsonSerializable;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.FLTextUtil;
import flipboard.util.VideoUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Equality and hashing rest on id together with the hashCode field; an item with a null id hashes
 * by object identity.
 */
public class FeedItem extends JsonSerializable implements Cloneable {
    /**
     * These values are matched against type by isType and the is-prefixed predicates below.
     */
    public static final String TYPE_SECTION = "section";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_UNKNOWN = "synthetic-client-unknown-item-type";
    public static final String TYPE_NATIVE_AD = "native-ad";
    public static final String TYPE_PROMOTED_VIDEO = "promotedVideo";
    public static final String TYPE_PROFILE_MAGAZINE_CAROUSEL = "synthetic-client-profile-magazine-carousel";
    public static final String TYPE_RATE_ME = "synthetic-rate-me";
    public static final String TYPE_REFRESH = "synthetic-action-refresh";
    /**
     * Forms a chain with originalFlip that getOriginal follows to its end, trying original before
     * originalFlip at every step.
     */
    public FeedItem original;

    public FeedItem originalFlip;
    public FeedSection section;
    public String sectionID;
    public String feedTitle;
    public String feedType;
    public String feedUrl;

    public String authorUsername;
    public String authorDisplayName;
    public String authorURL;
    public Image authorImage;
    public String service;
    public String userid;
    public String backgroundColor;
    public String textColor;

    /**
     * Named with a leading underscore because private is a Java keyword; the annotation maps it to
     * the JSON key private.
     */
    @SerializedName("private")
    public boolean _private;
    public boolean sponsored;
    public int nsfw;

    public FeedItem mainItem;
    /**
     * Gson skips transient fields, so this ad object, activityExpires, commentary, parentGroup and
     * the other transient fields exist only in memory and are unset right after parsing.
     */
    public transient NativeAd facebookNativeAd;

    public long time;
    /**
     * Compared with the now passed to shouldFetchActivity. It stays 0 until setActivity sets it,
     * so a freshly parsed item is due for any non-negative now.
     */
    public transient long activityExpires;

    public List<String> urls;
    public List<String> urlsToPrepareForMinimalOffline;

    public String impressionValue;

    public String clickValue;

    public List<String> impressionTrackingUrls;

    public List<String> clickTrackingUrls;

    public List<FeedItem> referredByItems;
    public FeedSectionLink profileSectionLink;
    public String type;
    public String subtype;
    public String id;
    public String remoteid;
    public String flipboardSocialId;

    public String hostDisplayName; // shown in place of the author name when present

    public long dateCreated;

    public String sourceURL;
    public String sourceDomain;

    public String videoSiteURL;
    public String videoService;
    public String itemPrice;

    public float duration;

    /**
     * These permission flags start true, so an item loses a capability only when its data or code
     * sets the flag to false; canLike, canUnlike and canShare also require matching config
     * support.
     */
    public boolean canLike = true;
    public boolean canUnlike = true;
    public boolean canFetchCommentary = true;
    public boolean canReply = true;
    public boolean canShare = true;
    public boolean canShareLink = true;
    public transient boolean hideAvatar = false;
    public transient boolean hideCaptionInAttribution = false;
    public boolean hideTimelineDate;
    public boolean hideContributors;
    public boolean hideOnCover;
    public boolean hideCaretIcon;
    public float prominence = 0.5f;

    public List<FeedItem> similarItems;

    public String action;
    public String actionTitle;
    public String callToActionText;
    public String nextPageKey;
    public String pageKey;

    public String sourceMagazineURL;
    public Image coverImage;
    public Image tileImage;
    public Image image;
    public Image posterImage;
    public Image albumArtImage;
    public Image inlineImage;
    public String subtitle;
    public String rssText;
    public String rssBaseURL;
    public String rssCustomClasses;

    public String h264URL;
    public String videoEmbedHTML;
    public Ad.VideoInfo videoInfo;

    public String audioURL;
    public String artist;

    public String text;
    public List<FeedItem> inlineItems;
    public String description;
    public String title;
    public String fullText;
    public String subhead;
    public String endOfArticleHTML;

    public String excerptText;
    public String plainText;
    public transient String strippedTitle;
    public String strippedExcerptText;
    public boolean wantsFullPage = false;

    public String partnerID;
    public FeedArticle article;

    public String notificationType;
    public String magazineTarget;
    public String magazineVisibility;
    public String visibilityDisplayName;
    public boolean pinnedNotification;
    public Invite invite;
    public UserServices user;
    public boolean canAutoplay = true;
    /**
     * Back-reference to the enclosing group; getAdditionalUsage climbs it when this item has no
     * usage map of its own.
     */
    public transient FeedItem parentGroup;
    public List<FeedItem> items;
    public String noItemsText;

    public String groupId;
    public String groupType;
    public FeedItemRenderHints groupRenderHints;
    public String language;
    public String publisher;

    public String imageURL;
    public String imageAttribution;
    public String license;
    public int totalCount;

    /**
     * Created lazily by ensureCommentary or setCommentary, and replaced or merged only inside
     * main-thread runnables.
     */
    public transient CommentaryResult.Item commentary;

    public Note reason;
    public List<SidebarGroup> groups;
    public String sidebarType;

    public List<FeedSectionLink> sectionLinks;

    public boolean preselected;
    /**
     * An input to equals and hashCode alongside id, separate from the hashCode() method itself.
     */
    public long hashCode;
    public boolean isRead;
    public boolean EOS;
    public String contentService; // service whose config applies to this item
    public List<FeedItem> crossPosts;
    public FeedItem refersTo;
    public boolean isLiked;
    public boolean canRead;
    public boolean canUnread = true;
    public String postedBy;
    public boolean neverLoadMore;
    public boolean success;
    public boolean meteringEnabled;
    public boolean canSaveImage = true;
    public transient Ad flintAd;
    public AdNativeImpressionValues metricValues;

    /**
     * Created lazily with double-checked locking in addObserver; volatile makes a thread that sees
     * the field non-null also see the constructed list. Entries are weak, so an observer no longer
     * referenced elsewhere can be collected, and it is pruned on the next remove or notify.
     */
    protected transient volatile List<WeakReference<CommentaryChangedObserver>> commentaryChangedObservers;

    public Map<String, Object> additionalUsage;

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    /**
     * Builds an author-only item from a contributor link, copying its identity fields and wrapping
     * its imageURL as authorImage.
     */
    public FeedItem(FeedSectionLink contributor) {
        service = contributor.service;
        authorUsername = contributor.username;
        userid = contributor.userID;
        authorDisplayName = contributor.title;
        sourceURL = contributor.sourceURL;
        authorImage = new Image(contributor.imageURL, null, null, null, null, null);
    }

    /**
     * A null or empty callToActionText falls back to actionTitle, which may itself be null.
     */
    public String getCallToActionText() {
        return JavaUtil.isEmpty(callToActionText) ? actionTitle : callToActionText;
    }

    /**
     * Priority is a video's poster, then the first album child that yields an image (children
     * recurse into their own albums), then inlineImage, albumArtImage and image in that order;
     * null when none exists.
     */
    public Image getImage() {
        if (isVideo() && posterImage != null) {
            return posterImage;
        }
        if (isAlbum() && items != null && items.size() > 0) {
            // first album entry with an image; otherwise fall back to this item's own images
            for (FeedItem item : items) {
                Image image = item.getImage();
                if (image != null) {
                    return image;
                }
            }
        }
        if (inlineImage != null) {
            return inlineImage;
        } else if (albumArtImage != null) {
            return albumArtImage;
        } else if (image != null) {
            return image;
        } else {
            return null;
        }
    }

    /**
     * The first two steps match getImage. After that it tries the medium URLs of inlineImage,
     * albumArtImage and image, then their large URLs, then their small URLs. Example: an
     * inlineImage with only a large URL and an image with a medium URL yields image's medium URL,
     * because every medium URL is tried before any large one.
     */
    public String getImageUrl() {
        if (isVideo() && posterImage != null) {
            return posterImage.getImage();
        }
        if (isAlbum() && items != null && items.size() > 0) {
            // first album entry with an image url; otherwise fall back to this item's own images
            for (FeedItem item : items) {
                String url = item.getImageUrl();
                if (url != null) {
                    return url;
                }
            }
        }
        if (inlineImage != null && inlineImage.getMediumURL() != null) {
            return inlineImage.getMediumURL();
        } else if (albumArtImage != null && albumArtImage.getMediumURL() != null) {
            return albumArtImage.getMediumURL();
        } else if (image != null && image.getMediumURL() != null) {
            return image.getMediumURL();
        } else if (inlineImage != null && inlineImage.getLargeURL() != null) {
            return inlineImage.getLargeURL();
        } else if (albumArtImage != null && albumArtImage.getLargeURL() != null) {
            return albumArtImage.getLargeURL();
        } else if (image != null && image.getLargeURL() != null) {
            return image.getLargeURL();
        } else if (inlineImage != null && inlineImage.getSmallURL() != null) {
            return inlineImage.getSmallURL();
        } else if (albumArtImage != null && albumArtImage.getSmallURL() != null) {
            return albumArtImage.getSmallURL();
        } else if (image != null && image.getSmallURL() != null) {
            return image.getSmallURL();
        }
        return null;
    }

    /**
     * True when any of the three own images allows cover use; unlike getImage, the poster and
     * album children are not consulted.
     */
    public boolean canShowOnCover() {
        return inlineImage != null && inlineImage.canShowOnCover() ||
                (albumArtImage != null && albumArtImage.canShowOnCover()) ||
                (image != null && image.canShowOnCover());
    }

    public String getLargestUrl() {
        return getBestUrl(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * An image counts when it has a usable URL or an already loaded drawable.
     */
    public boolean hasImage() {
        Image image = getImage();
        return image != null && (image.hasValidUrl() || image.getDrawable() != null);
    }

    /**
     * Counts the main image plus each inline item of type image that has an image, skipping any
     * image marked noCrop; unlike getCroppableImages, there is no cap.
     */
    public int getImageCount() {
        int count = hasImage() && !getImage().noCrop() ? 1 : 0;
        if (inlineItems != null) {
            final int inlineCount = inlineItems.size();
            for (int i = 0; i < inlineCount; i++) {
                FeedItem inlineItem = inlineItems.get(i);
                if (inlineItem != null && inlineItem.isImage() && inlineItem.hasImage() && !inlineItem.getImage().noCrop()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Collects the images getImageCount counts, in the same order, and stops scanning inline items
     * once totalCount images are gathered. Example: totalCount 2, a croppable main image and three
     * croppable inline images give the main image and the first inline one. The main image is
     * added before the cap is checked.
     */
    public List<Image> getCroppableImages(final int totalCount) {
        final List<Image> images = new ArrayList<>(totalCount);
        if (hasImage() && !getImage().noCrop()) {
            images.add(getImage());
        }

        if (inlineItems != null) {
            final int inlineCount = inlineItems.size();
            for (int i = 0; images.size() < totalCount && i < inlineCount; i++) {
                FeedItem inlineItem = inlineItems.get(i);
                if (inlineItem != null && inlineItem.isImage() && inlineItem.hasImage() && !inlineItem.getImage().noCrop()) {
                    images.add(inlineItem.getImage());
                }
            }
        }

        return images;
    }

    /**
     * Finds this item or the first inline item that is an audio item with the supplied audio URL.
     *
     * @param sourceURL audio URL to look for
     * @return the matching FeedItem if found, null if not.
     */
    public FeedItem getAudioItem(String sourceURL) {
        // A null URL can match nothing, so the search ends at once.
        if (sourceURL == null) {
            return null;
        }
        if (this.isAudio() && sourceURL.equals(this.audioURL)) {
            return this;

        } else if (inlineItems != null) {
            // Inline items are searched only when this item is not itself the match; the first
            // inline match wins.
            for (FeedItem item : inlineItems) {
                if (item.isAudio() && sourceURL.equals(item.audioURL)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * If the animate_gifs setting is on (its default is FLPreferenceFragment.lowMemoryDevice) and
     * the large URL's file extension maps to a MIME type containing gif, the large URL is returned
     * regardless of target size. Otherwise the image picks its best fit for the targets. With no
     * image the result is null.
     */
    public String getBestUrl(int targetWidth, int targetHeight) {
        Image image = getImage();
        String url = null;
        if (image != null) {
            String largeURL = image.getLargeURL();
            if (largeURL != null) {
                FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
                boolean canDisplayGif = flipboardManager.settingsPrefs.getBoolean("animate_gifs", FLPreferenceFragment.lowMemoryDevice);
                String contentType = canDisplayGif ? HttpUtil.getMimeType(null, HttpUtil.getFileExtension(largeURL)) : null;
                if (contentType != null && contentType.contains("gif")) {
                    url = largeURL;
                }
            }
            if (url == null) {
                url = image.getBestFitUrl(targetWidth, targetHeight);
            }
        }
        return url;
    }

    public boolean isLiked() {
        return isLiked;
    }

    /**
     * Both the service config and the item must allow liking; canUnlike builds on this, so
     * unliking also needs like support.
     */
    public boolean canLike(ConfigService configService) {
        return configService.supportsLike && canLike;
    }

    /**
     * The dedicated social id wins over id whenever it is set.
     */
    public String getSocialId() {
        return flipboardSocialId != null ? flipboardSocialId : id;
    }

    public boolean canUnlike(ConfigService configService) {
        return canLike(configService) && configService.supportsUnlike && canUnlike;
    }

    public boolean canShare(ConfigService configService) {
        // Besides both share flags, the config must supply at least one of the two share button
        // title keys.
        return canShare && configService.canShare && (configService.primaryShareButtonTitleKey != null || configService.secondaryShareButtonTitleKey != null);
    }

    /**
     * Walks up parentGroup links until a map is found; null when no ancestor has one.
     */
    public Map<String, Object> getAdditionalUsage() {
        if (additionalUsage != null) {
            return additionalUsage;
        } else if (parentGroup != null) {
            return parentGroup.getAdditionalUsage();
        }
        return null;
    }

    /**
     * Builds one map per non-null referrer, with keys from SourceData names. The referrer's userid
     * and service go in as id and service_id, and this item's own userid and service as
     * original_id and original_service_id. Null values are left out. Returns null rather than an
     * empty list when there are no referrers, but a list holding only nulls yields an empty list.
     */
    public List<Map<String, Object>> getSource() {
        List<Map<String, Object>> sources = null;
        if (referredByItems != null && referredByItems.size() > 0) {
            sources = new ArrayList<>();
            for (FeedItem source : referredByItems) {
                if (source != null) {
                    Map<String, Object> sourceMap = new ArrayMap<>();
                    sources.add(sourceMap);
                    if (source.userid != null) {
                        sourceMap.put(UsageEvent.SourceData.id.name(), source.userid);
                    }
                    if (source.service != null) {
                        sourceMap.put(UsageEvent.SourceData.service_id.name(), source.service);
                    }
                    if (userid != null) {
                        sourceMap.put(UsageEvent.SourceData.original_id.name(), userid);
                    }
                    if (service != null) {
                        sourceMap.put(UsageEvent.SourceData.original_service_id.name(), service);
                    }
                }
            }
        }
        return sources;
    }

    /**
     * Empty strings count as absent for the first two choices, but authorUsername is returned even
     * if it is empty or null.
     */
    public String getAuthorDisplayName() {
        if (hostDisplayName != null && hostDisplayName.length() > 0) {
            return hostDisplayName;
        }

        if (authorDisplayName != null && authorDisplayName.length() > 0) {
            return authorDisplayName;
        } else {
            return authorUsername;
        }
    }

    /**
     * Returns first FeedSectionLink with matching type.
     *
     * @param type section link type
     * @return section link or null
     */
    public FeedSectionLink getSectionLink(String type) {
        // The first match in list order wins; the wrappers below pass fixed type strings.
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link.isType(type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public FeedSectionLink getAuthorSectionLink() {
        return getSectionLink("author");
    }

    public FeedSectionLink getDetailSectionLink() {
        return getSectionLink("link");
    }

    public FeedSectionLink getMagazineSectionLink() {
        return getSectionLink("magazine");
    }

    public FeedSectionLink getMoreStoriesSectionLink() {
        return getSectionLink("moreStories");
    }

    public FeedSectionLink getTopicSectionLink() {
        return getSectionLink("topic");
    }

    /**
     * Unlike getSectionLink, this returns every topic link, and an empty list rather than null
     * when there are none.
     */
    public List<FeedSectionLink> getRelatedTopics() {
        List<FeedSectionLink> topics = new ArrayList<>();
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link.isType("topic")) {
                    topics.add(link);
                }
            }
        }

        return topics;
    }

    /**
     * The first referrer stands in as the primary item unless it is null or a comment. Only index
     * 0 is examined, so later referrers never become primary.
     */
    public FeedItem getPrimaryItem() {
        if (hasReferredByItems() && referredByItems.get(0) != null && !referredByItems.get(0).isComment()) {
            return referredByItems.get(0);
        } else {
            return this;
        }
    }

    /**
     * Returns the primary referrer only when it differs from this item and has non-empty text;
     * otherwise null.
     */
    public FeedItem getCaptionItem() {
        FeedItem item = getPrimaryItem();
        if (item == this || TextUtils.isEmpty(item.text)) {
            item = null;
        }
        return item;
    }

    public boolean hasReferredByItems() {
        return referredByItems != null && referredByItems.size() > 0;
    }

    /**
     * Recursive, so a chain a to b to c returns c; an item with neither link returns itself.
     */
    public FeedItem getOriginal() {
        if (original != null) {
            return original.getOriginal();
        } else if (originalFlip != null) {
            return originalFlip.getOriginal();
        }
        return this;
    }

    /**
     * Computed once from excerptText by stripping HTML and then sanitizing as a snippet. It is
     * cached in a field that, unlike strippedTitle, is not transient. Once the cache is filled,
     * later changes to excerptText are not reflected.
     */
    public String getStrippedExcerptText() {
        if (strippedExcerptText == null && excerptText != null) {
            strippedExcerptText = HttpUtil.stripHtml(excerptText);
            strippedExcerptText = FLTextUtil.sanitizeSnippet(strippedExcerptText);
        }
        return strippedExcerptText;
    }

    /**
     * Cached on first use like the excerpt; with null text the result stays null and is recomputed
     * on each call.
     */
    public String getPlainText() {
        if (plainText == null && text != null) {
            plainText = String.valueOf(HttpUtil.stripHtml(text));
        }
        return plainText;
    }

    /**
     * Because strippedTitle is transient, it is recomputed once after each parse and then reused.
     */
    public String getStrippedTitle() {
        if (strippedTitle != null) {
            return strippedTitle;
        } else if (title != null) {
            strippedTitle = HttpUtil.stripHtml(title);
            return strippedTitle;
        }

        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getService() {
        return service;
    }

    /**
     * Order is own coverImage, section tileImage, own tileImage, section image, then the getImage
     * fallbacks.
     */
    public Image getCoverImage() {
        if (coverImage != null) {
            return coverImage;
        } else if (section != null && section.tileImage != null) {
            return section.tileImage;
        } else if (tileImage != null) {
            return tileImage;
        } else if (section != null && section.image != null) {
            return section.image;
        } else {
            return getImage();
        }
    }

    /**
     * Both original dimensions read the getImage choice and are 0 when there is no image.
     */
    public int getOriginalWidth() {
        Image image = getImage();
        return image != null ? image.getOriginal_width() : 0;
    }

    public int getOriginalHeight() {
        Image image = getImage();
        return image != null ? image.getOriginal_height() : 0;
    }

    /**
     * A null type matches nothing, not even a null argument.
     */
    public boolean isType(String type) {
        return this.type != null && this.type.equals(type);
    }

    public boolean isSidebar() {
        return isType("sidebar");
    }

    public boolean isSection() { return this.isType("section"); }

    public boolean isSectionCover() { return this.isType("sectionCover"); }

    public boolean isGroup() { return this.isType("group"); }

    public boolean isAlbum() { return this.isType(("album")); }

    public boolean isPagebox() { return this.isType("pagebox"); }

    public boolean isImage() {
        return this.isType("image");
    }

    public boolean isPost() { return this.isType("post"); }

    public boolean isVideo() {
        return this.isType("video");
    }

    public boolean isAudio() { return this.isType("audio"); }

    public boolean isStatus() {
        return this.isType("status");
    }

    public boolean isActivityItem() {
        return this.isType("activity");
    }

    public boolean isNativeAd() {
        return this.isType(TYPE_NATIVE_AD);
    }

    public boolean isProfileMagazineCarousel() {
        return isType(TYPE_PROFILE_MAGAZINE_CAROUSEL);
    }

    /**
     * Case-insensitive match against either of the two listed service names.
     */
    public boolean isFlipboardItem() {
        return service != null && (service.equalsIgnoreCase("flipboard") ||
                service.equalsIgnoreCase("googlereader"));
    }

    /**
     * True exactly when getPrimaryItem chose a referrer.
     */
    public boolean hasServiceItem() {
        return getPrimaryItem() != this;
    }

    /**
     * A dateCreated of 0 is treated as having no date to show.
     */
    public boolean hideTimelineDate() {
        return hideTimelineDate || dateCreated == 0;
    }

    public boolean isRateMe() {
        return isType(TYPE_RATE_ME);
    }

    public boolean isLikeSubtype() {
        return "like".equals(subtype);
    }

    public boolean isComment() {
        return TYPE_COMMENT.equals(type);
    }

    public boolean isPromotedVideo() {
        return isType(TYPE_PROMOTED_VIDEO);
    }

    /**
     * Any non-empty similarItems list marks the item as a round-up page.
     */
    public boolean isRoundUpPage() {
        return similarItems != null && similarItems.size() > 0;
    }

    /**
     * Needs both the permission flag and a non-empty sourceURL.
     */
    public boolean canShareUrl() {
        return canShareLink && !TextUtils.isEmpty(sourceURL);
    }

    /**
     * Uses replace mode, so the incoming commentary takes over rather than being appended.
     */
    public void setCommentary(CommentaryResult.Item comm) {
        setCommentary(comm, true);
    }

    /**
     * Mutating paths call this first so they never dereference a null commentary.
     */
    protected void ensureCommentary() {
        if (commentary == null) {
            commentary = CommentaryResult.Item.make();
        }
    }

    /**
     * The unsynchronized check avoids locking once the list exists. The second check inside the
     * lock stops two threads from each creating a list and losing registrations. Adding the same
     * observer twice stores it twice.
     */
    public void addObserver(CommentaryChangedObserver observer) {
        if (commentaryChangedObservers == null) {
            synchronized (this) {
                if (commentaryChangedObservers == null) {
                    int initialSize = 5;
                    commentaryChangedObservers = Collections.synchronizedList(new ArrayList<WeakReference<CommentaryChangedObserver>>(initialSize));
                }
            }
        }
        commentaryChangedObservers.add(new WeakReference<>(observer));
    }

    /**
     * In one pass, removes every entry for this observer and any entry whose referent has been
     * collected.
     */
    public void removeObserver(CommentaryChangedObserver observer) {
        if (commentaryChangedObservers != null) {
            Iterator<WeakReference<CommentaryChangedObserver>> iterator = commentaryChangedObservers.iterator();
            while (iterator.hasNext()) {
                CommentaryChangedObserver currentObserver = iterator.next().get();
                if (currentObserver == null || currentObserver == observer) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Iterates a snapshot so observers can add or remove observers during the callback without
     * breaking the loop. Cleared references found along the way are removed from the live list.
     * The delta is the number of appended commentary entries, and 0 for state-only changes.
     */
    protected void notifyCommentaryChanged(int deltaCommentaryItems) {
        if (commentaryChangedObservers != null) {
            List<WeakReference<CommentaryChangedObserver>> observersCopy = new ArrayList<>(commentaryChangedObservers);
            for (WeakReference<CommentaryChangedObserver> wo : observersCopy) {
                CommentaryChangedObserver observer = wo.get();
                if (observer != null) {
                    observer.onCommentaryChanged(this, deltaCommentaryItems);
                } else {
                    commentaryChangedObservers.remove(wo);
                }
            }
        }
    }

    /**
     * The account is looked up for socialServiceName; with no such account nothing changes and no
     * observer is called. isLiked is reread from commentary rather than copied from liked, and
     * observers hear only when that stored value actually flips.
     */
    public void setLiked(final boolean liked) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean oldState = isLiked();
                ensureCommentary();
                Account account = FlipboardManager.sharedInstance.currentUser.getAccount(socialServiceName());
                if (account != null) {
                    commentary.setLiked(liked, account);
                    isLiked = commentary.isLiked(account);
                    if (oldState != isLiked) {
                        notifyCommentaryChanged(0);
                    }
                }
            }
        };
        FlipboardManager.sharedInstance.runOnMainThread(runnable);
    }

    /**
     * Merges a commentary object representing the current activity into this item's commentary,
     * creating the commentary first if needed.
     *
     * @param comm            commentary indicating the item's activity
     * @param activityExpires time at which the activity should be fetched again
     */
    public void setActivity(final CommentaryResult.Item comm, final long activityExpires) {
        // A null comm is ignored. The runnable records activityExpires, merges comm into
        // commentary, recomputes isLiked and notifies only when hasChanged reported a difference.
        if (comm != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ensureCommentary();
                    FeedItem.this.activityExpires = activityExpires;
                    // This must run before withActivity replaces commentary, otherwise the
                    // comparison would be against the already merged result.
                    boolean changed = commentary.hasChanged(comm);
                    commentary = commentary.withActivity(comm);
                    Account account = FlipboardManager.sharedInstance.currentUser.getAccount(socialServiceName());
                    isLiked = commentary.isLiked(account);
                    if (changed) {
                        notifyCommentaryChanged(0);
                    }
                }
            };
            FlipboardManager.sharedInstance.runOnMainThread(runnable);
        }
    }

    /**
     * Runs on the main thread. With replace, the incoming commentary becomes this item's
     * commentary and the change is reported as 0. Otherwise its entries are appended and the count
     * of appended entries is reported. When this item has no commentary yet, the incoming commentary
     * is stored, with an empty entry list if it has none. When either side has no commentary list, nothing is merged or stored, but
     * isLiked is still recomputed from comm and observers are still notified.
     */
    public void setCommentary(final CommentaryResult.Item comm, final boolean replace) {
        if (comm != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    int deltaCommentaryItems = 0;
                    if (commentary == null) {
                        commentary = CommentaryResult.Item.make().withActivity(comm);
                    } else if (commentary.commentary == null || comm.commentary == null) {
                        // noop
                    } else if (replace) {
                        // keep the existing facepile entries when the new commentary has none
                        boolean currentFacepile = false;
                        // Scans the incoming entries first. Only when none is a facepile are the
                        // old facepile entries appended to comm's own list, so the caller's object
                        // is modified.
                        for (Commentary commentary : comm.commentary) {
                            if (commentary.isFacepile()) {
                                currentFacepile = true;
                                break;
                            }
                        }
                        if (!currentFacepile) {
                            for (Commentary commentary : commentary.commentary) {
                                if (commentary.isFacepile()) {
                                    comm.commentary.add(commentary);
                                }
                            }
                        }
                        // comm itself becomes the stored commentary, so later appends also change
                        // the object the caller passed in.
                        commentary = comm;
                    } else {
                        // Example: appending three entries whose first has type comment adds all
                        // three, reports a delta of 3 and takes comm's commentsPageKey. The page
                        // key is chosen from the first new entry's type alone. An empty list
                        // switches on the empty string, falls to default and reports 0.
                        commentary.commentary.addAll(comm.commentary);
                        deltaCommentaryItems = comm.commentary.size();
                        switch (comm.commentary.isEmpty() ? "" : comm.commentary.get(0).type) {
                            case "share": {
                                commentary.sharesPageKey = comm.sharesPageKey;
                                break;
                            }
                            case "comment": {
                                commentary.commentsPageKey = comm.commentsPageKey;
                                break;
                            }
                            case "like": {
                                commentary.likesPageKey = comm.likesPageKey;
                                break;
                            }
                            default: {
                                // not a recognized subtype for pageKey
                            }
                        }
                    }
                    Account account = FlipboardManager.sharedInstance.currentUser.getAccount(socialServiceName());
                    // isLiked is read from comm even in the append and no-op branches, where comm
                    // is not what gets stored.
                    isLiked = comm.isLiked(account);
                    notifyCommentaryChanged(deltaCommentaryItems);
                }
            };
            FlipboardManager.sharedInstance.runOnMainThread(runnable);
        }
    }

    /**
     * Requires the type to appear in SectionFragment.sectionItemTypes and the item to allow
     * fetching commentary.
     */
    public boolean canFetchActivity() {
        return SectionFragment.sectionItemTypes.contains(this.type) && this.canFetchCommentary;
    }

    /**
     * Due when the expiry is at or before now, so equal values count as due.
     */
    public boolean shouldFetchActivity(long now) {
        if (this.activityExpires <= now) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the account by the item's service field; without an account, the share mark and the
     * notification are both skipped.
     */
    public void setShared() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ensureCommentary();
                Account account = FlipboardManager.sharedInstance.currentUser.getAccount(service);
                if (account != null) {
                    commentary.setShared(true, account);
                    notifyCommentaryChanged(0);
                }
            }
        };
        FlipboardManager.sharedInstance.runOnMainThread(runnable);
    }

    /**
     * Checks this item's commentary first, then cross-posts from last to first, recursing into
     * each one's own cross-posts; the first hit ends the search.
     */
    public boolean hasAnyActivity() {
        if (commentary != null && commentary.anyActivity()) {
            return true;
        } else if (crossPosts != null) {
            for (int i = crossPosts.size() - 1; i >= 0; i--) {
                if (crossPosts.get(i).hasAnyActivity()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The null check matters because String.valueOf would turn a null id into the text null.
     */
    public String getIdString() {
        return this.id == null ? null : String.valueOf(this.id);
    }

    /**
     * The screen size is multiplied by width and height and divided by density, so both act as
     * factors of the screen. The image's original size must reach these values, the image must
     * allow full bleed, and its aspect ratio must lie within 0.5 of the target ratio. Example: a
     * 1080 by 1920 screen at density 2 with factors 1 and 0.5 needs at least 540 by 480 and a
     * ratio strictly between 0.625 and 1.625. An nsfw value above 0 rules it out.
     */
    public boolean canShowFullBleedImage(float width, float height) {
        Image image = getImage();
        if (image == null || nsfw > 0) {
            return false;
        }

        float density = FlipboardApplication.instance.getResources().getDisplayMetrics().density;
        float displayWidth = AndroidUtil.getScreenWidth() * width / density;
        float displayHeight = AndroidUtil.getScreenHeight() * height / density;

        if (image.getOriginal_width() < displayWidth || image.getOriginal_height() < displayHeight) {
            return false;
        } else if (!image.canShowFullBleed()) {
            return false;
        } else if (Math.abs(image.aspectRatio() - (displayWidth / displayHeight)) < 0.5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The article's partner id takes precedence over the item's own.
     */
    public String getPartnerID() {
        if (article != null && article.partnerID != null) {
            return article.partnerID;
        } else {
            return partnerID;
        }
    }

    /**
     * Starts from sectionID, and the first reason link's remoteid overrides it. If the result is
     * the cover-stories author id, an author link's remoteid is swapped in. That link comes from
     * the primary item when the primary item has links or this item has none, and from this item
     * otherwise. A null or empty remoteid on the chosen link leaves the cover-stories id in place.
     */
    public String getSectionIdToReportWhenFlagged() {
        FeedItem item = this;

        String socialId = sectionID;

        // use the section the reason points to, if present
        if (reason != null && reason.sectionLinks != null && reason.sectionLinks.size() > 0) {
            // The link's remoteid is taken as is, so it may be null.
            socialId = reason.sectionLinks.get(0).remoteid;
        }

        final String coverstoryAuthorId = "auth/flipboard/coverstories";
        if (coverstoryAuthorId.equals(socialId)) {
            FeedItem carouselItem = getPrimaryItem();
            FeedSectionLink sectionLink;
            if (carouselItem.sectionLinks != null && carouselItem.sectionLinks.size() != 0 || sectionLinks == null || sectionLinks.size() <= 0) {
                sectionLink = carouselItem.getAuthorSectionLink();
            } else {
                sectionLink = item.getAuthorSectionLink();
            }
            if (sectionLink != null && sectionLink.remoteid != null && sectionLink.remoteid.length() > 0) {
                socialId = sectionLink.remoteid;
            }
        }

        return socialId;
    }

    /**
     * True when the primary item's service is exactly flipboard (case-sensitive) and its original
     * chain leads to another item. hasRetweetAttribution needs the opposite service test, so at
     * most one of the two is true for any item.
     */
    public boolean hasDoubleChinAttribution() {
        FeedItem primaryItem = getPrimaryItem();
        FeedItem originalItem = primaryItem.getOriginal();
        boolean flipboardItemAndOriginalItemsDiffer = primaryItem.service != null && primaryItem.service.equals("flipboard") && originalItem != primaryItem;
        return flipboardItemAndOriginalItemsDiffer;
    }

    /**
     * Uses the same chain test as hasDoubleChinAttribution but only for primary items whose
     * service is not flipboard, including a null service.
     */
    public boolean hasRetweetAttribution() {
        FeedItem primaryItem = getPrimaryItem();
        FeedItem originalItem = primaryItem.getOriginal();
        boolean flipboardItemAndOriginalItemsDiffer = primaryItem.service != null && primaryItem.service.equals("flipboard");
        return !flipboardItemAndOriginalItemsDiffer && originalItem != primaryItem;
    }

    /**
     * Section items whose section has a social id use it; every other item falls through to the
     * same rule as getItemActivityId.
     */
    public String getActivityId() {
        String socialId;
        if (isSection() && section != null && section.socialId != null) {
            socialId = section.socialId;
        } else {
            String service = socialServiceName();
            if (service != null && service.equals("flipboard") && flipboardSocialId != null) {
                socialId = flipboardSocialId;
            } else {
                socialId = id;
            }
        }
        return socialId;
    }

    /**
     * socialServiceName reports flipboard whenever flipboardSocialId is set, so this returns
     * flipboardSocialId when present and id otherwise, the same result as getSocialId.
     */
    public String getItemActivityId() {
        String socialId;
        String service = socialServiceName();
        if (service != null && service.equals("flipboard") && flipboardSocialId != null) {
            socialId = flipboardSocialId;
        } else {
            socialId = id;
        }
        return socialId;
    }

    /**
     * nextPageKey when present, otherwise the item's id.
     */
    public String getPageKey() {
        return nextPageKey != null ? nextPageKey : id;
    }

    public boolean hasSocialContext() {
        return isStatus() || (referredByItems != null && referredByItems.size() > 0);
    }

    /**
     * The service string and the section id must both match: the section id either equals the
     * service name or starts with the auth/ prefixed form of it.
     */
    public boolean isGoogleReaderItem() {
        return service != null && service.equals("googlereader") &&
                (sectionID != null && sectionID.equals("googlereader") ||
                        (sectionID != null && sectionID.startsWith("auth/googlereader"))
                );
    }

    /**
     * getSocialId returns flipboardSocialId whenever it is set, so the test inside is true exactly
     * when flipboardSocialId is non-null; such items report flipboard, and all others report
     * service.
     */
    public String socialServiceName() {
        // items whose social id is the Flipboard social id are treated as Flipboard items
        if (!(getSocialId() != null && flipboardSocialId != null && getSocialId().equals(flipboardSocialId))) {
            return service;
        }
        return "flipboard";
    }

    /**
     * Null when no content service is named; otherwise the result is whatever the manager's lookup
     * returns for that name.
     */
    public ConfigService getContentConfigService() {
        if (contentService != null) {
            return FlipboardManager.sharedInstance.getConfigService(contentService);
        }
        return null;
    }

    public boolean canSaveImage() {
        boolean whiteList = false;

        Image image = getImage();
        boolean partnerWhiteList = canSaveImage && image != null && image.hasValidUrl() && image.getCanSaveImage();
        if (sourceURL != null) {
            HttpUrl saveImageDomain = HttpUrl.parse(sourceURL);
            String topLevelDomain = null;
            if (saveImageDomain != null) {
                topLevelDomain = saveImageDomain.host();
            }
            if (topLevelDomain != null && FlipboardManager.sharedInstance.getConfigSettings().PhotoSaveDomainBlacklist != null) {
                topLevelDomain = topLevelDomain.toLowerCase();
                for (String domainToBlackList : FlipboardManager.sharedInstance.getConfigSettings().PhotoSaveDomainBlacklist) {
                    if (topLevelDomain.equals(domainToBlackList.replaceFirst("www.", ""))) {
                        partnerWhiteList = false;
                        break;
                    }
                }
            }
            whiteList = partnerWhiteList;
        }
        return whiteList;
    }

    /**
     * Equal only when both ids are set and equal and the hashCode fields match; any null id gives
     * false.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof FeedItem) {
            FeedItem otherItem = (FeedItem) object;

            if (id != null && otherItem.id != null) {
                return otherItem.id.equals(id) && hashCode == otherItem.hashCode;
            }
        }
        return false;
    }

    /** Equal items share their id and hashCode field, so both make the hash. */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() * 31 + Long.hashCode(hashCode) : super.hashCode();
    }

    /**
     * Checked in order, so an item with a sourceMagazineURL reports magazine even when it is an
     * image or video, and a video that also has RSS fields reports rss.
     */
    public String getDisplayStyle() {
        if (isFlipmagItem()) {
            return "magazine";
        } else if (isImage()) {
            return "image";
        } else if (isRssItem()) {
            return "rss";
        } else if (isVideo()) {
            return "video_" + VideoUtil.getVideoTypeName(VideoUtil.getVideoType(this));
        } else {
            return "embedded_webview";
        }
    }

    public boolean isFlipmagItem() {
        return this.sourceMagazineURL != null;
    }

    /**
     * Both the RSS body and the base URL must be present.
     */
    public boolean isRssItem() {
        return this.rssText != null && this.rssBaseURL != null;
    }

    /**
     * hasReason
     * Helper to determine if this FeedItem has a reason with at least one section link.
     *
     * @return true if this item has a reason classification
     */
    public boolean hasReason() {
        return (this.reason != null && this.reason.sectionLinks != null && !this.reason.sectionLinks.isEmpty());
    }

    /**
     * The user's uid is compared with the primary referrer's userid, not this item's. An item with
     * no referrer as primary never matches, and neither does a null uid.
     */
    public boolean isAuthor(User user) {
        if (getPrimaryItem() != this) {
            String userId = getPrimaryItem().userid;
            // 0 is not a valid user id
            if (user.uid != null && !"0".equals(user.uid) && user.uid.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the primary item's sourceURL. When neither is set, a usage event with action
     * unwanted is submitted before returning null, so every such call reports again.
     */
    public String getSourceURL() {
        if (sourceURL != null) {
            return sourceURL;
        } else if (getPrimaryItem().sourceURL != null) {
            return getPrimaryItem().sourceURL;
        }
        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "no_source_url_for_item");
        return null;
    }

    /**
     * Item-level metric values win over those of the attached ad; null when neither is present.
     */
    public AdNativeImpressionValues getAdMetricValues() {
        if (this.metricValues != null) {
            return metricValues;
        }
        return flintAd != null ? flintAd.metric_values : null;
    }

    /**
     * Returns the first inline item of type video that has an H.264 URL, or whose sourceDomain is
     * exactly youtube.com and which has a sourceURL; subdomains do not match.
     */
    public FeedItem getInlineH264OrYoutubeVideoItem() {
        if (inlineItems != null && inlineItems.size() > 0) {
            for (int i = 0; i < inlineItems.size(); i++) {
                FeedItem item = inlineItems.get(i);
                if (item.type.equals("video") && (item.h264URL != null || ("youtube.com".equals(item.sourceDomain) && item.sourceURL != null))) {
                    return item;
                }
            }
        }
        return null;
    }

    public String getArticleUrl() {
        return article != null ? article.url : null;
    }

    /**
     * Type of the reason field; hasReason and getSectionIdToReportWhenFlagged read its section
     * links.
     */
    public static class Note extends JsonSerializable {
        public List<FeedSectionLink> sectionLinks;
        public String text;
    }

    /**
     * Held weakly by addObserver; the count argument is the number of appended commentary entries,
     * and 0 for replacements and for like, share or activity changes.
     */
    public static interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item, int deltaCommentaryItems);
    }
}
