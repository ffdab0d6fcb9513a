/*
 * Runs remote searches and builds entries for local searching from sections, magazines and
 * accounts. search records the query and search type in public fields, then submits a remote
 * request whose results go to the given observer. LocalSearchableItem copies display fields into a
 * search result item and keeps a lowercased title in searchText for matching.
 */
package flipboard.service;

import flipboard.model.Magazine;
import flipboard.model.SearchResultItem;
import flipboard.model.TocSection;
import flipboard.model.UserService;

import java.util.HashSet;
import java.util.List;

public class FLSearchManager {
    public List<LocalSearchableItem> localItems;
    public String query;
    public Flap.SearchType searchType;

    /**
     * Each request gets the current time as its search id; the tag is used as the see-more key
     * only when non-null.
     */
    public final void search(String query, Flap.SearchType searchType,
                             final Flap.SearchObserver searchObserver, String tag) {
        this.query = query;
        this.searchType = searchType;

        // Perform search remotely
        Flap flap = FlipboardManager.instance.getFlap();
        Flap.SearchRequest request = flap.new SearchRequest(FlipboardManager.instance.user);
        request.query = query;
        request.searchType = searchType;
        request.observer = searchObserver;
        if (tag != null) {
            request.seeMoreKey = tag;
        }
        request.searchId = System.currentTimeMillis();
        request.submit();
    }

    public static boolean isValidQuery(String query) {
        // Null, empty and whitespace-only queries are invalid.
        return query != null && query.trim().length() > 0;
    }

    /**
     * Receives local results together with remote ids that should be left out.
     */
    public interface LocalSearchObserver {
        void onResults(List<SearchResultItem> localSearchableItems, HashSet<String> extraRemoteIdsToExclude);
    }

    public static class LocalSearchableItem extends SearchResultItem {
        public String searchText;

        public LocalSearchableItem(Section section) {
            this.remoteid = section.sectionData.remoteid;
            this.title = section.getDisplayTitle();
            this.imageURL = section.sectionData.getImage();

            TocSection sc = section.sectionData;

            // Topic is checked before magazine, magazine before profile, and anything else counts
            // as a source.
            if (section.isTopic()) {
                this.feedType = FEED_TYPE_TOPIC;;
            } else if (section.isMagazine()) {
                this.feedType = FEED_TYPE_MAGAZINE;
            } else if (section.isProfile()) {
                this.feedType = FEED_TYPE_PROFILE;
            } else {
                this.feedType = FEED_TYPE_SOURCE;
            }

            if (sc != null) {
                // For a service's own section whose service the user is logged into, the
                // description is the account name; if no account is found it stays unset.
                if (section.sectionData != null && section.sectionData.service != null && section.sectionData.service.equals(section.sectionData.remoteid) && section.getUser().isLoggedIn(section.sectionData.service)) {
                    Account account = FlipboardManager.instance.user.getAccount(section.getContentService());
                    if (account != null) {
                        this.description = account.getName();
                    }
                } else {
                    this.description = sc.description;
                }
                this.imageURL = sc.getImage();
                this.service = sc.service;
            }

            StringBuilder searchSb = new StringBuilder();
            if (this.title != null) {
                searchSb.append(this.title);
            }
            // Only the title is searched; a null title gives an empty search text.
            this.searchText = searchSb.toString().toLowerCase();
        }

        public LocalSearchableItem(Magazine magazine) {
            this.remoteid = magazine.remoteid;
            this.title = magazine.title;
            this.imageURL = magazine.imageURL;
            this.description = magazine.description;
            this.feedType = FEED_TYPE_MAGAZINE;

            StringBuilder searchSb = new StringBuilder();
            if (this.title != null) {
                searchSb.append(this.title);
            }
            this.searchText = searchSb.toString().toLowerCase();

        }

        public LocalSearchableItem(Account account) {
            UserService us = account.userService;

            // Flipboard accounts use the profile section's remote id; other services use the user
            // service's own remote id.
            if ("flipboard".equals(account.getService())) {
                this.remoteid = us.profileSection.remoteid;
            } else {
                this.remoteid = us.remoteid;
            }
            this.title = account.getName();
            this.description = account.userService.screenname;
            this.imageURL = us.getProfileImage();
            this.feedType = FEED_TYPE_PROFILE;

            StringBuilder sb = new StringBuilder();
            if (this.title != null) {
                sb.append(this.title);
            }
            this.service = us.name;
            this.searchText = sb.toString().toLowerCase();
        }
    }


}
