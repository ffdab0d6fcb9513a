package flipboard.service;

import android.util.Pair;

import rx.Subscriber;

/**
 * Sums the bytes a section's downloads brought; once they are all done the job may be complete.
 */
class SyncJobSectionDownloadsSubscriber extends Subscriber<Object> {
    final SyncJobSectionObserver sectionObserver;
    long bytes;

    SyncJobSectionDownloadsSubscriber(SyncJobSectionObserver sectionObserver) {
        this.sectionObserver = sectionObserver;
    }

    @Override
    public void onNext(Object result) {
        if (result instanceof Pair && ((Pair) result).first instanceof byte[]) {
            bytes += ((byte[]) ((Pair) result).first).length;
        }
    }

    @Override
    public void onCompleted() {
        sectionObserver.syncJob.checkCompleted(bytes);
    }

    @Override
    public void onError(Throwable e) {
        SyncJob.log.info("sync downloads failed: %s", e);
        sectionObserver.syncJob.onSyncFailed();
    }
}
