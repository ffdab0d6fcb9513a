package flipboard.gui.notifications;

import flipboard.model.FeedItem;

/**
 * A row of the notifications lists. type is the adapter's view type: 0 a notification (feedItem),
 * 1 a section title (title), 2 the loading row, 3 the error or see-all row.
 */
class NotificationItem {
    final int type;
    FeedItem feedItem;
    String title;

    private NotificationItem(int type) {
        this.type = type;
    }

    static NotificationItem fromFeedItem(FeedItem item) {
        NotificationItem notificationItem = new NotificationItem(0);
        notificationItem.feedItem = item;
        return notificationItem;
    }

    /** The row that loads the next page of notifications when it is shown. */
    static NotificationItem createFooterItem() {
        return new NotificationItem(2);
    }

    static NotificationItem createSeeAllItem() {
        return new NotificationItem(3);
    }
}
