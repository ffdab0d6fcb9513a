package flipboard.toolbox.rx;

import rx.Observable;
import rx.functions.Func1;

/**
 * For flatMap: turns a list into a stream of its items, one by one, in order.
 */
public class OneByOne<T> implements Func1<Iterable<T>, Observable<T>> {
    @Override
    public Observable<T> call(Iterable<T> items) {
        return Observable.from(items);
    }
}
