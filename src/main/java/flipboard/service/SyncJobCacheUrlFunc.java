package flipboard.service;

import android.util.Pair;

import flipboard.util.Download;

import rx.functions.Func1;

/**
 * Downloads one URL into the HTTP cache; like images, it is added to the total before it starts.
 */
class SyncJobCacheUrlFunc implements Func1 {
    final SyncJob syncJob;

    SyncJobCacheUrlFunc(SyncJob syncJob) {
        this.syncJob = syncJob;
    }

    @Override
    public Object call(Object url) {
        syncJob.totalItems++;
        syncJob.updateProgress();
        return Download.fetchBytes((String) url).onErrorReturn(new Func1<Throwable, Pair<byte[], String>>() {
            @Override
            public Pair<byte[], String> call(Throwable throwable) {
                SyncJob.log.info("download failed: %s", throwable);
                return null;
            }
        });
    }
}
