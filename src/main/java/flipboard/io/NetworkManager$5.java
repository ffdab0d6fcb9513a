package flipboard.io;

import rx.Observable;

/**
 * Marks the requests of the observable as background requests: while one runs, the count of
 * background requests lets requests through the network-paused check.
 */
class NetworkManager$5<T> implements Observable.Transformer<T, T> {
    final NetworkManager this$0;
    final String val$url;

    NetworkManager$5(NetworkManager this$0, String url) {
        this.this$0 = this$0;
        this.val$url = url;
    }

    @Override
    public Observable<T> call(Observable<T> observable) {
        return observable.doOnSubscribe(new NetworkManager$5$2(this)).doOnUnsubscribe(new NetworkManager$5$1(this));
    }
}
