/*
 * Binds the row that shows how many of an item's comments are not displayed, and reports taps on
 * it to a listener. The count is the item's total comment count minus those entries that are
 * comments, are not hidden and are not from a user the current user has muted.
 * CommentOverflowObject marks such a row in the commentary list.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R
import flipboard.gui.comments.CommentaryAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.flapresponse.CommentaryObject
import flipboard.service.FlipboardManager

class CommentOverflowHolder(internal var clickListener: OnCommentOverflowClickListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {
    var commentaryItem: CommentaryResult.Item? = null
    private val remainderDisplay: TextView by bindView(R.id.commentary_remainder_display)
    val progressBar: ProgressBar by bindView(R.id.commentary_remainder_progressbar)

    interface OnCommentOverflowClickListener {
        fun onOverflowClick(holder: CommentOverflowHolder)
    }

    fun bind(commentaryResultItem: CommentaryResult.Item?) {
        commentaryItem = commentaryResultItem
        if (commentaryResultItem == null) {
            // A null item hides the row instead of binding anything.
            itemView.visibility = View.GONE
            return
        }
        itemView.visibility = View.VISIBLE
        // With no commentary list the row stays visible and keeps the text and click listener of
        // any earlier bind.
        val commentaryResultItemCommentary = commentaryResultItem.commentary ?: return
        // Visible comments that are already shown; the rest is the remainder
        val itemCommentary = commentaryResultItemCommentary
                .filter { commentary -> commentary.isComment && !commentary.hidden && !FlipboardManager.instance.currentUser.isUserMuted(commentary.userid) }
        // For example, a commentCount of 10 with 3 shown comments displays 7.
        val remainder = commentaryResultItem.commentCount - itemCommentary.size
        remainderDisplay.text = remainder.toString()
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The listener is read when tapped, so one swapped in after bind is still used.
                val listener = clickListener
                listener?.onOverflowClick(this@CommentOverflowHolder)
            }

        })
    }

    class CommentOverflowObject(override val commentaryResultItem: CommentaryResult.Item) : CommentaryObject {
        /**
         * Carries no single comment; its type marks it as the overflow row for CommentaryAdapter.
         */
        override val comment: Commentary?
            get() = null
        override val type: Int
            get() = CommentaryAdapter.TYPE_COMMENT_OVERFLOW
    }
}
