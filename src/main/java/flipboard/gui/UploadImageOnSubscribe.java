/*
 * When subscribed, caches the URL held by UploadImageFunc as a share image for the controller's
 * activity. It then delivers the cached URL, or an error, on the main thread through
 * UploadImageResultRunnable.
 */
package flipboard.gui;

import flipboard.service.FlipboardManager;
import flipboard.util.ShareHelper;

import rx.Observable;
import rx.Subscriber;

class UploadImageOnSubscribe implements Observable.OnSubscribe {
    final UploadImageFunc uploadImageFunc;

    UploadImageOnSubscribe(UploadImageFunc uploadImageFunc) {
        this.uploadImageFunc = uploadImageFunc;
    }

    @Override
    public void call(Object o) {
        final Subscriber subscriber = (Subscriber) o;
        // Caching runs on the subscribing thread before anything is posted.
        final String cachedUrl = ShareHelper.cacheShareImage(uploadImageFunc.controller.activity, uploadImageFunc.url);
        FlipboardManager manager = FlipboardManager.sharedInstance;
        subscriber.onStart();
        manager.runOnMainThread(new UploadImageResultRunnable(this, subscriber, cachedUrl));
    }
}
