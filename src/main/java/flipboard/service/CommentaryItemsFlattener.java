/*
 * Turns one CommentaryResult into an Observable of its items, so flatMap can emit them one at a
 * time.
 */
package flipboard.service;

import flipboard.model.CommentaryResult;

import rx.Observable;
import rx.functions.Func1;

final class CommentaryItemsFlattener implements Func1 {
    @Override
    public final Object call(Object commentary) {
        return Observable.from(((CommentaryResult) commentary).items);
    }
}
