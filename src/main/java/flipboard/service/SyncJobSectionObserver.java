/*
 * Watches each section that SyncJob.requestSections submits. When the section reports its end
 * message, this observer detaches itself and decrements pendingSections. It then starts one
 * activity fetch for the items that need it and subscribes to a merged stream of image loads and
 * offline URL caching. Each element of that stream is counted by SyncJobDownloadCountAction.
 */
package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.toolbox.Observer;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

class SyncJobSectionObserver implements Observer {
    final SyncJob syncJob;

    SyncJobSectionObserver(SyncJob syncJob) {
        this.syncJob = syncJob;
    }

    @Override
    public final void onNotify(final Object instance, final Object message, Object messageInfo) {
        final Section section = (Section) instance;
        // Other messages are ignored. Removing the observer first keeps a later end message from
        // counting the same section twice.
        if (((Section.Message) message).isEndMessage()) {
            section.removeObserver(this);
            final SyncJob syncJob = this.syncJob;
            SyncJob.log.info("updated %s, %s, %s", section.databaseId, section.sectionData.remoteid, section.getDisplayTitle());
            syncJob.pendingSections--;
            final long now = System.currentTimeMillis();
            List<String> ids = new ArrayList<String>();
            if (section.items != null) {
                for (FeedItem item : section.items) {
                    if (item.shouldFetchActivity(now)) {
                        ids.add(item.getActivityId());
                    }
                }
            }
            // Raised even when ids is empty, so each finished section counts exactly one activity
            // fetch.
            syncJob.pendingActivityFetches++;
            FlipboardManager.sharedInstance.fetchActivityForIds(ids, new SyncJobActivityFetchObserver(syncJob));
            // A section with no items gets an empty stream, which still completes at once for the
            // subscriber.
            Observable images = Observable.empty();
            if (section.items != null) {
                images = Observable.merge(
                        Observable.from(section.items).flatMap(new SyncJobImageUrlsFunc(syncJob)).flatMap(new SyncJobImageLoadFunc(syncJob)),
                        Observable.from(section.items).flatMap(new SyncJobOfflineUrlsFunc(syncJob)).flatMap(new SyncJobCacheUrlFunc(syncJob))
                ).doOnNext(new SyncJobDownloadCountAction(syncJob));
            }

            images.subscribe(new SyncJobSectionDownloadsSubscriber(this));
        }
    }
}
