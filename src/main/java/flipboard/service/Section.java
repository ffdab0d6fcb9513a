/*
 * Models one feed section. Its persisted part is a TocSection descriptor and a Meta object, both
 * read from database row blobs. Its in-memory part is the item list, extra items, the toc, cover
 * and carousel items, and the sidebar groups. Items come from the disk cache (loadItems,
 * ensureItemsLoaded) or from a network update started by requestUpdate or requestUpdateWithKey.
 * During an update the inner UpdateObserver gets onMetaItem, then onFeedItem for each item, then
 * onEndOfSection or onFailure, and setItems installs the collected list at the end. Changes are
 * reported through notifyObservers Messages and two RxBus instances, and markModified feeds a
 * debounced save().
 */
package flipboard.service;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import flipboard.app.FlipboardApplication;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.io.NetworkManager;
import flipboard.io.SectionDataCache;
import flipboard.json.JsonSerializable;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.Commentary;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemSection;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.Image;
import flipboard.model.SearchResultItem;
import flipboard.model.SectionListItem;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.model.TopicInfo;
import flipboard.model.UserService;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observable;
import flipboard.toolbox.rx.RxBus;
import flipboard.util.Callback;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/** A feed section: its descriptor, metadata, loaded items and sidebar. */
public class Section extends Observable<Section, Section.Message, Object> implements DatabaseRow {
    /**
     * Bus for section-level events. The constructor subscribes to its META_MODIFIED events to
     * debounce saves, and ContributorsObserver posts CONTRIBUTORS_UPDATED on it.
     */
    public final RxBus<SectionEvent, SectionMessage> sectionEvents = new RxBus<>();
    /**
     * Bus for per-fetch item events. UpdateObserver posts FETCH_STARTED, then one NEW_ITEM per
     * received non-sidebar item, then FETCH_ENDED, and each event carries whether the fetch
     * appends to existing items.
     */
    public final RxBus<SectionItemEvent, SectionItemMessage> itemEvents = new RxBus<>();

    /**
     * Section metadata stored as JSON in the metaData column. The database constructor parses it
     * back and keeps the empty Meta when parsing yields null.
     */
    public static class Meta extends JsonSerializable {
        /**
         * Partner, checkout and campaign values are replaced together by onMetaItem, which calls
         * markModified only when at least one of the three differs from the incoming value.
         */
        public String partnerId;
        public String ecommerceCheckoutURL;
        public String campaignTarget;
        /** If true, END_UPDATE is not sent until the sidebar is downloaded. */
        public boolean shouldWaitForSidebar;

        /** Visibility of the magazine. */
        public MagazineVisibility magazineVisibility = MagazineVisibility.publicMagazine;
        public boolean magazineContributorsCanInviteOthers;

        public Image mastheadLogoLight;
        public Image mastheadLogoDark;

        /**
         * Text to show to the user when displaying a message indicating that the section has no items.
         */
        public String noItemsText;

        /**
         * Replaced from each sidebar item in handleSidebarItem, so it becomes null if that item
         * carries no link.
         */
        public FeedSectionLink profileSectionLink;

        /** Whether the section's metadata has been modified. */
        transient boolean modified;
    }

    /**
     * Messages sent through notifyObservers. The constructor flag marks the ones that end an
     * update (RELOGIN, END_UPDATE, EXCEPTION), and isEndMessage reports it.
     */
    public enum Message {
        /** Indicates that the in-progress flag has changed. Object value is the new flag. */
        IN_PROGRESS(false),

        /** Indicates that tocItem has changed */
        NEW_TOC_ITEM(false),

        /**
         * Indicates that the user must re-login to get new content. This is an end message.
         * Object value is service name.
         */
        RELOGIN(true),

        /**
         * Indicates that the update has ended. This is an end message.
         * Object value is a map of end parameters.
         */
        END_UPDATE(true),

        /**
         * Indicates an exception occurred during update. This is an end message.
         * Object value is exception.
         */
        EXCEPTION(true),

        /**
         * Indicates cover item becomes available
         */
        NEW_COVER_ITEM(false),

        /**
         * Indicate there is new data for sidebar to display
         */
        NEW_SIDEBAR_DATA(false),

        /**
         * Indicates that user accepted invite to a magazine.
         */
        ACCEPT_INVITE(false),

        /**
         * Indicates that contributors changed after contributor request completed remotely
         */
        CONTRIBUTORS_CHANGED(false),
        ;

        /** true if this type indicates an end message for the update. */
        boolean endMessage;

        Message(boolean endMessage) {
            this.endMessage = endMessage;
        }

        public final boolean isEndMessage() {
            return endMessage;
        }
    }

    /**
     * Shared by every section for debug traces of saves, toc item picks and update progress.
     */
    static final Log log = Log.forName("section");

    /** Type of observable event that is sent to subscribers. */
    public enum SectionItemMessage {
        /**
         * FETCH_STARTED comes from onMetaItem, and NEW_ITEM from onFeedItem for each non-sidebar
         * item. FETCH_ENDED comes from onEndOfSection only when the end item carries no relogin or
         * refresh action.
         */
        FETCH_STARTED,
        NEW_ITEM,
        FETCH_ENDED
    }

    /**
     * Event posted on itemEvents. The item is null for FETCH_STARTED and FETCH_ENDED, and more is
     * true when the fetch appends to the current items instead of replacing them.
     */
    public static class SectionItemEvent implements RxBus.Event<SectionItemMessage> {
        public final SectionItemMessage type;
        public final FeedItem item;
        public boolean more;

        public SectionItemEvent(SectionItemMessage type, FeedItem item, boolean more) {
            this.type = type;
            this.item = item;
            this.more = more;
        }

        @Override
        public final SectionItemMessage getType() {
            return type;
        }
    }

    public static String highDensityMode = "highDensity";
    public static String lowDensityMode = "lowDensity";
    public static String smartDensityMode = "smartDensity";

    /**
     * Visibility of a magazine. The SerializedName annotations let Gson map the JSON values public
     * and private to these constants, and toString returns the same word.
     */
    public static enum MagazineVisibility {
        @SerializedName("public")
        publicMagazine("public"),
        @SerializedName("private")
        privateMagazine("private");

        private MagazineVisibility(String value) {
            this.value = value;
        }

        @Override
        public final String toString() {
            return value;
        }
        String value;
    }

    /** Type of observable event that is sent to subscribers. */
    public enum SectionMessage {
        /**
         * ContributorsObserver posts CONTRIBUTORS_UPDATED and markModified posts META_MODIFIED.
         * META_MODIFIED is the only type the constructor's save subscription listens for.
         */
        CONTRIBUTORS_UPDATED,
        META_MODIFIED
    }

    /**
     * Event on sectionEvents that carries the section it concerns, so a subscriber such as the
     * debounced saver can act on event.section without holding its own reference.
     */
    public static class SectionEvent implements RxBus.Event<SectionMessage> {
        public final SectionMessage type;
        public final Section section;

        public SectionEvent(SectionMessage type, Section section) {
            this.type = type;
            this.section = section;
        }

        @Override
        public final SectionMessage getType() {
            return type;
        }
    }

    /**
     * Metadata about the section. This data is persisted to the database.
     */
    public Meta meta;

