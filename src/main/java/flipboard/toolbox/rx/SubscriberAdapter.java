package flipboard.toolbox.rx;

import rx.Subscriber;

/**
 * A Subscriber that does nothing with what it hears, errors included; subclasses override the
 * parts they need.
 */
public class SubscriberAdapter<T> extends Subscriber<T> {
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
