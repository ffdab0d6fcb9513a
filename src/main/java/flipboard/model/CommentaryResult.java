package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.Account;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity of items: one Item per requested id.
 */
public class CommentaryResult extends JsonSerializable {
    public List<Item> items;

    /**
     * The profile metrics of the first item, if any.
     */
    public List<Metric> getProfileMetrics() {
        return items != null && !items.isEmpty() ? items.get(0).profileMetrics : null;
    }

    /**
     * Counts, paging keys and the entries (comments, likes, shares) of one item. ttl is in seconds.
     */
    public static class Item extends JsonSerializable implements CommentaryObject {
        public String id;
        public int ttl;
        public List<Commentary> commentary;
        public int commentCount;
        public int likeCount;
        public int shareCount;
        public String commentsPageKey;
        public String likesPageKey;
        public String sharesPageKey;
        public int authorFollowerCount;
        public int subscribersCount;
        public List<Metric> profileMetrics;
        /**
         * Counts across all services, where the server has them.
         */
        public Item global;
        /**
         * The item this activity belongs to, set when its comments are shown.
         */
        public transient FeedItem item;

        public static Item make() {
            Item item = new Item();
            item.commentary = new ArrayList<>();
            return item;
        }

        private boolean has(String type, Account account) {
            if (account != null && commentary != null) {
                for (Commentary c : commentary) {
                    if (type.equals(c.type) && account.userService.userid != null && account.userService.userid.equals(c.userid)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Adds or removes the account's own entry of the type; returns the change of the count.
         */
        private int set(String type, boolean on, Account account) {
            if (on == has(type, account) || account == null) {
                return 0;
            }
            if (on) {
                if (commentary == null) {
                    commentary = new ArrayList<>();
                }
                Commentary c = new Commentary();
                c.type = type;
                c.userid = account.userService.userid;
                c.service = account.userService.service;
                c.authorDisplayName = account.userService.name;
                c.authorUsername = account.userService.screenname;
                c.authorImage = new Image(account.userService.getProfileImage(), null, null, null, null, null);
                c.dateCreated = System.currentTimeMillis() / 1000;
                commentary.add(0, c);
                return 1;
            }
            for (Iterator<Commentary> it = commentary.iterator(); it.hasNext(); ) {
                Commentary c = it.next();
                if (type.equals(c.type) && account.userService.userid.equals(c.userid)) {
                    it.remove();
                }
            }
            return -1;
        }

        public boolean isLiked(Account account) {
            return has("like", account);
        }

        public void setLiked(boolean liked, Account account) {
            likeCount += set("like", liked, account);
        }

        public void setShared(boolean shared, Account account) {
            shareCount += set("share", shared, account);
        }

        /**
         * The count of "likes", "comments" or "shares"; with useGlobal the global count where it
         * is larger.
         */
        public int getCountForType(String type, boolean useGlobal) {
            int count = "likes".equals(type) ? likeCount : "comments".equals(type) ? commentCount : "shares".equals(type) ? shareCount : 0;
            return useGlobal && global != null ? Math.max(count, global.getCountForType(type, false)) : count;
        }

        public boolean anyActivity() {
            return commentCount > 0 || likeCount > 0 || shareCount > 0;
        }

        public boolean hasChanged(Item activity) {
            return commentCount != activity.commentCount || likeCount != activity.likeCount || shareCount != activity.shareCount
                    || (activity.commentary != null && (commentary == null || commentary.size() != activity.commentary.size()));
        }

        /**
         * The fetched activity, keeping this item's entries and owner where it has none.
         */
        public Item withActivity(Item activity) {
            if (activity.commentary == null) {
                activity.commentary = commentary;
            }
            if (activity.item == null) {
                activity.item = item;
            }
            return activity;
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Item getCommentaryResultItem() {
            return this;
        }

        @Override
        public Commentary getComment() {
            return null;
        }
    }
}
