/*
 * After a failed page request, ends the loading state and puts back the requested page key, so the
 * next scroll to the end retries it.
 */
package flipboard.gui;

class ContentDrawerViewLoadFailedRunnable implements Runnable {
    final ContentDrawerViewSectionListObserver observer;

    ContentDrawerViewLoadFailedRunnable(ContentDrawerViewSectionListObserver observer) {
        this.observer = observer;
    }

    public void run() {
        this.observer.adapter.finishLoading();
        this.observer.contentDrawerView.pageKey = this.observer.pageKey;
    }
}
