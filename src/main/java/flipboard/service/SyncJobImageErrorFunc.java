package flipboard.service;

import rx.functions.Func1;

/**
 * A failed image download yields null, so it does not end the other downloads of the sync.
 */
class SyncJobImageErrorFunc implements Func1 {
    final SyncJobImageLoadFunc loadFunc;

    SyncJobImageErrorFunc(SyncJobImageLoadFunc loadFunc) {
        this.loadFunc = loadFunc;
    }

    @Override
    public Object call(Object throwable) {
        SyncJob.log.info("image download failed: %s", throwable);
        return null;
    }
}
