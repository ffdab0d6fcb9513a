package flipboard.gui;

import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;

/**
 * Runs on the main thread and appends the loaded items.
 */
class ContentDrawerView$2$1 implements Runnable {
    final ContentDrawerView$2 observer;
    final SectionListResult result;

    ContentDrawerView$2$1(ContentDrawerView$2 observer, SectionListResult sectionListResult) {
        this.observer = observer;
        this.result = sectionListResult;
    }

    public void run() {
        if (this.result.getItems() != null) {
            for (ContentDrawerListItem addItem : this.result.getItems()) {
                this.observer.adapter.addItem(addItem);
            }
            // finishLoading is called only when the result has items.
            this.observer.adapter.finishLoading();
        }
        // The result's key becomes the next page key. A null key stops further loading, because
        // onScroll requires a key.
        this.observer.contentDrawerView.pageKey = this.result.pageKey;
    }
}
