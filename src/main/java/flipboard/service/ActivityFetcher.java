/*
 * Serves commentary for item ids from a cache of JSON strings that evicts the least recently used
 * entry, and at the same time asks the server about ids not already in flight. The caller's
 * observer gets the cached answer first. It gets the server answer later, through
 * ActivityFetcherCommentaryObserver, which refills the cache and releases the pending ids.
 */
package flipboard.service;

import flipboard.json.JsonSerializationWrapper;
import flipboard.model.CommentaryResult;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityFetcher {

    static final Log logger = Log.forName("activity");

    /**
     * Ids with a server request in flight; the value is just the id again, used as a set.
     */
    final ConcurrentHashMap<String, String> pendingRequests = new ConcurrentHashMap<String, String>();

    /**
     * Access order (the third constructor argument is true) makes removeEldestEntry drop the least
     * recently used entry once the map passes 1000 entries. The map is wrapped as synchronized
     * because observers write to it from callbacks.
     */
    final Map<String, String> resultCache = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(100, 1, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 1000;
                }
            });

    /**
     * Answers at once from the cache, then asks the server for the ids not already asked for (a
     * cached answer may be stale); its answer reaches the observer too.
     */
    final void fetch(List<String> ids, Flap.CommentaryObserver observer) {
        fetchCommentary(ids, observer);
        List<String> unasked = new ArrayList<String>();
        for (String id : ids) {
            // putIfAbsent returns null only for the first caller, so two overlapping fetches do
            // not request the same id twice.
            if (pendingRequests.putIfAbsent(id, id) == null) {
                unasked.add(id);
            }
        }
        if (!unasked.isEmpty()) {
            FlipboardManager manager = FlipboardManager.sharedInstance;
            manager.fetchActivity(manager.currentUser, unasked, new ActivityFetcherCommentaryObserver(this, unasked, observer));
        }
    }

    final void fetchCommentary(final List<String> ids, Flap.CommentaryObserver observer) {
        // With a null or empty list, the observer is not notified at all.
        if (ids == null || ids.size() == 0) {
            return;
        }

        List<CommentaryResult.Item> cachedItems = new ArrayList<CommentaryResult.Item>();

        int cachedCount = 0;
        for (final String id : ids) {
            String json = resultCache.get(id);
            if (json != null) {
                // serve from cache
                CommentaryResult.Item cachedItem = JsonSerializationWrapper.fromJson(json, CommentaryResult.Item.class);
                // Cached entries are given ttl 60.
                cachedItem.ttl = 60;
                cachedItems.add(cachedItem);
                cachedCount++;
                continue;
            }

            // Ids missing from the cache still appear as placeholder items carrying only the id
            // and ttl 10, so the result holds one item per requested id.
            CommentaryResult.Item item = CommentaryResult.Item.make();
            item.id = id;
            item.ttl = 10;
            cachedItems.add(item);
        }

        if (cachedCount > 0) {
            logger.info("found %,d cached entries of %,d", cachedCount, ids.size());
        }

        CommentaryResult cachedResult = new CommentaryResult();
        cachedResult.items = cachedItems;
        observer.notifySuccess(cachedResult);
    }
}
