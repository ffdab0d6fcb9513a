package flipboard.io;

import rx.functions.Action0;

/**
 * Runs when a background request starts. A count above zero lets requests through the pause check.
 */
class NetworkManager$5$2 implements Action0 {
    final NetworkManager$5 this$1;

    NetworkManager$5$2(NetworkManager$5 this$1) {
        this.this$1 = this$1;
    }

    @Override // rx.functions.Action0
    public void call() {
        int addAndGet = this.this$1.this$0.backgroundRequests.addAndGet(1);
        NetworkManager.log.info("Starting background request, count is %s (%s)", Integer.valueOf(addAndGet), this.this$1.val$url);
    }
}
