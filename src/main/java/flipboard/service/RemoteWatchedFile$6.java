package flipboard.service;

import android.util.Pair;

import rx.functions.Func1;

/**
 * Predicate used to drop (source, contents) pairs whose contents could not be read.
 */
public class RemoteWatchedFile$6 implements Func1 {
    final RemoteWatchedFile file;

    public RemoteWatchedFile$6(RemoteWatchedFile file) {
        this.file = file;
    }

    @Override
    public Object call(Object intPair) {
        return (((Pair) intPair).second != null);
    }
}
