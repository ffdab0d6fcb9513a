/*
 * Wraps a caller's observer for one server request. On success, it stores each returned item's
 * JSON in the fetcher's cache under the item id, then forwards the result. Either outcome releases
 * the request's ids from the fetcher's pending set.
 */
package flipboard.service;

import flipboard.json.JsonSerializationWrapper;
import flipboard.model.CommentaryResult;

import java.util.Iterator;
import java.util.List;

class ActivityFetcherCommentaryObserver implements Flap.CommentaryObserver {
    final ActivityFetcher fetcher;
    /**
     * Exactly the ids sent in this request; only these are removed from the pending set.
     */
    final List ids;
    final Flap.CommentaryObserver observer;

    ActivityFetcherCommentaryObserver(ActivityFetcher fetcher, List ids, Flap.CommentaryObserver observer) {
        this.fetcher = fetcher;
        this.ids = ids;
        this.observer = observer;
    }

    @Override
    public final void notifySuccess(CommentaryResult cr) {
        // On success or failure alike, pending ids are cleared at once on the background handler,
        // so a later fetch (a refresh) gets the server's answer after the cached one.
        removePending();

        ActivityFetcher activityFetcher = fetcher;
        if (cr != null && cr.items != null) {
            for (CommentaryResult.Item item : cr.items) {
                String json = JsonSerializationWrapper.toJson(item);
                // Overwrites any older JSON for the id, so the next fetch serves the fresher
                // answer from the cache.
                activityFetcher.resultCache.put(item.id, json);
            }
        }

        observer.notifySuccess(cr);
    }

    private void removePending() {
        // The removal is posted with zero delay to the background handler rather than done inline.
        FlipboardManager.sharedInstance.postToBackgroundHandler(0, new Runnable() {
            @Override
            public void run() {
                Iterator iterator = ids.iterator();
                while (iterator.hasNext()) {
                    fetcher.pendingRequests.remove((String) iterator.next());
                }
            }
        });
    }

    @Override
    public final void notifyFailure(String message) {
        // On failure, the cache is left unchanged and only the pending ids are released.
        removePending();
        observer.notifyFailure(message);
    }
}
