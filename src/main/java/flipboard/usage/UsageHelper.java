/*
 * Builds UsageEvent objects for item, section, magazine, search and ad-layout actions by copying
 * fields from the model objects passed in, and derives short category strings for nav sources, ad
 * types and commentary counts that those events carry. All methods are static and keep no state.
 * Builders return the event without submitting it, and the ad-screen-size builder returns null for
 * users outside the performance sample.
 */
package flipboard.usage;

import flipboard.model.Ad;
import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SearchResultItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.usage.UsageEvent;

import java.util.HashSet;
import java.util.Set;

public class UsageHelper {
    /**
     * Map a nav source to a usage value.
     */
    public static String mapNavSource(String source) {
        // Only the three listed sources are renamed. Any other value, including null, is returned
        // unchanged.
        if ("masthead".equals(source)) {
            source = "fast_section_switcher";
        } else if ("contentGuide".equals(source)) {
            source = "content_guide";
        } else if ("sectionItem".equals(source)) {
            source = "content_guide_brick";
        }
        return source;
    }

    public static UsageEvent buildItemEvent(UsageEvent.EventCategory category, UsageEvent.EventAction eventAction, Section section, FeedItem item, String navFrom) {
        UsageEvent usageEvent = UsageEvent.create(eventAction, category);
        // A null section skips the section fields, but item must not be null because its fields
        // are read unconditionally below.
        if (section != null) {
            usageEvent.set(UsageEvent.CommonEventData.section_id, section.sectionData.remoteid);
            usageEvent.set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId);
            usageEvent.set(UsageEvent.CommonEventData.type, section.sectionData.feedType);
        }
        usageEvent.set(UsageEvent.CommonEventData.url, item.sourceURL);
        usageEvent.set(UsageEvent.CommonEventData.item_id, item.id);
        usageEvent.set(UsageEvent.CommonEventData.item_type, item.type);
        usageEvent.set(UsageEvent.CommonEventData.display_style, item.getDisplayStyle());
        usageEvent.set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID());
        if (item.referredByItems != null) {
            // Collects the ids of magazines that any referring item was flipped into. The set
            // removes duplicates, and since it is a HashSet the order in the comma-joined list is
            // not fixed.
            Set<String> magazineIds = new HashSet<>();
            for (FeedItem familiarItem : item.referredByItems) {
                if (familiarItem.originalFlip != null && familiarItem.originalFlip.sectionLinks != null) {
                    for (FeedSectionLink sectionLink : familiarItem.originalFlip.sectionLinks) {
                        if (sectionLink.isMagazine()) {
                            magazineIds.add(sectionLink.remoteid);
                        }
                    }
                }
            }

            // The magazine_list field is set only when at least one magazine id was found.
            if (!magazineIds.isEmpty()) {
                usageEvent.set(UsageEvent.CommonEventData.magazine_list, Format.join(",", magazineIds));
            }
        }
        // Ad details are added only to item-category events for items that carry an ad.
        // Section-category events fill the same ad_id, ad_type and referring_section_id keys from
        // the section's last position, description and title, and ad_id is skipped when the
        // position is 0 or less.
        if (category == UsageEvent.EventCategory.item && item.flintAd != null) {
            usageEvent.set(UsageEvent.CommonEventData.ad_id, item.flintAd.ad_id);
            usageEvent.set(UsageEvent.CommonEventData.ad_type, getAdType(item.flintAd));
            if (section != null) {
                usageEvent.set(UsageEvent.CommonEventData.referring_section_id, section.sectionData.remoteid);
            }
        } else if (category == UsageEvent.EventCategory.section && section != null) {
            if (section.lastPosition > 0) {
                usageEvent.set(UsageEvent.CommonEventData.ad_id, section.lastPosition);
            }
            usageEvent.set(UsageEvent.CommonEventData.ad_type, section.lastDescription);
            usageEvent.set(UsageEvent.CommonEventData.referring_section_id, section.lastTitle);
        }
        usageEvent.set(UsageEvent.CommonEventData.server_properties, item.getAdditionalUsage());
        // Paywall fields need a current user whenever the item's content service is a supported
        // one.
        if (Account.isSupportedService(item.contentService)) {
            User user = FlipboardManager.sharedInstance.currentUser;
            String status = user.getEntitlementStatus(item.contentService);
            usageEvent.set(UsageEvent.CommonEventData.partner_paywall_status, status);
            String accessLevel = user.getSubscriptionLevel(item.contentService);
            usageEvent.set(UsageEvent.CommonEventData.partner_paywall_access_level, accessLevel);
        }
        usageEvent.set(UsageEvent.CommonEventData.source, item.getSource());
        usageEvent.set(UsageEvent.CommonEventData.target_id, navFrom);
        return usageEvent;
    }

    public static UsageEvent buildSectionEvent(UsageEvent.EventCategory category, UsageEvent.EventAction eventAction, Section section, String currentPage, String navFrom) {
        UsageEvent usageEvent = UsageEvent.create(eventAction, category);
        if (section != null) {
            usageEvent.set(UsageEvent.CommonEventData.section_id, section.sectionData.remoteid);
            usageEvent.set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId);
        }
        usageEvent.set(UsageEvent.CommonEventData.url, currentPage);
        usageEvent.set(UsageEvent.CommonEventData.target_id, navFrom);
        return usageEvent;
    }

    public static UsageEvent buildMagazineEvent(String navFrom) {
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_flip, UsageEvent.EventCategory.magazine);
        // Counts every magazine of the current user, so currentUser must be non-null.
        int mags = FlipboardManager.sharedInstance.currentUser.getAllMagazines().size();
        usageEvent.set(UsageEvent.CommonEventData.number_items, mags);
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
        return usageEvent;
    }

    public static UsageEvent buildSearchEvent(String term, SearchResultItem searchResultItem, int topResultSelected) {
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search);
        usageEvent.set(UsageEvent.CommonEventData.search_term, term);
        usageEvent.set(UsageEvent.CommonEventData.section_id, searchResultItem.remoteid);
        usageEvent.set("category", searchResultItem.feedType);
        // The search result's feed type and the rank flag go under plain string keys instead of
        // CommonEventData keys, and nav_from is always "main_search".
        usageEvent.set("top_result_selected", Integer.valueOf(topResultSelected));
        usageEvent.set(UsageEvent.CommonEventData.nav_from, "main_search");
        return usageEvent;
    }

    public static String getAdType(Ad ad) {
        String adtype;
        // The checks run in order: a full-page ad wins first. A native ad with an item is then
        // classified as a group, a section or a plain item. Anything else falls back to the ad's
        // own ad_type string.
        if (ad.isFullPage()) {
            adtype = "full_page";
        } else if (ad.isNative() && ad.item != null) {
            if (ad.item.isGroup()) {
                adtype = "promoted_franchise";
            } else if (ad.item.isSection()) {
                adtype = "promoted_magazine";
            } else {
                adtype = "promoted_item";
            }
        } else {
            adtype = ad.ad_type;
        }
        return adtype;
    }

    public static UsageEvent buildAdScreenSizeEvent(int ads, int items, String navFrom) {
        // Stays null for users outside the sample, so callers must check before submitting.
        UsageEvent event = null;
        // Only for sampled users
        if (FlipboardUsageManager.isSampled()) {
            event = UsageEvent.create(UsageEvent.EventAction.ad_screen_size, UsageEvent.EventCategory.general);
            event.set(UsageEvent.CommonEventData.number_items, ads);
            event.set(UsageEvent.CommonEventData.tap_count, items);
            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
            // Ratio of ads to items
            float relativeCount = ((float) ads) / items;
            event.set(UsageEvent.CommonEventData.display_style, String.valueOf(relativeCount));
        }
        return event;
    }

    public static String getCommentaryCountType(FeedItem item) {
        // "no_count" is returned for a missing item or commentary, and also below when both the
        // local and global totals are zero.
        if (item == null || item.commentary == null) {
            return "no_count";
        }
        CommentaryResult.Item commentary = item.commentary;
        boolean hasFacepile = false;
        if (commentary.commentary != null) {
            for (Commentary comment : commentary.commentary) {
                if (comment.isFacepile()) {
                    hasFacepile = true;
                    break;
                }
            }
        }

        boolean hasGlobal = false;
        if (commentary.global != null) {
            // Only consulted when global counts exist. For example local 2/0/1 and global 2/3/1
            // sum to 9, which is not zero, and the global comment count is higher, so hasGlobal
            // becomes true.
            int localTotal = commentary.likeCount + commentary.commentCount + commentary.shareCount;
            int remoteTotal = commentary.global.likeCount + commentary.global.commentCount + commentary.global.shareCount;
            if (localTotal + remoteTotal == 0) {
                return "no_count";
            }
            boolean likesGTLoves = commentary.global.likeCount > commentary.likeCount;
            boolean commentsGTComments = commentary.global.commentCount > commentary.commentCount;
            boolean sharesGTShares = commentary.global.shareCount > commentary.shareCount;
            if (likesGTLoves || commentsGTComments || sharesGTShares) {
                hasGlobal = true;
            }
        }

        String commentCountReport;
        // Combines the two flags into four labels. In the example above, with no facepile comment,
        // the result is "global_nofacepile".
        if (!hasGlobal && !hasFacepile) {
            commentCountReport = "local_nofacepile";
        } else if (!hasGlobal && hasFacepile) {
            commentCountReport = "local_facepile";
        } else if (hasGlobal && !hasFacepile) {
            commentCountReport = "global_nofacepile";
        } else {
            commentCountReport = "global_facepile";
        }
        return commentCountReport;
    }
}
