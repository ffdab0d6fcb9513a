/*
 * Builds a new item list from the fragment's debug items, when present, followed by the section's
 * loaded items, and hands it to the fragment for processing.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;

import java.util.ArrayList;
import java.util.List;

class SectionFragmentRefreshItemsRunnable implements Runnable {
    final SectionFragment fragment;

    SectionFragmentRefreshItemsRunnable(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        List<FeedItem> newItems = new ArrayList();
        if (fragment.debugItems != null) {
            // Debug items are added first, so they lead the list.
            newItems.addAll(fragment.debugItems);
        }
        newItems.addAll(fragment.section.ensureItemsLoaded());
        fragment.processNewItems(newItems, true);
    }
}