    /**
     * Written through setInProgress, which broadcasts IN_PROGRESS only on a real change. While it
     * is true, clearCache keeps the items and reset does nothing.
     */
    public AtomicBoolean inProgress;

    /** Section descriptor; stored in the database along with the metadata. */
    public TocSection sectionData;

    /** List of all items we have fetched for this section. */
    public List<FeedItem> items;

    /** Extra items cached from server but not currently in the items list */
    private Set<FeedItem> extraItems;

    /** The item used to represent the section */
    public FeedItem tocItem;

    /**
     * Set by updateCoverAndCarousel to the first list item that is a section cover and passes
     * ItemUtil.isValidItem. Cleared by reset.
     */
    public FeedItem sectionCoverItem;

    /** The magazine profile carousel item we used to display in the feed */
    public FeedItem carouselItem;

    /** Ordering position of the section. */
    int sortPosition;

    /** Database ID, or 0 if not in database */
    public int databaseId;

    /** Time of the last update */
    private long lastSaveTime;

    /** True if there are changes not yet saved to disk; either the metadata or items have changed */
    private boolean needsSave;

    /** True if this section is active */
    public boolean active;

    /** Set when the section has been deactivated and should be fetched again. */
    public boolean finished;

    public boolean enabled = true;

    public long lastLoadTime;

    public long lastFetchTime;

    public long lastViewTime;

    /** Set if we tried to load the section but the server wants relogin first. */
    boolean reloginRequired;

    /** Set if we tried to load the section but the server wants refresh first. */
    public boolean refreshRequested;
    /** Set when the section should not load more items. */
    boolean singleItem;
    /** Set if this section was built from standalone items. */
    public boolean standalone;

    /** Set if there is no more data to load for this section. */
    public boolean exhausted;

    /**
     * Compared by matchesPageKey. hasPrivateProfileSidebar treats the value privateProfile as
     * marking a private profile.
     */
    public String lastPageKey;

    /** True while the section is refreshing; its items are then not cleared. */
    boolean refreshing;

    public int lastPosition;

    public String lastTitle;

    public String lastDescription;

    /**
     * When non-null, requestUpdateWithKey refuses to fetch, and clearCache may release items even
     * for the cover stories section.
     */
    public String parentRemoteid;

    /**
     * When set, getEffectiveRemoteid returns this value instead of the descriptor's remoteid.
     */
    public String remoteidOverride;

    public boolean isGoogleReader;

    /**
     * Copied from the descriptor only at construction, so a descriptor replaced later by the
     * database constructor does not update it.
     */
    public String boardId;

    /** Sub sections of this section */
    public List<TopicInfo> subsections = new ArrayList<>();

    /** True if all items of the section have the same author */
    public boolean singleAuthor;

    /** Sidebar items received for this section */
    public List<SidebarGroup> sidebarGroups = new ArrayList<>(4);

    /** Sidebar data download is complete */
    public boolean sidebarComplete;

    /** Updating finished but waiting for sidebar download to complete. */
    public boolean pendingEndUpdate;

    /** Sidebar groups we have not yet added to the section */
    private List<FeedItem> pendingGroups;

    public final AtomicBoolean updateCompleted = new AtomicBoolean();

    /** List of contributors of this section */
    public List<Commentary> contributors;

    /**
     * Filled by getUser on first use from the manager's current user and then kept, so a later
     * change of current user is not seen by this section.
     */
    private User user;

