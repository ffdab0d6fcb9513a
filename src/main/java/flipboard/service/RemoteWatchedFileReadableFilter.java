/*
 * Filter that lets a pair through only when its second element is non-null, so pairs holding null
 * contents are dropped.
 */
package flipboard.service;

import android.util.Pair;

import rx.functions.Func1;

public class RemoteWatchedFileReadableFilter implements Func1 {
    final RemoteWatchedFile file;

    public RemoteWatchedFileReadableFilter(RemoteWatchedFile file) {
        this.file = file;
    }

    @Override
    public Object call(Object pair) {
        return (((Pair) pair).second != null);
    }
}
