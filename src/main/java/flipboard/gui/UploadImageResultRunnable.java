/*
 * Delivers the cached image URL on the main thread: one value and then completion when caching
 * produced a URL, an error when it returned null.
 */
package flipboard.gui;

import rx.Subscriber;

class UploadImageResultRunnable implements Runnable {
    final UploadImageOnSubscribe onSubscribe;
    final Subscriber subscriber;
    final String cachedUrl;

    UploadImageResultRunnable(UploadImageOnSubscribe onSubscribe, Subscriber subscriber, String cachedUrl) {
        this.onSubscribe = onSubscribe;
        this.subscriber = subscriber;
        this.cachedUrl = cachedUrl;
    }

    @Override
    public void run() {
        // Nothing is delivered if the subscriber unsubscribed while the work was pending.
        if (!this.subscriber.isUnsubscribed()) {
            if (null != this.cachedUrl) {
                this.subscriber.onNext(this.cachedUrl);
                this.subscriber.onCompleted();
            } else {
                this.subscriber.onError(null);
            }
        }

    }
}
