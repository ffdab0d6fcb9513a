/*
 * flatMap step that expands a FeedItem into zero, one or two image URLs: the item's best image for
 * the screen size and the primary item's author image. They are emitted as an observable, in that
 * order, for the next load step.
 */
package flipboard.service;

import flipboard.app.FlipboardApplication;
import flipboard.model.FeedItem;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

class SyncJobImageUrlsFunc implements Func1 {
    final SyncJob syncJob;

    SyncJobImageUrlsFunc(SyncJob syncJob) {
        this.syncJob = syncJob;
    }

    @Override
    public Object call(Object o) {
        FeedItem item = (FeedItem) o;
        List<String> urls = new ArrayList<String>(2);
        String url = item.getBestUrl(FlipboardApplication.instance.screenWidth, FlipboardApplication.instance.screenHeight);
        if (url != null) {
            urls.add(url);
        }
        FeedItem parentItem = item.getPrimaryItem();
        // Each link in the chain is null-checked; any missing one skips only the author image and
        // keeps the item's own URL.
        if (parentItem != null && parentItem.authorImage != null && parentItem.authorImage.getImage() != null) {
            urls.add(parentItem.authorImage.getImage());
        }
        return Observable.from(urls);
    }
}
