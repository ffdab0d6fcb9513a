package flipboard.io;

import rx.Observable;

/**
 * Marks the requests of the observable as background requests: while one runs, the count of
 * background requests lets requests through the network-paused check.
 */
class NetworkManagerBackgroundTransformer<T> implements Observable.Transformer<T, T> {
    final NetworkManager manager;
    final String url;

    NetworkManagerBackgroundTransformer(NetworkManager manager, String url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public Observable<T> call(Observable<T> observable) {
        return observable.doOnSubscribe(new NetworkManagerBackgroundStartAction(this)).doOnUnsubscribe(new NetworkManagerBackgroundEndAction(this));
    }
}
