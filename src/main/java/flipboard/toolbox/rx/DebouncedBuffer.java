/*
 * Groups bursts of emissions into lists, emitting each list once the source has been quiet for the
 * timespan. The Transformer applies this for compose with the timespan fixed at 1 of its unit, so
 * SECONDS means a one-second pause.
 */
package flipboard.toolbox.rx;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.internal.operators.OperatorPublish;

public class DebouncedBuffer {
    public static class Transformer<T> implements Observable.Transformer<T, List<T>> {
        private final int timespan;
        private final TimeUnit unit;

        public Transformer(TimeUnit unit) {
            this.timespan = 1;
            this.unit = unit;
        }

        @Override
        public Observable<List<T>> call(Observable<T> observable) {
            return
                    debouncedBuffer(observable, timespan, unit);
        }
    }

    public static <T> Observable<List<T>> debouncedBuffer(Observable<T> observable, final int timespan, final TimeUnit unit) {
        // Share the source so the debounced stream can serve as the buffer boundary of the same emissions
        return OperatorPublish.create(observable, new Func1<Observable<T>, Observable<List<T>>>() {
            @Override
            public final Observable<List<T>> call(Observable<T> published) {
                // Each debounce emission closes the current buffer: items at 0, 200 and 400 ms
                // with a one-second span make debounce fire at 1400 ms, giving one list of three.
                return published.buffer(published.debounce(timespan, unit));
            }
        });
    }
}
