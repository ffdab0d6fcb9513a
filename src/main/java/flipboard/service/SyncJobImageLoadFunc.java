/*
 * flatMap step that, for each image URL, counts one more item, refreshes the progress dialog and
 * returns an observable of the image bytes. Load errors are turned into a value by
 * SyncJobImageErrorFunc, so one failed image does not end the merged stream.
 */
package flipboard.service;

import flipboard.app.FlipboardApplication;
import flipboard.util.Load;

import rx.functions.Func1;

class SyncJobImageLoadFunc implements Func1 {
    final SyncJob syncJob;

    SyncJobImageLoadFunc(SyncJob syncJob) {
        this.syncJob = syncJob;
    }

    @Override
    public Object call(Object o) {
        String imageUrl = (String) o;
        // totalItems grows as each URL is reached, so the progress percent can drop as more images
        // are found.
        syncJob.totalItems++;
        syncJob.updateProgress();
        return Load.newLoader(FlipboardApplication.instance).load(imageUrl).getBytes()
                .onErrorReturn(new SyncJobImageErrorFunc(this));
    }
}
