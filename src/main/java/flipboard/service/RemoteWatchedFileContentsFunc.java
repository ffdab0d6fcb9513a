/*
 * Turns the RemoteWatchedFile given to call into a pair of its source and its readContents result,
 * which is null when neither a cached nor a bundled copy could be read.
 */
package flipboard.service;

import android.util.Pair;

import rx.functions.Func1;

public class RemoteWatchedFileContentsFunc implements Func1 {
    final RemoteWatchedFile file;

    public RemoteWatchedFileContentsFunc(RemoteWatchedFile file) {
        this.file = file;
    }

    @Override
    public Object call(Object remote) {
        RemoteWatchedFile f = (RemoteWatchedFile) remote;
        return new Pair<String, byte[]>(f.source, f.readContents());
    }

}
