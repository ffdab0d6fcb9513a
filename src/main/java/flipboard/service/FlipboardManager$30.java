package flipboard.service;

import flipboard.json.JsonSerializationWrapper;
import flipboard.json.TypeDescriptor;

import java.util.List;

class FlipboardManager$30 implements RemoteWatchedFile.Observer {
    final /* synthetic */ FlipboardManager this$0;

    FlipboardManager$30(FlipboardManager this$0) {
        this.this$0 = this$0;
    }

    /**
     * The anonymous TypeDescriptor subclass keeps List<String> available to the parser at runtime.
     * The list is replaced on every load, whatever wasServerVersionNewer says.
     */
    @Override
    public final void onLoad(String file, byte[] bytes, boolean wasServerVersionNewer) {
        TypeDescriptor<List<String>> descriptor = new TypeDescriptor<List<String>>() {
        };
        this.this$0.trendingSearches = JsonSerializationWrapper.fromJson(bytes, descriptor);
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
