package flipboard.service;

import rx.functions.Func1;

/**
 * A failed image download yields null, so it does not end the other downloads of the sync.
 */
class SyncJob$5$1 implements Func1 {
    final SyncJob$5 this$1;

    SyncJob$5$1(SyncJob$5 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public Object call(Object throwable) {
        SyncJob.log.info("image download failed: %s", throwable);
        return null;
    }
}
