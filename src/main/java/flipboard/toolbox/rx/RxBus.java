/*
 * Event bus over a PublishSubject: post pushes an event to the current subscribers, observe yields
 * every event, and observeOf only those whose enum type matches one of the given constants.
 */
package flipboard.toolbox.rx;

import rx.Observable;
import rx.functions.Func1;
import rx.internal.operators.OperatorOnBackpressureBuffer;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public final class RxBus<T extends RxBus.Event<M>, M extends Enum> {

    public interface Event<M extends Enum> {
        M getType();
    }

    public final Subject<T, T> subject;

    public RxBus() {
        // Serialising makes onNext calls from different threads reach subscribers one at a time.
        subject = PublishSubject.<T>create().toSerialized();
    }

    public final void post(T event) {
        subject.onNext(event);
    }

    public final Observable<T> observe() {
        return subject.lift(OperatorOnBackpressureBuffer.instance());
    }

    @SafeVarargs
    public final Observable<T> observeOf(final M... types) {
        return subject.lift(OperatorOnBackpressureBuffer.<T>instance()).filter(new Func1<Event, Boolean>() {
            @Override
            public final Boolean call(Event event) {
                // Enum constants are singletons, so == is a valid match; with no types passed the
                // loop never runs and every event is filtered out.
                M eventType = (M) event.getType();
                for (M type : types) {
                    if (eventType == type) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
