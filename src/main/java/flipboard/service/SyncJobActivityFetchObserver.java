package flipboard.service;

import flipboard.model.CommentaryResult;

/**
 * Hears the activity fetch of one section; either outcome ends it.
 */
class SyncJobActivityFetchObserver implements Flap.CommentaryObserver {
    final SyncJob syncJob;

    SyncJobActivityFetchObserver(SyncJob syncJob) {
        this.syncJob = syncJob;
    }

    @Override
    public final void notifySuccess(CommentaryResult result) {
        syncJob.pendingActivityFetches--;
        syncJob.checkCompleted(0);
    }

    @Override
    public final void notifyFailure(String message) {
        SyncJob.log.info("activity fetch failed: %s", message);
        syncJob.pendingActivityFetches--;
        syncJob.checkCompleted(0);
    }
}
