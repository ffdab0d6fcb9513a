/*
 * Models a JSON group of feed items together with render hints, metrics and titles.
 * getPageboxHints finds the first render hint whose type is a pagebox kind, and samePage compares
 * two groups by that hint's pageIndex. items starts as an empty list; addItems grows it and
 * clearItems empties it. RenderHints carries the type, the styling colors, optional images and the
 * page index.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.toolbox.JavaUtil;

import java.util.ArrayList;
import java.util.List;

public class SidebarGroup extends JsonSerializable {
    public String groupId;
    public String type;
    public String usageType;
    public String title;
    public String description;
    public boolean showInline;
    public List<FeedItem> items;
    public List<RenderHints> renderHints;
    public List<Metric> metrics;
    public String service;
    public String impressionValue;

    public SidebarGroup() {
        super();
        // Starts empty so clearItems and addItems work on a fresh instance; hasItems still checks
        // for null.
        items = new ArrayList<>(10);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * The first matching entry wins, so the order of renderHints matters; SIDEBAR, unknown and
     * null types are skipped, and the method returns null when nothing matches.
     */
    public RenderHints getPageboxHints() {
        if (renderHints != null) {
            for (RenderHints hints : renderHints) {
                if (hints.type != null) {
                    switch (hints.type) {
                        case RenderHints.PAGEBOX_GRID:
                        case RenderHints.PAGEBOX_LIST:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_PEOPLE:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_TOPICS:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES:
                        case RenderHints.PAGEBOX_EXPANDABLE:
                        case RenderHints.PAGEBOX_CAROUSEL:
                        case RenderHints.PAGEBOX_CREATE_ACCOUNT:
                        case RenderHints.PAGEBOX_ADD_SERVICE:
                        case RenderHints.PAGEBOX_FIND_FRIENDS:
                        case RenderHints.PAGEBOX_COMPLETE_PROFILE:
                            return hints;
                    }
                }
            }
        }

        return null;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show up in the group.
     */
    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Appends in order; a null argument throws NullPointerException.
     */
    public void addItems(List<FeedItem> newItems) {
        items.addAll(newItems);
    }

    public void setImpressionValue(String inboxId) {
        this.impressionValue = inboxId;
    }

    /**
     * Two groups share a page when both have pagebox hints with equal pageIndex, or when neither
     * has any: indices 2 and 2 give true, 2 and 3 false, hints on one side only false, and a null
     * argument false.
     */
    public boolean samePage(SidebarGroup sidebarGroup) {
        if (sidebarGroup != null) {
            RenderHints renderHints = getPageboxHints();
            RenderHints renderHintsGroup = sidebarGroup.getPageboxHints();
            if (renderHints != null && renderHintsGroup != null) {
                return getPageboxHints().pageIndex == sidebarGroup.getPageboxHints().pageIndex;
            } else {
                return (renderHints == renderHintsGroup);
            }
        }
        return false;
    }

    /**
     * Remote id "abc" gives "pagebox_abc", and null gives "pagebox_null".
     */
    public static String getPageboxNavFrom(String remoteId) {
        return "pagebox_" + remoteId;
    }

    public static class RenderHints extends JsonSerializable {
        public static final String SIDEBAR = "sidebar";
        public static final String PAGEBOX_GRID = "pageboxGrid";
        public static final String PAGEBOX_LIST = "pageboxList";
        public static final String PAGEBOX_CAROUSEL = "pageboxCarousel";
        public static final String PAGEBOX_EXPANDABLE = "pageboxExpandable";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_PEOPLE = "pageboxSuggestedFollows";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_TOPICS = "recommendedTopics";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS = "recommendedMagmakers";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES = "recommendedMagazines";
        public static final String PAGEBOX_CREATE_ACCOUNT = "pageboxCreateAccount";
        public static final String PAGEBOX_ADD_SERVICE = "pageboxAddService";
        public static final String PAGEBOX_FIND_FRIENDS = "pageboxFindFriends";
        public static final String PAGEBOX_COMPLETE_PROFILE = "pageboxCompleteProfile";
        /**
         * EDU_MODULES holds four of the pagebox types: add-service, create-account, find-friends
         * and complete-profile.
         */
        public static final List<String> EDU_MODULES = JavaUtil.asList(new String[]{PAGEBOX_ADD_SERVICE, PAGEBOX_CREATE_ACCOUNT, PAGEBOX_FIND_FRIENDS, PAGEBOX_COMPLETE_PROFILE});

        public String type;
        public String style;
        public boolean showImages;
        public boolean alwaysShowMore;
        public String titleColor;
        public String textColor;
        public String backgroundColor;
        public String highlightedColor;
        public String dividerColor;
        /**
         * samePage compares this value; it is 0 in a new instance.
         */
        public int pageIndex;
        public Image backgroundImage;
        public Image logoImage;

        public RenderHints() {
            super();
        }
    }
}
