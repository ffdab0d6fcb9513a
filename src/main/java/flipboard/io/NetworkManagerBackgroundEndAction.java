package flipboard.io;

import rx.functions.Action0;

/**
 * Runs when a background request ends. It must pair with one increment from the start action.
 */
class NetworkManagerBackgroundEndAction implements Action0 {
    final NetworkManagerBackgroundTransformer transformer;

    NetworkManagerBackgroundEndAction(NetworkManagerBackgroundTransformer transformer) {
        this.transformer = transformer;
    }

    @Override // rx.functions.Action0
    public void call() {
        int decrementAndGet = this.transformer.manager.backgroundRequests.decrementAndGet();
        NetworkManager.log.info("Ending background request, count is %s (%s)", Integer.valueOf(decrementAndGet), this.transformer.url);
    }
}
