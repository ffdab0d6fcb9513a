package flipboard.io;

import rx.functions.Action0;

/**
 * Runs when a background request ends. It must pair with one increment from the start action.
 */
class NetworkManager$5$1 implements Action0 {
    final NetworkManager$5 this$1;

    NetworkManager$5$1(NetworkManager$5 this$1) {
        this.this$1 = this$1;
    }

    @Override // rx.functions.Action0
    public void call() {
        int decrementAndGet = this.this$1.this$0.backgroundRequests.decrementAndGet();
        NetworkManager.log.info("Ending background request, count is %s (%s)", Integer.valueOf(decrementAndGet), this.this$1.val$url);
    }
}
