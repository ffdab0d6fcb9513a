/*
 * Binds the row that counts an item's hidden comments and, on tap, hands that list of hidden
 * comments to a listener together with the holder. The row's message text is fixed and set once in
 * init. Bind records the item and its display object so the listener can read them back from the
 * holder it receives.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import butterknife.ButterKnife
import butterknife.bindView

import flipboard.app.R
import flipboard.gui.comments.CommentaryAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.flapresponse.CommentaryObject

class HiddenCommentOverflowHolder(private val clickListener: OnHiddenCommentOverflowClickListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {
    var commentaryItem: CommentaryResult.Item? = null
    private val overflowCountTextView: TextView by bindView(R.id.commentary_remainder_display)
    private val displayMessageTextView: TextView by bindView(R.id.commentary_remainder_message)
    var displayObject: HiddenCommentOverflowObject? = null

    init {
        ButterKnife.bind(this, itemView)
        // Set once here because the message does not depend on the bound item.
        displayMessageTextView.text = itemView.context.resources.getString(R.string.commentary_hidden_overflow)
    }

    fun bind(commentaryResultItem: CommentaryResult.Item, displayObject: HiddenCommentOverflowObject) {
        commentaryItem = commentaryResultItem
        this.displayObject = displayObject
        val commentary = commentaryResultItem.commentary
        // For example, five comments with two hidden show 2; the same filtered list is passed on
        // tap, so it reflects the data as of this bind.
        val hiddenComments = commentary.filter { c -> c.hidden }
        overflowCountTextView.text = hiddenComments.size.toString()
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clickListener?.onHiddenOverflowClick(hiddenComments, this@HiddenCommentOverflowHolder)
            }
        })
    }

    interface OnHiddenCommentOverflowClickListener {
        fun onHiddenOverflowClick(hiddenCommentsList: List<Commentary>, holder: HiddenCommentOverflowHolder)
    }

    /**
     * Row marker with no comment of its own; its type identifies the hidden overflow row.
     */
    class HiddenCommentOverflowObject(override val commentaryResultItem: CommentaryResult.Item) : CommentaryObject {
        override val comment: Commentary?
            get() = null
        override val type: Int
            get() = CommentaryAdapter.TYPE_HIDDEN_COMMENT_OVERFLOW
    }

    companion object {
        /**
         * Layout whose views this holder binds.
         */
        val layoutResId = R.layout.item_commentary_overflow_hidden
    }

}
