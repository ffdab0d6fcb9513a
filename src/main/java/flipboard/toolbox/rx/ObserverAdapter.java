package flipboard.toolbox.rx;

import rx.Observer;

/**
 * An Observer that does nothing with what it hears, errors included; subclasses override the
 * parts they need.
 */
public class ObserverAdapter<T> implements Observer<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
