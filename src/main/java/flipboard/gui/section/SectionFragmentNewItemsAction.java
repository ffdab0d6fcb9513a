/*
 * Handles a batch of new feed items. The fragment processes a non-empty list. An empty list starts
 * a section update whose callback later shows the empty-feed dialog on the main thread.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;

import java.util.List;

import rx.functions.Action1;

class SectionFragmentNewItemsAction implements Action1<List<FeedItem>> {
    final SectionFragment fragment;

    SectionFragmentNewItemsAction(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void call(List<FeedItem> newItems) {
        if (!newItems.isEmpty()) {
            fragment.processNewItems(newItems, true);
        } else { // no items: request an update instead
            SectionFragmentEmptyFeedCallback cb = new SectionFragmentEmptyFeedCallback(this);
            fragment.section.requestUpdate(false, cb, null, -1);
        }
    }
}
