/*
 * Receives the Flap section-list callbacks for one page request and hands both outcomes to the
 * main thread as runnables. It keeps the adapter captured when the request was made and the
 * requested page key, which the failure path restores for a retry.
 */
package flipboard.gui;

import flipboard.model.SectionListResult;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

class ContentDrawerViewSectionListObserver implements Flap.SectionListObserver {
    final ContentDrawerListItemAdapter adapter;
    final ContentDrawerView contentDrawerView;
    final String pageKey;

    ContentDrawerViewSectionListObserver(ContentDrawerView contentDrawerView, ContentDrawerListItemAdapter adapter, String pageKey) {
        this.contentDrawerView = contentDrawerView;
        this.adapter = adapter;
        this.pageKey = pageKey;
    }

    @Override
    public final void notifySuccess(final SectionListResult sectionListResult) {
        FlipboardManager.sharedInstance.runOnMainThread(new ContentDrawerViewAppendItemsRunnable(this, sectionListResult));
    }

    @Override
    public final void notifyFailure(String message) {
        FlipboardManager.sharedInstance.runOnMainThread(new ContentDrawerViewLoadFailedRunnable(this));
    }
}
