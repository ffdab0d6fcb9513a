/*
 * Predicate that fetchCommentary applies first: false for a null result or one with null or empty
 * items, true otherwise.
 */
package flipboard.service;

import flipboard.model.CommentaryResult;

import rx.functions.Func1;

final class NonEmptyCommentaryFilter implements Func1 {
    @Override
    public final Object call(Object obj) {
        CommentaryResult commentary = (CommentaryResult) obj;
        return (commentary == null || commentary.items == null || commentary.items.isEmpty()) ? false : true;
    }
}
