package flipboard.service;

import android.util.Pair;

import rx.Subscriber;

/**
 * Sums the bytes a section's downloads brought; once they are all done the job may be complete.
 */
class SyncJob$10$1 extends Subscriber<Object> {
    final SyncJob$10 this$0;
    long bytes;

    SyncJob$10$1(SyncJob$10 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onNext(Object result) {
        if (result instanceof Pair && ((Pair) result).first instanceof byte[]) {
            bytes += ((byte[]) ((Pair) result).first).length;
        }
    }

    @Override
    public void onCompleted() {
        this$0.syncJob.checkCompleted(bytes);
    }

    @Override
    public void onError(Throwable e) {
        SyncJob.log.info("sync downloads failed: %s", e);
        this$0.syncJob.onSyncFailed();
    }
}
