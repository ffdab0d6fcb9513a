package flipboard.gui;

import flipboard.model.SectionListResult;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

/**
 * Handles the answer to one section-list request. Both outcomes are posted to the main thread
 * because they touch the adapter and the view.
 */
class ContentDrawerView$2 implements Flap.SectionListObserver {
    final ContentDrawerListItemAdapter adapter;
    final ContentDrawerView contentDrawerView;
    /**
     * The key this request was made with. It is put back on failure.
     */
    final String pageKey;

    ContentDrawerView$2(ContentDrawerView contentDrawerView, ContentDrawerListItemAdapter contentDrawerListItemAdapter, String str) {
        this.contentDrawerView = contentDrawerView;
        this.adapter = contentDrawerListItemAdapter;
        this.pageKey = str;
    }

    @Override
    public final void notifySuccess(final SectionListResult sectionListResult) {
        FlipboardManager.sharedInstance.runOnMainThread(new ContentDrawerView$2$1(this, sectionListResult));
    }

    @Override
    public final void notifyFailure(String str) {
        FlipboardManager.sharedInstance.runOnMainThread(new ContentDrawerView$2$2(this));
    }
}
