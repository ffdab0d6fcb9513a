/*
 * Holds NON_NULL, a shared predicate for Rx filter that passes an item only when it is not null.
 */
package flipboard.toolbox.rx;

import rx.functions.Func1;

public class General {
    public static final Func1<? super Object, Boolean> NON_NULL = new Func1<Object, Boolean>() {
        @Override
        public final Boolean call(Object obj) {
            return obj != null;
        }
    };
}
