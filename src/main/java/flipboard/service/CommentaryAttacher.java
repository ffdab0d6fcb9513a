/*
 * Sets each commentary item onto the FeedItem that its id maps to in the given map, and skips ids
 * that have no matching item.
 */
package flipboard.service;

import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;

import java.util.Map;

import rx.functions.Action1;

final class CommentaryAttacher implements Action1 {
    final Map map;

    CommentaryAttacher(Map map) {
        this.map = map;
    }

    @Override
    public final void call(Object obj) {
        CommentaryResult.Item item = (CommentaryResult.Item) obj;
        FeedItem feedItem = (FeedItem) map.get(item.id);
        if (feedItem != null) {
            feedItem.setCommentary(item, true);
        }
    }
}
