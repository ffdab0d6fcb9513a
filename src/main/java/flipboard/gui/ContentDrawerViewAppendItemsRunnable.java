/*
 * Applies a successful section-list page on the main thread. It appends each returned item, ends
 * the loading state and stores the next page key, so a null key from the result stops further
 * paging.
 */
package flipboard.gui;

import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;

class ContentDrawerViewAppendItemsRunnable implements Runnable {
    final ContentDrawerViewSectionListObserver observer;
    final SectionListResult result;

    ContentDrawerViewAppendItemsRunnable(ContentDrawerViewSectionListObserver observer, SectionListResult result) {
        this.observer = observer;
        this.result = result;
    }

    public void run() {
        if (this.result.getItems() != null) {
            for (ContentDrawerListItem addItem : this.result.getItems()) {
                this.observer.adapter.addItem(addItem);
            }
        }
        this.observer.adapter.finishLoading();
        this.observer.contentDrawerView.pageKey = this.result.pageKey;
    }
}
