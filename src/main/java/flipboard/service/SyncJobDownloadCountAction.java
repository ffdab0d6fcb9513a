package flipboard.service;

import rx.functions.Action1;

/**
 * Counts each finished download, failed or not, towards the progress.
 */
class SyncJobDownloadCountAction implements Action1 {
    final SyncJob syncJob;

    SyncJobDownloadCountAction(SyncJob syncJob) {
        this.syncJob = syncJob;
    }

    @Override
    public void call(Object result) {
        syncJob.completedItems++;
        syncJob.updateProgress();
    }
}
