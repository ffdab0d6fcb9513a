/*
 * Parses a remotely watched file as a JSON list of strings and stores the result in the manager's
 * trendingSearches.
 */
package flipboard.service;

import flipboard.json.JsonSerializationWrapper;
import flipboard.json.TypeDescriptor;

import java.util.List;

class FlipboardManagerTrendingSearchesObserver implements RemoteWatchedFile.Observer {
    final FlipboardManager manager;

    FlipboardManagerTrendingSearchesObserver(FlipboardManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onLoad(String file, byte[] bytes, boolean wasServerVersionNewer) {
        // The empty braces create an anonymous subclass, so the List<String> type argument
        // survives erasure and reaches the JSON parser.
        TypeDescriptor<List<String>> descriptor = new TypeDescriptor<List<String>>() {
        };
        // The field is replaced on every load, whether or not wasServerVersionNewer is set.
        this.manager.trendingSearches = JsonSerializationWrapper.fromJson(bytes, descriptor);
    }

    /**
     * On error or maintenance, trendingSearches keeps its last value.
     */
    @Override
    public final void onError(String file) {
        FlipboardManager.log.warn("fail loading trendingSearches: %s", file);
    }

    @Override
    public final void onMaintenance(String file) {
        FlipboardManager.log.warn("fail loading trendingSearches, maintenance: %s", file);
    }
}
