package flipboard.gui;

class ContentDrawerView$2$2 implements Runnable {
    final ContentDrawerView$2 observer;

    ContentDrawerView$2$2(ContentDrawerView$2 observer) {
        this.observer = observer;
    }

    public void run() {
        // After a failure the key used for the request is restored, so scrolling to the bottom
        // again retries the same page.
        this.observer.adapter.finishLoading();
        this.observer.contentDrawerView.pageKey = this.observer.pageKey;
    }
}