    public Section(TocSection section) {
        // A null descriptor is replaced by an empty TocSection. Every other constructor chains
        // here with null and then fills in fields.
        if (section == null) {
            section = new TocSection();
        }
        sectionData = section;
        inProgress = new AtomicBoolean();
        meta = new Meta();
        // A missing service is taken from the remoteid.
        if (sectionData.service == null) {
            sectionData.service = sectionData.remoteid;
        }
        isGoogleReader = sectionData.service != null && sectionData.service.equals("googlereader");
        // The section shares the descriptor's subsections list object, so the selection flags set
        // below are visible through both.
        subsections = sectionData.subsections;
        // Each META_MODIFIED event restarts a one-second debounce. save() runs on the io scheduler
        // only after a second passes with no further modification, so a burst of markModified
        // calls causes one save.
        sectionEvents.observeOf(new SectionMessage[]{SectionMessage.META_MODIFIED}).debounce(1000, TimeUnit.MILLISECONDS).observeOn(Schedulers.io()).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                SectionEvent event = (SectionEvent) o;
                event.section.save();
            }
        });

        // Every subsection that comes with the descriptor starts out selected.
        if (sectionData.subsections != null) {
            for (TopicInfo topic : sectionData.subsections) {
                topic.isSelected = true;
            }
        }

        boardId = sectionData.boardId;
    }

    /**
     * Uses the descriptor's own override when present, otherwise the value from a state copy of
     * the current user's data.
     */
    public final String getProminenceOverrideType() {
        String prominenceOverrideType = sectionData.prominenceOverrideType;
        return prominenceOverrideType == null ? FlipboardManager.instance.currentUser.getStateCopy().state.data.prominenceOverrideType : prominenceOverrideType;
    }

    /** Constructs a section on demand for the given section ID, title, and service. */
    public Section(String id, String title, String service, String imageURL, boolean isPrivate) {
        // Chaining with a null descriptor first builds the empty TocSection, the Meta and the
        // debounced save subscription.
        this((TocSection) null);

        sectionData.remoteid = id;
        sectionData.sectionTitle = sectionData.title = title;
        sectionData.setImage(imageURL);
        sectionData._private = isPrivate;
        // setService turns a null service into the default service name.
        setService(service);
    }

    /** Constructs a section from the given search results data. */
    public Section(SearchResultItem item) {
        this((TocSection) null);
        sectionData.remoteid = String.valueOf(item.remoteid);
        sectionData.title = item.title;
        sectionData.sectionTitle = item.title;
        sectionData.description = item.description;
        sectionData.setImage(item.imageURL);
        // Assigned directly rather than through setService, so a null service from the search
        // result stays null.
        sectionData.service = item.service;
    }

    /**
     * Converts only two drawer item kinds: type 4 is cast to ConfigSection, and type 8 is cast to
     * SectionListItem when its type is feed. Anything else, including null, gives null.
     */
    public static Section fromContentDrawerItem(ContentDrawerListItem item) {
        if (item == null) {
            return null;
        } else if (item.getItemType() == 4) {
            ConfigSection configSection = (ConfigSection) item;
            return new Section(configSection);
        } else if (item.getItemType() == 8 && ((SectionListItem) item).type.equals("feed")) {
            SectionListItem sectionListItem = (SectionListItem) item;
            return new Section(sectionListItem);
        } else {
            return null;
        }
    }

    /**
     * The magazine, topic and profile checks each compare feedType as a string and return false
     * when it is null.
     */
    public final boolean isMagazine() {
        return sectionData.feedType != null && sectionData.feedType.equals("magazine");
    }

    public final boolean isTopic() {
        return sectionData.feedType != null && sectionData.feedType.equals("topic");
    }

    /**
     * Prefers the display name. A null or empty display name falls back to the username, which may
     * itself be null.
     */
    public final String getAuthorName() {
        if (!TextUtils.isEmpty(sectionData.authorDisplayName)) {
            return sectionData.authorDisplayName;
        } else {
            return sectionData.authorUsername;
        }
    }

    public final boolean isProfile() {
        return sectionData.feedType != null && sectionData.feedType.equals("profile");
    }

    /**
     * A null uid or a uid of "0" never matches, so the result is false for such a user even on a
     * profile.
     */
    public final boolean isOwnProfile() {
        if (isProfile()) {
            String currentUserId = FlipboardManager.instance.currentUser.uid;
            if (currentUserId != null && !currentUserId.equals("0")) {
                return currentUserId.equals(sectionData.userid);
            }
        }
        return false;
    }

    public final boolean isFlipboardProfile() {
        return isProfile() && "flipboard".equals(sectionData.service);
    }

    /**
     * True only for profiles with the default service when the manager is not in magazine-only
     * mode. It then also needs the last page key to be privateProfile, or some sidebar group with
     * a render hint of style profile and type pageboxProfile, both compared ignoring case.
     */
    public final boolean hasPrivateProfileSidebar() {
        if (isFlipboardProfile() && !FlipboardManager.instance.isMagazineOnly()) {
            if (matchesPageKey("privateProfile")) {
                return true;
            }
            if (sidebarGroups != null) {
                for (SidebarGroup sidebarGroup : sidebarGroups) {
                    for (SidebarGroup.RenderHints renderHints : sidebarGroup.renderHints) {
                        if ("profile".equalsIgnoreCase(renderHints.style) && "pageboxProfile".equalsIgnoreCase(renderHints.type)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** A private profile's header sits over its magazine carousel, without a background. */
    public final boolean hidesHeaderBackground() {
        return hasPrivateProfileSidebar();
    }

    /**
     * Shared by the ConfigSection constructor. A missing sectionTitle falls back to the title, and
     * setService supplies the default service when none is given.
     */
    private Section(ContentDrawerListItemSection section) {
        this((TocSection) null);
        sectionData.remoteid = String.valueOf(section.remoteid);
        sectionData.unreadRemoteid = section.unreadRemoteid;
        sectionData.description = section.description;
        sectionData.title = section.title;
        sectionData.sectionTitle = section.sectionTitle != null ? section.sectionTitle : sectionData.title;
        sectionData.setImage(section.imageURL);
        sectionData._private = section._private;
        sectionData.showLogotypeImage = section.showLogotypeImage;
        sectionData.enumerated = section.enumerated;
        setService(section.service);
    }

    /** Constructs a section from the given section link. */
    public Section(FeedSectionLink sectionLink) {
        this((TocSection) null);
        Log.mainLog.debug("starting section with link %s", sectionLink);
        sectionData.remoteid = sectionLink.remoteid;
        sectionData.sectionTitle = sectionData.title = sectionLink.title;
        sectionData.setImage(sectionLink.getImage());
        sectionData._private = sectionLink._private;
        sectionData.isFollowingAuthor = sectionLink.isFollowingAuthor;
        sectionData.userid = sectionLink.userID;
        sectionData.description = sectionLink.description;
        sectionData.feedType = sectionLink.feedType;
        // markModified flags the metadata for saving and posts META_MODIFIED, so the debounced
        // subscriber saves this new section about a second later.
        markModified();
        setService(sectionLink.service);
    }

    /** Constructs a section from the given topic info. */
    public Section(TopicInfo topic) {
        this((TocSection) null);
        Log.mainLog.debug("starting section with topic %s", topic);
        sectionData.remoteid = topic.remoteid;
        sectionData.sectionTitle = sectionData.title = topic.title;
        sectionData.feedType = topic.feedType;
        markModified();
        setService(topic.service);
    }

    /**
     * Unlike the other typed constructors, this one takes its title from the caller and assigns
     * the default service name directly.
     */
    public Section(FirstRunSection firstRunSection, String title) {
        this((TocSection) null);
        sectionData.remoteid = firstRunSection.remoteid;
        sectionData.sectionTitle = sectionData.title = title;
        sectionData.setImage(firstRunSection.imageURL);
        sectionData.service = "flipboard";
        sectionData.description = firstRunSection.description;
        sectionData._private = false;
        sectionData.feedType = firstRunSection.feedType;
        markModified();
    }

    /** Constructs a Section from the given service. */
    public Section(UserService service) {
        this((TocSection) null);
        sectionData.service = service.service;
        sectionData.remoteid = service.service;
        // The title is the name from the manager's config entry for this service.
        sectionData.title = FlipboardManager.instance.getConfigService(String.valueOf(service.service)).getName();
        sectionData.sectionTitle = sectionData.title;
        sectionData.setImage(service.getProfileImage());
        sectionData._private = true;
        setService(service.service);
    }

    /** Constructs a section from the given section descriptor. */
    public Section(ConfigSection tc) {
        // The cast selects the private drawer-item constructor rather than the public TocSection
        // one.
        this((ContentDrawerListItemSection) tc);
        if (sectionData.service == null) {
            sectionData.service = "flipboard";
        }
    }

    /** Constructs an account section. */
    public Section(Account account) {
        this((TocSection) null);

        UserService us = account.userService;
        if (us != null) {
            // Uses the profile section's remoteid when the user service has a profile section,
            // otherwise the service name.
            sectionData.remoteid = us.profileSection != null ? us.profileSection.remoteid : us.service;
            sectionData.title = account.getName();
            sectionData.setImage(us.getProfileImage());
            sectionData._private = true;
        } else {
            sectionData.remoteid = account.getService();
            sectionData.title = account.getName();
            sectionData.service = sectionData.remoteid;
            sectionData.setImage(account.userService.getProfileImage());
            sectionData._private = true;
        }
    }

    /**
     * Wraps one item as a private standalone section. singleItem stops further loading, and
     * standalone makes both update methods skip submitting a request.
     */
    public Section(FeedItem item) {
        this(item.id, null, item.service, null, true);

        items = new ArrayList<FeedItem>();
        items.add(item);
        singleItem = true;
        standalone = true;
    }

    /**
     * Builds a standalone section from a group item's children, with the image taken from the
     * contents' author image when present.
     */
    public Section(FeedItem item, FeedItem contents) {
        this(item.id, item.title, item.service, contents.authorImage != null ? contents.authorImage.getImage() : null, false);
        // The list is a new list, but it holds the same item objects, so the sourceURL fill-in
        // below also changes the group's own children.
        items = new ArrayList<FeedItem>(item.items);
        for (FeedItem feedItem : items) {
            if (feedItem.sourceURL == null) {
                feedItem.sourceURL = item.sourceURL;
            }
        }
        singleItem = true;
        standalone = true;
    }

    /** Constructs a section from the given database handler. */
    public Section(DatabaseHandler dbHandler) {
        this((TocSection) null);
        // Reads the id and pos integers and two JSON blobs, descriptor and metaData.
        databaseId = dbHandler.getInt("id");
        byte[] descriptor = dbHandler.getBlob("descriptor");
        boolean hasMetadata = descriptor != null;
        // A descriptor blob that fails to parse keeps the empty TocSection but still goes through
        // the title and service fix-ups.
        if (hasMetadata) {
            TocSection section = JsonSerializationWrapper.fromJson(descriptor, TocSection.class);
            if (section != null) {
                sectionData = section;
            }
            if (sectionData.sectionTitle == null) {
                // fall back to the title
                sectionData.sectionTitle = sectionData.title;
            }
            setService(sectionData.service);
        }

        // Rows without a remoteid reuse the service. With no descriptor at all, both remain null.
        if (sectionData.remoteid == null) {
            sectionData.remoteid = sectionData.service;
        }

        sortPosition = dbHandler.getInt("pos");

        byte[] metaData = dbHandler.getBlob("metaData");
        if (metaData != null) {
            Meta parsedMeta = JsonSerializationWrapper.fromJson(metaData, Meta.class);
            // If the metadata cannot be parsed, the empty metadata from the chained constructor
            // is kept.
            if (parsedMeta != null) {
                meta = parsedMeta;
            }
        }

        // A row without a descriptor is marked modified, so the next save() hands the section to
        // the user to be stored with one.
        if (!hasMetadata) {
            getMeta().modified = true;
        }
    }

    public final TocSection getSectionData() {
        return sectionData;
    }

    /**
     * Recreates the Meta lazily if the field was set to null.
     */
    public final Meta getMeta() {
        if (meta == null) {
            meta = new Meta();
        }
        return meta;
    }

    public final String getService() {
        return sectionData.service;
    }

    /**
     * Null becomes the default service name, so after this call the descriptor's service is never
     * null.
     */
    final void setService(String service) {
        if (service == null) {
            service = "flipboard";
        }
        sectionData.service = service;
        isGoogleReader = service != null && service.equals("googlereader");
    }

    /**
     * The content service takes precedence over the service when present.
     */
    public final String getContentService() {
        return sectionData.contentService != null ? sectionData.contentService : sectionData.service;
    }

    public final String getFeedType() {
        return sectionData.feedType;
    }

    /**
     * Cover stories always use a fixed string resource. Other sections use sectionTitle, then
     * title, then null.
     */
    public final String getDisplayTitle() {
        if (isCoverStories()) {
            return FlipboardApplication.instance.getResources().getString(2131427549);
        } else if (sectionData.sectionTitle != null) {
            return sectionData.sectionTitle;
        } else if (sectionData.title != null) {
            return sectionData.title;
        } else {
            return null;
        }
    }

    public final String getImage() {
        return sectionData.getImage();
    }

    /**
     * A missing visibility counts as public.
     */
    public final boolean isPublicMagazine() {
        return meta.magazineVisibility == null || meta.magazineVisibility == MagazineVisibility.publicMagazine;
    }

    /**
     * Throws NullPointerException for a null pageKey. Returns false when no page key has been
     * recorded yet.
     */
    public final boolean matchesPageKey(String pageKey) {
        return pageKey.equals(lastPageKey);
    }

    public final String getEffectiveRemoteid() {
        String effectiveId = remoteidOverride != null ? remoteidOverride : sectionData.remoteid;
        return effectiveId;
    }

    public final String getRemoteid() {
        return sectionData.remoteid;
    }

    /** Returns the toc item used to display this section, or null if the section has no toc item. */
    public final FeedItem getTocItem() {
        return tocItem;
    }

    /**
     * Unwraps nested groups. For a group whose first child is a group holding A and B, the stored
     * toc item is A. A group with null or empty items is kept as it is.
     */
    private void setTocItem(FeedItem tocItem) {
        this.tocItem = tocItem;
        // groups are represented by their first item
        while (tocItem != null && tocItem.isGroup() && tocItem.items != null && !tocItem.items.isEmpty()) {
            tocItem = tocItem.items.get(0);
            this.tocItem = tocItem;
        }
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final boolean isInProgress() {
        return inProgress.get();
    }

    /**
     * A fetch is needed after deactivation, or when no toc item has been chosen, unless the server
     * has asked for a relogin.
     */
    public final boolean needsFetch() {
        return finished || (tocItem == null && !reloginRequired);
    }

    /** Sets whether the section is active. Deactivating it marks it as finished. */
    public final void setActive(boolean active) {
        if (this.active != active) {
            if (!active) {
                this.finished = true;
            }
            this.active = active;
        }
    }

    public final List<FeedItem> getItems() {
        return items;
    }

    /**
     * Gets the list of items for this section asynchronously.
     */
    public final rx.Observable<List<FeedItem>> loadItems() {
        if (items != null) {
            return rx.Observable.just(items);
        } else {
            Scheduler computationScheduler = Schedulers.computation();
            Scheduler mainScheduler = AndroidSchedulers.mainThread();

            return SectionDataCache.readItemsFromDiskAsync(this).observeOn(computationScheduler).map(new Func1<List<FeedItem>, List<FeedItem>>() {
                @Override
                public List<FeedItem> call(List<FeedItem> feedItems) {
                    setItems(feedItems);
                    singleItem = false;
                    return feedItems;
                }
            }).observeOn(mainScheduler);
        }
    }

    /**
     * Gets the list of sidebar groups for this section asynchronously.
     */
    public final rx.Observable<List<SidebarGroup>> loadSidebar() {
        // A null sidebar, as left by clearCache, is read from disk and stored on the thread the
        // disk read emits on. An existing list is re-emitted on the main thread.
        if (sidebarGroups == null) {
            return SectionDataCache.readSidebarFromDisk(this).map(new Func1<List<SidebarGroup>, List<SidebarGroup>>() {
                @Override
                public List<SidebarGroup> call(List<SidebarGroup> sidebarGroups) {
                    Section.this.sidebarGroups = sidebarGroups;
                    return sidebarGroups;
                }
            });
        } else {
            return rx.Observable.just(sidebarGroups).observeOn(AndroidSchedulers.mainThread());
        }
    }

    /**
     * No more items for single-item sections, or once exhausted has been set.
     */
    public final boolean hasNoMoreItems() {
        return singleItem || exhausted;
    }

    public final boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    /**
     * A list whose only item is the section cover counts as having no content. For example,
     * [cover] gives false, while [cover, story] or [story] gives true.
     */
    public final boolean hasContent() {
        if (items != null && !items.isEmpty()) {
            FeedItem item = items.get(0);
            if (!item.isSectionCover() || items.size() > 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * The current items are first folded into extraItems so findItemById can still find them. The
     * new list is copied into a CopyOnWriteArrayList, so iteration sees a stable snapshot while
     * items are added. Cover, author and carousel state are then recomputed.
     */
    public final void setItems(List<FeedItem> items) {
        addExtraItems(this.items);
        this.items = items != null ? new CopyOnWriteArrayList<>(items) : null;
        updateCoverAndCarousel();
    }

    /**
     * Replaces extraItems with a new HashSet holding the old set plus the given items, so a reader
     * iterating the previous set is not disturbed. Duplicates collapse by FeedItem equality, and
     * null or empty input changes nothing.
     */
    public final synchronized void addExtraItems(List<FeedItem> extra) {
        if (extra != null && !extra.isEmpty()) {
            Set<FeedItem> set = new HashSet<>();
            if (extraItems != null) {
                set.addAll(extraItems);
            }
            set.addAll(extra);
            extraItems = set;
        }
    }

    /** Returns the list of fetched items (if any) for this section. If they are not already loaded, they are synchronously loaded. */
    public final List<FeedItem> ensureItemsLoaded() {
        if (items == null) {
            // Assigned directly rather than through setItems, so cover, carousel and singleAuthor
            // are not recomputed. The loop below expects the cache to return a non-null list.
            items = SectionDataCache.readItemsFromDisk(this);
            for (FeedItem item : items) {
                if (item.isSidebar()) {
                    // Sidebar items from the cache are replayed with no update observer, so a
                    // deferred END_UPDATE is never sent from here.
                    handleSidebarItem(item, null);
                }
            }

            if (tocItem == null) {
                chooseTocItem(null);
            }
        }

        return items;
    }

    /**
     * Releases the loaded items and sidebar data of this section.
     */
    public final void clearCache() {
        extraItems = null;
        sidebarGroups = null;

        // Sidebar and extra items are always dropped. Items are saved and released only when no
        // refresh or update is running, and never for the top-level cover stories section, meaning
        // one without a parentRemoteid.
        if (!refreshing && !inProgress.get() && (!isCoverStories() || parentRemoteid != null)) {
            if (items != null) {
                save();
                // setItems(null) moves the released items into the extraItems set that was just
                // cleared, so they stay findable by id.
                setItems(null);
                singleItem = false;
            }
        }
    }

    /** Find a FeedItem from this section's current list. */
    public final FeedItem findItemById(String feedItemID) {
        // Loads items synchronously if needed, then searches the current items before the extra
        // items and returns the first match, or null.
        ensureItemsLoaded();
        FeedItem match = null;

        // scan cached items for id match
        for (FeedItem item : items) {
            match = findMatchingItem(item, feedItemID);
            if (match != null) {
                break;
            }
        }

        // check extra items that are no longer in the items list
        if (match == null && extraItems != null) {
            for (FeedItem item : extraItems) {
                match = findMatchingItem(item, feedItemID);
                if (match != null) {
                    break;
                }
            }
        }

        return match;
    }

    /**
     * For non-group items, checks the item's own id, then its primary item, then that primary's
     * original, then its direct children. Activity items are followed through refersTo and the
     * checks repeat, and similar items are checked last. Groups skip the loop and are searched
     * recursively through their children.
     */
    private FeedItem findMatchingItem(FeedItem item, String feedItemID) {
        FeedItem match = null;
        while (!item.isGroup()) {
            if (item.id != null && item.id.equals(feedItemID)) {
                return item;
            } else if (item.getPrimaryItem().id != null && item.getPrimaryItem().id.equals(feedItemID)) {
                return item.getPrimaryItem();
            } else if (item.getPrimaryItem().getOriginal().id != null && item.getPrimaryItem().getOriginal().id.equals(feedItemID)) {
                return item.getPrimaryItem().getOriginal();
            } else if (item.items != null && !item.items.isEmpty()) {
                for (FeedItem inner : item.items) {
                    if (inner.id != null && inner.id.equals(feedItemID)) {
                        return inner;
                    }
                }
                // A non-group item with children ends the search here even when no child matched,
                // so the refersTo and similarItems branches are not reached for it.
                return match;
            } else if (item.isActivityItem() && item.refersTo != null) {
                item = item.refersTo;
            } else if (item.similarItems != null && item.similarItems.size() > 0) {
                for (FeedItem otherItem : item.similarItems) {
                    if (otherItem.id != null && otherItem.id.equals(feedItemID)) {
                        return otherItem;
                    }
                }
                // After the similar items, or when no case applies, the loop exits to the id check
                // and child recursion below.
                break;
            } else {
                break;
            }
        }
        // check the item itself, then descend into its items
        if (item.id != null && item.id.equals(feedItemID)) {
            match = item;
        } else if (item.items != null) {
            for (FeedItem inner : item.items) {
                if (inner != null) {
                    match = findMatchingItem(inner, feedItemID);
                    if (match != null) {
                        break;
                    }
                }
            }
        }
        return match;
    }

    public final void reset() {
        // Does nothing while an update is in progress. Otherwise it empties the items (a null list
        // stays null), drops the cover, carousel and sidebar, chooses the toc item again, and
        // clears the disk cache.
        if (!inProgress.get()) {
            if (items != null) {
                items = new ArrayList<>();
            }
            sectionCoverItem = null;
            carouselItem = null;
            sidebarGroups = new ArrayList<>(4);
            // With an empty list, this clears any toc item and broadcasts NEW_TOC_ITEM with null.
            // With items still null, the choice runs in the background after a disk load.
            chooseTocItem(null);
            SectionDataCache.clearItems(this);
        }
    }

    @Override
    public final int getDatabaseId() {
        return databaseId;
    }

    @Override
    public final String getTableName() {
        return "sections";
    }

    final User getUser() {
        if (user == null) {
            user = FlipboardManager.instance.currentUser;
        }
        return user;
    }

    /**
     * Counts as followed when stored in the database (nonzero id) or when the descriptor says the
     * author is followed.
     */
    public final boolean isFollowed() {
        return databaseId != 0 || sectionData.isFollowingAuthor;
    }

    public final boolean isBlocked() {
        return isProfile() && sectionData.isBlockingAuthor;
    }

    public final boolean isCoverStories() {
        if ("auth/flipboard/coverstories".equals(sectionData.remoteid)) {
            return true;
        } else if ("auth/flipboard/coverstories".equals(sectionData.remoteid)) {
            sectionData.remoteid = "auth/flipboard/coverstories";
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches remoteid or unreadRemoteid, first as given and then with an auth/ prefix added. For
     * abc it also tries auth/abc, while auth/abc is tried only as is. A null argument throws
     * NullPointerException.
     */
    public final boolean matchesRemoteid(String remoteid) {
        boolean match = remoteid.equals(sectionData.remoteid) || remoteid.equals(sectionData.unreadRemoteid);

        if (!match && !remoteid.startsWith("auth/")) {
            String authRemoteid = "auth/" + remoteid;
            match = authRemoteid.equals(sectionData.remoteid) || authRemoteid.equals(sectionData.unreadRemoteid);
        }

        return match;
    }

    public final boolean matchesLink(FeedSectionLink link) {
        return link != null && link.remoteid != null && matchesRemoteid(link.remoteid);
    }

    /**
     * Updates the in-progress flag. If it has changed, IN_PROGRESS is broadcast.
     *
     * @param inProgress the new in-progress value
     * @return true if the value has changed, false otherwise
     */
    public final boolean setInProgress(boolean inProgress) {
        // getAndSet reads and writes in one atomic step, so when two threads set the same value,
        // only one of them sees a change and broadcasts.
        boolean changed = this.inProgress.getAndSet(inProgress) != inProgress;
        if (changed) {
            notifyObservers(Message.IN_PROGRESS, inProgress);
        }
        return changed;
    }

    /**
     * Initiates a section update that fetches new items.
     */
    public final boolean updateNow(boolean firstFetch) {
        // A requestCode of -1 is passed on as the request's requested count.
        return requestUpdate(firstFetch, null, null, -1);
    }

    public final boolean requestUpdate(boolean firstFetch, Callback<Object> callback, Bundle options, int requestCode) {
        // Returns false when updates are frozen, when the network is on demand and this is not a
        // first fetch, for standalone sections, or when the request rejects the section. Otherwise
        // it submits with a null page key and returns true.
        if (FlipboardManager.instance.isFeedUpdateFrozen()) {
            return false;
        }

        boolean wouldPerformUpdate = firstFetch || !NetworkManager.instance.isOnDemand();
        if (!wouldPerformUpdate || standalone) {
            return false;
        }

        Flap.UpdateRequest request = FlipboardManager.instance.getFlap().newUpdateRequest(getUser(), firstFetch);
        request.requestedCount = requestCode;
        if (request.addSection(this, null, options)) {
            if (callback != null) {
                request.callback = callback;
            }
            request.submit();
            return true;
        }
        return false;
    }

    public final boolean updateDefault() {
        // The default load-more: not a first fetch, with the page key taken from the last
        // non-carousel item.
        return requestUpdateWithKey(false, null, null);
    }

    /**
     * Initiates a section update that fetches new or older items.
     *
     * @param firstFetch true if the caller wants the newest items, or false if the caller wants new items after the most recently fetched items.
     * @return true if the conditions for an update were met, false otherwise
     */
    public final boolean requestUpdateWithKey(boolean firstFetch, String pageKey, Bundle options) {
        if (FlipboardManager.instance.isFeedUpdateFrozen()) {
            return false;
        }

        // Exhausted feeds, sections waiting for a refresh, and child sections never fetch through
        // this method.
        if (exhausted || refreshRequested || parentRemoteid != null) {
            return false;
        }

        boolean wouldPerformUpdate = firstFetch || !NetworkManager.instance.isOnDemand();
        if (!wouldPerformUpdate) {
            return false;
        }
        // Standalone sections still return true although nothing is submitted, and true is also
        // returned when addSection rejects the section.
        if (!standalone) {
            Flap.UpdateRequest request = FlipboardManager.instance.getFlap().newUpdateRequest(getUser(), firstFetch);

            // continue from the last item that is not the synthetic carousel
            if (pageKey == null && items != null && items.size() > 0) {
                // Walks back from the end: for items [a, b, carousel], the key comes from b. If
                // every item is the carousel, the key stays null.
                for (int i = items.size() - 1; i >= 0; i--) {
                    FeedItem item = items.get(i);
                    if (!item.isType("synthetic-client-profile-magazine-carousel")) {
                        pageKey = item.getPageKey();
                        break;
                    }
                }
            }
            if (request.addSection(this, pageKey, options)) {
                request.submit();
            }
        }

        return true;
    }

    /**
     * Picks the first item, in list order, that pickTocItemFrom accepts. If none qualifies and a
     * toc item exists, it clears it, marks the items for saving, runs the callback and broadcasts
     * NEW_TOC_ITEM with null. With no items loaded, it loads them on a background thread and
     * retries there.
     */
    public final void chooseTocItem(Runnable didChangeTocItem) {
        if (items != null) {
            for (FeedItem item : items) {
                if (pickTocItemFrom(item, didChangeTocItem)) {
                    return;
                }
            }
            if (tocItem != null) {
                setTocItem(null);
                markUpdated(true);
                if (didChangeTocItem != null) {
                    didChangeTocItem.run();
                }
                notifyObservers(Message.NEW_TOC_ITEM, null);
            }
        } else {
            FlipboardManager.instance.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    ensureItemsLoaded();
                    chooseTocItem(didChangeTocItem);
                }
            });
        }
    }

    /**
     * Rejects null items, items without type or id, section covers, sidebar items and muted items.
     * Groups are searched child by child until one is picked, and a plain item qualifies only with
     * a display image or an image URL. Returns true once an item is picked, even when it equals
     * the current toc item, in which case neither the callback nor the broadcast fires.
     */
    final boolean pickTocItemFrom(FeedItem item, Runnable didChangeTocItem) {
        boolean picked = false;
        // skip items that cannot serve as toc item
        if (item == null || item.type == null || item.isSectionCover() || item.isSidebar() || item.id == null) {
            log.debug("item is not valid for picking as tocItem: %s", item);
        } else if (isMuted(item)) {
            log.debug("not picking item as toc item, is muted: %s", item);
        } else if (item.isGroup()) {
            int last = item.items.size();
            for (int i = 0; !picked && i < last; i++) {
                picked = pickTocItemFrom(item.items.get(i), didChangeTocItem);
            }
        } else if (ItemDisplayUtil.getDisplayImage(item) != null || item.getImageUrl() != null) {
            FeedItem oldTocItem = tocItem;
            setTocItem(item);
            if (oldTocItem == null || !oldTocItem.equals(item)) {
                if (didChangeTocItem != null) {
                    didChangeTocItem.run();
                }
                log.debug("NEW TOC ITEM for %s: old=%s new=%s", sectionData.remoteid, oldTocItem == null ? null : oldTocItem.id,
                        item.id);

                notifyObservers(Message.NEW_TOC_ITEM, tocItem);
                // Setting needsSave makes the next save() write the items to disk.
                markUpdated(true);
            }
            picked = true;
        }
        return picked;
    }

    /** true if the given section has this section's remoteid */
    public final boolean hasSameRemoteid(Section section) {
        return JavaUtil.safeEquals(sectionData.remoteid, section.sectionData.remoteid);
    }

    public final boolean isMuted(FeedItem item) {
        return getUser().isMuted(item);
    }

    /** Records the update time and whether the items need saving. */
    public final void markUpdated(boolean saveRequired) {
        // Records the call time in lastSaveTime and sets needsSave, which save() checks. Passing
        // false cancels a pending item write.
        lastSaveTime = System.currentTimeMillis();
        needsSave = saveRequired;
    }

    /** Persists the section metadata and items, if they have changed. */
    public final void save() {
        // The metadata and descriptor go to the user's saveSection on a background thread, while
        // the items go to SectionDataCache.saveItemsToDisk directly. Each flag is cleared right
        // after, so repeated calls do nothing until the next change.
        if (meta.modified) {
            log.debug("save section %s", this);
            FlipboardManager.instance.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    getUser().saveSection(Section.this);
                }
            });
            meta.modified = false;
        }
        if (needsSave) {
            SectionDataCache.saveItemsToDisk(this);
            needsSave = false;
        }
    }

    private void updateCoverAndCarousel() {
        // Starts true, so a null or empty list leaves singleAuthor true.
        singleAuthor = true;
        if (this.items != null) {
            FeedItem cover = null;
            String author = null;
            // Keeps the first valid section cover and checks that every primary item shares the
            // first author name seen. An item with no author name, or with a different one, clears
            // singleAuthor and stops the scan. For authors a, a, b it stops at the third item.
            for (FeedItem candidate : this.items) {
                if (candidate.isSectionCover() && ItemUtil.isValidItem(candidate)) {
                    if (cover == null) {
                        cover = candidate;
                    }
                }
                FeedItem primary = candidate.getPrimaryItem();
                if (author == null && primary.authorUsername != null) {
                    author = primary.authorUsername;
                } else if (primary.authorUsername != null && author.equals(primary.authorUsername)) {
                    // same author as before
                } else {
                    singleAuthor = false;
                    break;
                }
            }

            if (cover != null) { // section has cover item, done.
                sectionCoverItem = cover;
            } else if (hasPrivateProfileSidebar()) { // section is private profile, so need to create a synthetic magazine carousel
                // if we have any items, we are loaded, double check we have sidebar content, done
                if (!this.items.isEmpty()) {
                    if (FlipboardApplication.instance.isPhoneMode()) {
                        boolean hasSidebarContent = false;
                        if (sidebarGroups != null && !sidebarGroups.isEmpty()) {
                            SidebarGroup group = sidebarGroups.get(0);
                            if (group != null && group.hasItems()) {
                                hasSidebarContent = true;
                            }
                        }
                        if (!hasSidebarContent) {
                            return;
                        }
                    } else {
                        return;
                    }
                }
                carouselItem = new FeedItem("synthetic-client-profile-magazine-carousel");
                // The id gets the current time in milliseconds as a suffix, so each carousel gets
                // a fresh id.
                carouselItem.id = "synthetic-client-profile-magazine-carousel" + "_" + System.currentTimeMillis();
                // The carousel is inserted only into an empty list, at index 0. With existing
                // items it is kept only in carouselItem.
                if (this.items.isEmpty()) {
                    this.items.add(0, carouselItem);
                }
            }
        }
    }

    public final void markModified() {
        // Sets the flag that save() checks and posts META_MODIFIED, which triggers the debounced
        // save about one second after the last such call.
        meta.modified = true;
        sectionEvents.post(new SectionEvent(SectionMessage.META_MODIFIED, this));
    }

    @Override
    public String toString() {
        return Format.format("Section[id=%d, pos=%d: service=%s, sectionId=%s, remoteId=%s, unreadRemoteId=%s, title=%s, nitems=%d, meta=%s, observers=%s]",
                databaseId, sortPosition, sectionData.service, sectionData.remoteid, sectionData.remoteid, sectionData.unreadRemoteid,
                getDisplayTitle(), items != null ? items.size() : 0, meta, getObserverCount());
    }

    public final boolean isOwnedBy(User user) {
        return isUser(user.uid);
    }

    /**
     * A null uid or a uid of "0" never matches. Otherwise the descriptor's userid must equal uid.
     */
    public final boolean isUser(String uid) {
        return uid != null && !uid.equals("0") && uid.equals(sectionData.userid);
    }

    /**
     * Update sidebar items from server fetched data
     * @param item the sidebar item
     */
    final void handleSidebarItem(FeedItem item, UpdateObserver updateObserver) {
        // Sidebar data arrives in three kinds of item. A sidebar item replaces the group list,
        // group items fill matching groups, and an EOS item finishes. At EOS the method applies
        // queued groups, saves, broadcasts NEW_SIDEBAR_DATA, sends any END_UPDATE held back by
        // onEndOfSection, and writes the sidebar to disk.
        if (item.sidebarType.equals("sidebar")) {
            // The list is copied so later upserts do not change item.groups itself.
            // sidebarComplete stays false until EOS.
            sidebarGroups = new ArrayList<>(item.groups);
            meta.profileSectionLink = item.profileSectionLink;
            sidebarComplete = false;
        } else if (item.sidebarType.equals("group")) {
            SidebarGroup group = upsertSidebarGroup(item);
            // Null means either no sidebar list yet or no group with that id. Both cases queue the
            // item for another try at EOS.
            if (group == null) {
                if (pendingGroups == null) {
                    pendingGroups = new ArrayList<>();
                }
                pendingGroups.add(item);
            }
        } else if (item.sidebarType.equals("EOS")) {
            // upsert pending groups that were postponed due to missing sidebarGroups
            if (pendingGroups != null) {
                for (FeedItem itemGroup : pendingGroups) {
                    upsertSidebarGroup(itemGroup);
                }
            }
            // Groups that still have no match at EOS are dropped here.
            pendingGroups = null;

            // save new sidebar content
            meta.modified = true;
            markModified();
            notifyObservers(Message.NEW_SIDEBAR_DATA, null);
            sidebarComplete = true;
            // updateObserver is null when ensureItemsLoaded replays cached items, so a deferred
            // END_UPDATE stays pending in that case.
            if (pendingEndUpdate && updateObserver != null) {
                pendingEndUpdate = false;
                notifyObservers(Message.END_UPDATE, updateObserver.buildEndParams());
            }
            SectionDataCache.saveSidebarToDisk(this);
        }
    }

    /**
     * Finds the first group whose groupId equals the item's, replaces its items with the received
     * ones, and updates its impression value when one was sent. Returns that group, or null when
     * there is no list or no match. Any call with a list clears sidebarComplete.
     */
    private SidebarGroup upsertSidebarGroup(FeedItem receivedGroupItem) {
        if (sidebarGroups != null) {
            SidebarGroup matchingGroup = null;
            sidebarComplete = false;
            int groups = sidebarGroups.size();
            for (int i = 0; i < groups && matchingGroup == null; i++) {
                SidebarGroup g = sidebarGroups.get(i);
                if (receivedGroupItem.groupId.equals(g.groupId)) {
                    matchingGroup = g;
                }
            }
            if (matchingGroup != null) {
                matchingGroup.clearItems();
                matchingGroup.addItems(receivedGroupItem.items);
                if (receivedGroupItem.impressionValue != null) {
                    matchingGroup.setImpressionValue(receivedGroupItem.impressionValue);
                }
            }
            return matchingGroup;
        }
        return null;
    }

    public final boolean hasCover() {
        return sectionCoverItem != null;
    }

    public final boolean hasCarousel() {
        return carouselItem != null;
    }

    public final void removeContributor(final String userid, final Commentary commentary, final Flap.TypedResultObserver<Map<String, Object>> observer) {
        // Starts a remote removal. On success the commentary is removed from the local
        // contributors list, the caller's observer is told, and CONTRIBUTORS_CHANGED is broadcast.
        // On failure only the observer hears of it and the local state is unchanged.
        FlipboardManager.instance.new RemoveContributorRequest(FlipboardManager.instance.currentUser).start(userid, commentary.userid,
                new Flap.TypedResultObserver<Map<String, Object>>() {
            @Override
            public void notifySuccess(Map<String, Object> result) {
                if (contributors != null) {
                    contributors.remove(commentary);
                }
                if (observer != null) {
                    observer.notifySuccess(result);
                }
                Section.this.notifyObservers(Message.CONTRIBUTORS_CHANGED, null);
            }

            @Override
            public void notifyFailure(String errorMessage) {
                if (observer != null) {
                    observer.notifyFailure(errorMessage);
                }
            }
        });
    }

    /**
     * Receives one update in order: onMetaItem, then onFeedItem for each item, then
     * onEndOfSection, or else onFailure. Items are collected in newItems and installed only at the
     * end, so the visible list does not change during the fetch.
     */
    class UpdateObserver implements Flap.UpdateObserver {
        /** New items list that will replace the section's current items list at the end of the update */
        private List<FeedItem> newItems;
        /**
         * True in a refresh until the first suitable item is seen. A load-more never changes the
         * toc item.
         */
        private boolean pendingTocItem;
        /**
         * True when the fetch appends to existing items. It is reported in item events, and its
         * inverse is the refresh flag in the end parameters.
         */
        private boolean more;
        /**
         * The full and abbreviated counts are used only in the completion log line.
         */
        private int fullCount;
        private int abbreviatedCount;

        @Override
        public final void onMetaItem(FeedItem item, boolean more) {
            log.info("begin meta: %s", item);
            this.more = more;

            // When this branch is taken, the remoteid is left unchanged as well, not only the
            // unreadRemoteid.
            if (sectionData.unreadRemoteid != null && item.section.unreadRemoteid == null) {
                // keep the existing unread remoteid when the server sends none
                Log.mainLog.debug("Ignoring null unreadRemoteid because we already have one: %s", this);
            } else {
                // The disk cache is cleared when the remoteid changes, before the new ids are
                // stored.
                if (!sectionData.remoteid.equals(item.section.remoteid)) {
                    SectionDataCache.clearItems(Section.this);
                }
                sectionData.remoteid = item.section.remoteid;
                sectionData.unreadRemoteid = item.section.unreadRemoteid;
            }

            // _private and service are copied unconditionally. The fields below are copied only
            // when the server sent a value.
            sectionData._private = item.section._private;
            sectionData.service = item.section.service;
            if (item.section.title != null) {
                sectionData.title = item.section.title;
            }
            if (item.section.image != null) {
                sectionData.setImage(item.section.getImage());
            }
            if (item.section.service != null) {
                setService(item.section.service);
            }
            if (item.section.contentService != null) {
                sectionData.contentService = item.section.contentService;
            }
            if (item.section.userid != null) {
                sectionData.userid = item.section.userid;
            }
            if (item.section.magazineTarget != null) {
                sectionData.magazineTarget = item.section.magazineTarget;
            }
            if (item.section.magazineVisibility != null) {
                meta.magazineVisibility = item.section.magazineVisibility;
            }
            if (item.section.userid != null) {
                sectionData.userid = item.section.userid;
            }
            if (item.section.authorDisplayName != null) {
                sectionData.authorDisplayName = item.section.authorDisplayName;
            }
            if (item.section.authorUsername != null) {
                sectionData.authorUsername = item.section.authorUsername;
            }
            // A title from the server sets both title and sectionTitle, so it replaces any
            // separate sectionTitle.
            if (item.section.title != null) {
                sectionData.sectionTitle = item.section.title;
            }
            if (item.section.description != null) {
                sectionData.description = item.section.description;
            }

            // Read by onEndOfSection to decide whether END_UPDATE waits for the sidebar.
            meta.shouldWaitForSidebar = item.section.shouldWaitForSidebar;
            // A load-more starts from a copy of the current items, so 20 existing items plus 10
            // new ones give 30. A refresh starts with an empty list of capacity 30, so the old
            // items are replaced at the end.
            newItems = more && items != null ? new ArrayList<>(items) : new ArrayList<>(30);

            // A refresh lifts the single-item limit, so loading more is allowed again unless the
            // end item sets neverLoadMore.
            if (!more) {
                singleItem = false;
            }
            pendingTocItem = !more;

            // if the partner ID, ecommerce checkout URL, or campaign target have changed, store them and mark the metadata modified
            if (!JavaUtil.safeEquals((Object) meta.partnerId, (Object) item.section.partnerId) ||
                    !JavaUtil.safeEquals((Object) meta.ecommerceCheckoutURL, (Object) item.section.ecommerceCheckoutURL) ||
                    !JavaUtil.safeEquals((Object) meta.campaignTarget, (Object) item.section.campaignTarget)) {
                meta.partnerId = item.section.partnerId;
                meta.ecommerceCheckoutURL = item.section.ecommerceCheckoutURL;
                meta.campaignTarget = item.section.campaignTarget;
                markModified();
            }
            log.debug("section %s: starting: more=%s, size = %d", getDisplayTitle(), more, newItems.size());
            itemEvents.post(new SectionItemEvent(SectionItemMessage.FETCH_STARTED, null, more));
        }

        @Override
        public final void onFeedItem(FeedItem item, boolean abbreviated) {
            // Sidebar items go to handleSidebarItem with this observer, so their EOS can release a
            // deferred END_UPDATE. They never enter newItems.
            if (item.isSidebar()) {
                handleSidebarItem(item, UpdateObserver.this);
            } else if (newItems != null) {
                if (abbreviated) {
                    abbreviatedCount++;
                } else {
                    fullCount++;
                }

                newItems.add(item);
                // The write itself happens in save() at the end of the section.
                markUpdated(true);

                /* Pick the first suitable item as toc item */
                if (pendingTocItem && pickTocItemFrom(item, null)) {
                    pendingTocItem = false;
                }

                itemEvents.post(new SectionItemEvent(SectionItemMessage.NEW_ITEM, item, more));
            }
        }

        @Override
        public final void onEndOfSection(FeedItem end) {
            // On relogin, the collected items are cleared, the section is reset (a no-op while
            // inProgress is set), RELOGIN is broadcast with the service, and needsFetch stops
            // requesting. On refresh only refreshRequested is set, which blocks
            // requestUpdateWithKey. Neither action installs items or posts FETCH_ENDED.
            if (end.action != null) {
                if (end.action.equals("relogin")) {
                    if (newItems != null) {
                        newItems.clear();
                    }
                    reset();
                    notifyObservers(Message.RELOGIN, end.service);
                    reloginRequired = true;
                } else if (end.action.equals("refresh")) {
                    refreshRequested = true;
                }
            } else {
                // grab noItemsText, if it exists, and mark modified
                Meta meta = Section.this.meta;
                if (end.noItemsText != null) {
                    meta.noItemsText = end.noItemsText;
                    markModified();
                }

                log.debug("section %s: completed, %d abbrev, %d full", getDisplayTitle(), abbreviatedCount, fullCount);

                // keep the old items findable as extra items
                addExtraItems(items);

                setItems(newItems);
                log.info("END UPDATE: %s", end);
                // Set after setItems, so hasNoMoreItems reports true until a later refresh's
                // onMetaItem clears singleItem.
                if (end.neverLoadMore) {
                    singleItem = true;
                }
                // Saves the metadata if it was modified, and writes the new items because
                // onFeedItem set needsSave.
                save();

                // after refreshing cover stories, request the next page as well
                if (!more && isCoverStories() && hasItems()) {
                    FlipboardManager.instance.postToBackgroundHandler(100, new Runnable() {
                        @Override
                        public void run() {
                            requestUpdateWithKey(false, null, null);
                        }
                    });
                }

                itemEvents.post(new SectionItemEvent(SectionItemMessage.FETCH_ENDED, null, more));
            }

            // END_UPDATE is held back when the metadata asks to wait and the sidebar is not
            // finished; handleSidebarItem sends it at EOS. Otherwise it is sent now, including
            // after relogin or refresh.
            if (!sidebarComplete && meta.shouldWaitForSidebar) {
                pendingEndUpdate = true;
            } else {
                notifyObservers(Message.END_UPDATE, buildEndParams());
            }
        }

        public final Map<String, Object> buildEndParams() {
            final Map<String, Object> params = new ArrayMap<>();
            // if we aren't loading more, then this was a refresh, so set the param to true
            params.put("refresh", !more);
            return params;
        }

        @Override
        public final void onFailure(Exception e) {
            log.warn("exception in section %s: %E", sectionData.remoteid, e);
            notifyObservers(Message.EXCEPTION, e);
            notifyObservers(Message.END_UPDATE, buildEndParams());
        }

    }
}
