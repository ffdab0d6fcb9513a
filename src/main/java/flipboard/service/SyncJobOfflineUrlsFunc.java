package flipboard.service;

import flipboard.model.FeedItem;

import rx.Observable;
import rx.functions.Func1;

/**
 * Yields the URLs an item needs for reading offline (its article pages and their resources).
 */
class SyncJobOfflineUrlsFunc implements Func1 {
    final SyncJob syncJob;

    SyncJobOfflineUrlsFunc(SyncJob syncJob) {
        this.syncJob = syncJob;
    }

    @Override
    public Object call(Object item) {
        return Observable.from(ItemUtil.getUrlsForMinimalOffline((FeedItem) item, true));
    }
}
