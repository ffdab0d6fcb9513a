/*
 * Per-item filter for commentary items: includeAll is fixed at true, so call returns true for
 * every item, null included.
 */
package flipboard.service;

import flipboard.model.CommentaryResult;

import rx.functions.Func1;

final class CommentaryPresenceFilter implements Func1 {
    final boolean includeAll = true;

    @Override
    public final Object call(Object obj) {
        CommentaryResult.Item item = (CommentaryResult.Item) obj;
        return includeAll || (item != null && item.commentary != null && !item.commentary.isEmpty());
    }
}
