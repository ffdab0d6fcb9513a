package flipboard.usage;

import flipboard.model.FeedItem;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Usage events of what the user reads.
 */
public class UsageTracker {
    /** An item was opened to be read. */
    public static void trackItemOpened(FeedItem item) {
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.item_id, item.id)
                .set(UsageEvent.CommonEventData.url, item.sourceURL)
                .submit();
    }
}
