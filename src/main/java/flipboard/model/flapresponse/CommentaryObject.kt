package flipboard.model.flapresponse

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

/**
 * One row of the comments list: type picks the row's view, and the other two are what the row
 * shows (either may be null).
 */
interface CommentaryObject {
    val type: Int
    val commentaryResultItem: CommentaryResult.Item?
    val comment: Commentary?
}
