package flipboard.io;

import rx.functions.Action0;

/**
 * Runs when a background request starts. A count above zero lets requests through the pause check.
 */
class NetworkManagerBackgroundStartAction implements Action0 {
    final NetworkManagerBackgroundTransformer transformer;

    NetworkManagerBackgroundStartAction(NetworkManagerBackgroundTransformer transformer) {
        this.transformer = transformer;
    }

    @Override // rx.functions.Action0
    public void call() {
        int addAndGet = this.transformer.manager.backgroundRequests.addAndGet(1);
        NetworkManager.log.info("Starting background request, count is %s (%s)", Integer.valueOf(addAndGet), this.transformer.url);
    }
}
