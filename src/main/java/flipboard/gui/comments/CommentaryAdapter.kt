/*
 * Turns a feed item's commentary threads into the flat row list behind a RecyclerView of comments,
 * and handles the actions taken from those rows. rebuildDisplayItems fills displayItems from
 * resultItems, using threadCollapsed, expandedItems and revealedHiddenItems to choose which
 * overflow rows, comments and reply buttons appear; the view-holder callbacks then read that list
 * by position. Overflow taps either rebuild the list and call notifyDataSetChanged, or splice rows
 * in place with precise notifications. Network actions for loading, removing and blocking run on
 * the io scheduler, deliver on the main thread, and then update the list or ask CommentsView to
 * refresh.
 */
package flipboard.gui.comments

import android.content.Context
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.gui.comments.viewholders.CommentOverflowHolder
import flipboard.gui.comments.viewholders.CommentOverflowHolder.CommentOverflowObject
import flipboard.gui.comments.viewholders.HiddenCommentOverflowHolder
import flipboard.gui.comments.viewholders.HiddenCommentOverflowHolder.HiddenCommentOverflowObject
import flipboard.gui.comments.viewholders.RelatedMagazinesHolder
import flipboard.gui.comments.viewholders.RelatedMagazinesHolder.RelatedMagazinesObject
import flipboard.gui.comments.viewholders.ReplyToThreadButtonHolder
import flipboard.gui.comments.viewholders.ReplyToThreadButtonHolder.ReplyToThreadButtonObject
import flipboard.gui.comments.viewholders.ThreadOverflowHolder
import flipboard.gui.comments.viewholders.ThreadOverflowHolder.ThreadOverflowObject
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.CommentaryResult.Item
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.model.flapresponse.CommentaryObject
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.rx.BindTransformer
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.usage.UsageHelper
import flipboard.util.SocialHelper

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Adapter plus listener for every clickable row type; the holders it builds receive this instance
 * as their callback target.
 */
internal class CommentaryAdapter(private val commentsView: CommentsView, context: Context, private val section: Section?, item: FeedItem, items: List<CommentaryResult.Item>, mentionEditText: FLMentionEditText?, draftText: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), CommentHeaderHolder.OnLikeToggle, CommentHolder.OnVoteListener, CommentOverflowHolder.OnCommentOverflowClickListener, HiddenCommentOverflowHolder.OnHiddenCommentOverflowClickListener, ThreadOverflowHolder.OnThreadOverflowClickListener {
    private val layoutInflater: LayoutInflater
    /**
     * Set only while the header row is attached to the window, so it is null whenever the header
     * is scrolled off or not yet laid out.
     */
    var headerHolder: CommentHeaderHolder? = null
        private set
    var feedItem: FeedItem
    var draftText: String?
    var resultItems: List<Item>
    var mentionEditText: FLMentionEditText?
    private var threadCollapsed = true
    /**
     * Flat row list indexed by adapter position; row 0 is always resultItems[0] itself and is
     * drawn as the header.
     */
    val displayItems = ArrayList<CommentaryObject>()
    private val flagInappropriateText: String
    private val removeCommentText: String
    private val blockUserText: String
    /**
     * Threads whose "more comments" overflow is suppressed and whose hidden-comment overflow may
     * appear.
     */
    private val expandedItems = mutableSetOf<Item>()
    /**
     * Threads whose hidden comments are listed inline instead of behind a hidden-comment overflow
     * row.
     */
    private val revealedHiddenItems = mutableSetOf<Item>()

    /**
     * The fields are assigned before rebuildDisplayItems runs because it reads feedItem,
     * resultItems and the sets; the option labels are resolved once here for the comment options
     * dialog.
     */
    init {
        this.draftText = draftText
        this.feedItem = item
        this.resultItems = items
        this.mentionEditText = mentionEditText
        layoutInflater = LayoutInflater.from(context)
        flagInappropriateText = context.resources.getString(R.string.flag_inappropriate)
        removeCommentText = context.resources.getString(R.string.action_sheet_remove_comment)
        blockUserText = context.resources.getString(R.string.block_user_with_name)
        setHasStableIds(true)
        rebuildDisplayItems()
    }

    /**
     * With no threads it returns before clearing, so displayItems keeps whatever it held before.
     */
    internal fun rebuildDisplayItems() {
        if (resultItems.size == 0) return
        // Links each thread to the feed item when it lacks one, and each comment back to its
        // thread; onVote depends on that back-reference.
        for (item in resultItems) {
            if (item.item == null) item.item = feedItem
            for (comment in item.commentary) comment.resultItem = item
        }
        displayItems.clear()
        // Counts real comments in the first thread; a null commentary list gives null, which is
        // not 0 and leaves the collapse state as it is.
        val commentsCount = resultItems[0].commentary?.count { it.isComment }
        if (commentsCount == 0) threadCollapsed = false
        // Collapsed: only the first thread is shown, already marked expanded, followed by one
        // thread overflow counting the others. For example, 4 threads give count 3.
        if (threadCollapsed && resultItems.size > 0) {
            expandedItems.add(resultItems[0])
            addItemToDisplay(resultItems[0])
            if (resultItems.size > 1) {
                val threadOverflow = ThreadOverflowObject()
                threadOverflow.count = resultItems.size - 1
                displayItems.add(threadOverflow)
                UsageEvent.create(UsageEvent.EventAction.social_card_view, EventCategory.item).set(CommonEventData.method, "display_comment_thread_overflow").submit()
            }
        } else {
            for (item in resultItems) {
                addItemToDisplay(item)
            }
        }
        // Related magazines always come last, after every thread row.
        val magazines = getRelatedMagazines()
        if (magazines.size > 0) {
            displayItems.add(RelatedMagazinesObject(magazines))
        }
    }

    /**
     * Appends the thread row and then, in order: visible comments, an optional comment overflow,
     * hidden comments or their overflow, and an optional reply button.
     */
    private fun addItemToDisplay(resultItem: Item) {
        displayItems.add(resultItem as CommentaryObject)
        val settingsPrefs = FlipboardManager.instance.settingsPrefs
        // test setting: marks every other comment as hidden
        if (settingsPrefs.getBoolean("pref_key_hidden_comments_test", false)){
            for ((index, comment) in resultItem.commentary.withIndex()) {
                if (index % 2 == 0) {
                    comment.hidden = true
                }
            }
        }
        if (resultItem.commentary != null) {
            // Visible means a real comment that is neither hidden nor written by a muted user.
            val visibleComments = resultItem.commentary.filter { comment -> comment.isComment && !comment.hidden && !FlipboardManager.instance.currentUser.isUserMuted(comment.userid) }
            displayItems.addAll(visibleComments)
            // Add the overflow that appears when there are more comments to be loaded
            if (resultItem !in expandedItems && visibleComments.size < resultItem.commentCount && "flipboard" == feedItem.service) {
                val overflow = CommentOverflowObject(resultItem)
                displayItems.add(overflow)
            }
            val hiddenComments = resultItem.commentary.filter { comment -> comment.isComment && comment.hidden }
            // Add the overflow that appears when there are more moderated/hidden comments to be loaded
            if (resultItem in expandedItems && hiddenComments.isNotEmpty()) {
                if (resultItem !in revealedHiddenItems) {
                    val hiddenOverflow = HiddenCommentOverflowObject(resultItem)
                    displayItems.add(hiddenOverflow)
                } else {
                    displayItems.addAll(hiddenComments)
                }
            }
            if (feedItem.canReply) {
                // The reply button carries the number of visible comments as its position value.
                val replyObject = ReplyToThreadButtonObject(resultItem.item, visibleComments.size)
                displayItems.add(replyObject)
            }
        }
    }

    /**
     * Position 0 is forced to the header type. Every other row reports its own type, which must
     * match the companion constants for onCreateViewHolder to choose the right holder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_HEADER
        } else {
            val commentaryObject = displayItems[position]
            return commentaryObject.type
        }
    }

    /**
     * Any view type not matched above, including TYPE_RELATED_MAGAZINES, falls through to the
     * related magazines holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == TYPE_HEADER) {
            val headerView = layoutInflater.inflate(R.layout.comment_list_header, parent, false)
            viewHolder = CommentHeaderHolder(this, headerView)
        } else if (viewType == TYPE_COMMENT) {
            val commentView = layoutInflater.inflate(R.layout.comment_cell, parent, false)
            viewHolder = CommentHolder(this, commentView)
        } else if (viewType == TYPE_REPLY_TO_THREAD_BUTTON) {
            viewHolder = ReplyToThreadButtonHolder(parent.context, layoutInflater.inflate(R.layout.comment_reply_button, parent, false))
        } else if (viewType == TYPE_COMMENT_OVERFLOW) {
            val commentOverflow = layoutInflater.inflate(R.layout.comment_overflow, parent, false)
            viewHolder = CommentOverflowHolder(this, commentOverflow)
        } else if (viewType == TYPE_THREAD_OVERFLOW) {
            val commentThreadOverflow = layoutInflater.inflate(R.layout.comment_thread_overflow, parent, false)
            viewHolder = ThreadOverflowHolder(this, commentThreadOverflow)
        } else if (viewType == TYPE_HIDDEN_COMMENT_OVERFLOW) {
            val commentOverflow = layoutInflater.inflate(HiddenCommentOverflowHolder.layoutResId, parent, false)
            viewHolder = HiddenCommentOverflowHolder(this, commentOverflow)
        } else {
            val relatedMagazinesView = layoutInflater.inflate(R.layout.comment_related_magazines, parent, false)
            viewHolder = RelatedMagazinesHolder(relatedMagazinesView)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val viewType = getItemViewType(i)
        if (viewType == TYPE_HEADER) {
            val headerHolder = holder as CommentHeaderHolder
            // Row 0 binds the feed item. Any later row whose object reports the header type is
            // bound as a single commentary instead.
            if (i == 0) {
                val likers: List<Commentary>
                if (resultItems.isEmpty()) {
                    likers = ArrayList()
                } else {
                    likers = getLikers(resultItems[0])
                }
                headerHolder.bindItem(feedItem)
            } else {
                headerHolder.bindCommentary(displayItems[i])
            }
        } else if (viewType == TYPE_COMMENT) {
            val commentHolder = holder as CommentHolder
            commentHolder.bind(displayItems[i])
            // Holders are recycled, so a non-clickable row clears the listener and mention field
            // it may have kept from an earlier binding.
            if (commentHolder.itemView.isClickable) {
                commentHolder.replyClickListener = OnClickListener {
                    showCommentOptions(commentHolder)
                }
                commentHolder.setMentionEditText(mentionEditText)
            } else {
                commentHolder.replyClickListener = null
                commentHolder.setMentionEditText(null)
            }
        } else if (viewType == TYPE_REPLY_TO_THREAD_BUTTON) {
            val replyThreadButtonHolder = holder as ReplyToThreadButtonHolder
            val replyThreadButtonObject = displayItems[i] as ReplyToThreadButtonObject
            replyThreadButtonHolder.bindReplyButton(replyThreadButtonObject.feedItem, mentionEditText, replyThreadButtonObject.position)
        } else if (viewType == TYPE_COMMENT_OVERFLOW) {
            val commentHolder = holder as CommentOverflowHolder
            commentHolder.bind(displayItems[i].commentaryResultItem)
        } else if (viewType == TYPE_THREAD_OVERFLOW) {
            val threadOverflowHolder = holder as ThreadOverflowHolder
            val threadOverflowObject = displayItems[i] as ThreadOverflowObject
            threadOverflowHolder.setCount(threadOverflowObject.count)
        } else if (viewType == TYPE_RELATED_MAGAZINES) {
            val magazinesHolder = holder as RelatedMagazinesHolder
            val magazinesObject = displayItems[i] as RelatedMagazinesObject
            magazinesHolder.bindMagazines(magazinesObject.magazines)
        } else if (viewType == TYPE_HIDDEN_COMMENT_OVERFLOW) {
            val commentHolder = holder as HiddenCommentOverflowHolder
            val displayObject = displayItems[i] as HiddenCommentOverflowObject
            commentHolder.bind(displayObject.commentaryResultItem, displayObject)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // View type 0 is TYPE_HEADER; tracking attachment keeps headerHolder pointing only at a
        // header that is on screen.
        if (holder.itemViewType == 0) {
            this.headerHolder = holder as CommentHeaderHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.itemViewType == 0) {
            this.headerHolder = null
        }
    }

    override fun onLikeToggle(activity: FlipboardActivity) {
        SocialHelper.likeItem(feedItem, activity, section, "social_card")
    }

    /**
     * Sends the vote and logs it, then records the vote state on the comment and on the matching
     * entry in resultItems.
     */
    override fun onVote(comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        SocialHelper.voteComment(comment, vote)
        UsageHelper.buildItemEvent(EventCategory.social, UsageEvent.EventAction.vote_comment, section, feedItem, null).set(CommonEventData.method, voteAction).submit()
        comment.setUserVoteState(vote)
        // The lookup runs through comment.resultItem, which rebuildDisplayItems set; if the thread
        // or the comment is not found by equality, only the passed comment is updated.
        val threadIdx = resultItems.indexOf(comment.resultItem)
        val commentIdx = if (threadIdx >= 0) resultItems[threadIdx].commentary.indexOf(comment) else -1
        if (threadIdx >= 0 && commentIdx >= 0) {
            resultItems[threadIdx].commentary[commentIdx].setUserVoteState(vote)
        }
    }

    /**
     * Expanding every thread shifts every position after the first thread, so the whole list is
     * rebuilt and fully invalidated.
     */
    override fun onOverflowClick() {
        threadCollapsed = false
        rebuildDisplayItems()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, EventCategory.item).set(CommonEventData.method, "tap_comment_thread_overflow").submit()
    }

    /**
     * Loads the full comment list for one thread after its "more comments" row is tapped; the tap
     * is ignored if the holder has no thread or the thread has no item.
     */
    override fun onOverflowClick(commentOverflowHolder: CommentOverflowHolder) {
        val caro = commentOverflowHolder.commentaryItem ?: return
        val item = caro.item ?: return
        // The thread is marked expanded before the request returns. A rebuild triggered meanwhile,
        // or after a failure, therefore shows no comment overflow for it.
        expandedItems.add(caro)
        commentOverflowHolder.progressBar.visibility = View.VISIBLE
        FlapClient.getNetwork()
                .getComments(item.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ObserverAdapter<CommentaryResult>() {
                    override fun onNext(commentaryResult: CommentaryResult) {
                        // filter out blocked users at client
                        val commentary = commentaryResult.items[0].commentary.filter { comment -> !FlipboardManager.instance.currentUser.isUserMuted(comment.userid) }
                        displayItems.removeAll(displayItems.filter { it is CommentOverflowObject && it.commentaryResultItem == caro })
                        // The thread's commentary list is replaced in place, so every holder and
                        // object that refers to caro sees the loaded comments.
                        caro.commentary.clear()
                        caro.commentary.addAll(commentary)
                        expandedItems.add(caro)
                        rebuildDisplayItems()
                        notifyDataSetChanged()
                    }

                    // The spinner is hidden on both completion and error, so it does not stay
                    // visible after a failed load.
                    override fun onCompleted() {
                        commentOverflowHolder.progressBar.visibility = View.GONE
                    }

                    override fun onError(e: Throwable) {
                        commentOverflowHolder.progressBar.visibility = View.GONE
                    }
                })
    }

    /**
     * Swaps the hidden-comment overflow row for the hidden comments themselves without a rebuild.
     * For example, an overflow at position 7 with 3 comments removes row 7 and inserts rows 7 to
     * 9.
     */
    override fun onHiddenOverflowClick(hiddenItemList: List<Commentary>, holder: HiddenCommentOverflowHolder) {
        // Recording the thread as revealed makes later rebuilds list these comments inline; the
        // `!!` throws if the holder has no thread.
        revealedHiddenItems.add(holder.commentaryItem!!)
        val hiddenCommentOverflowObject = holder.displayObject
        val index = displayItems.indexOf(hiddenCommentOverflowObject as CommentaryObject)
        displayItems.remove(hiddenCommentOverflowObject)
        notifyItemRemoved(index)
        displayItems.addAll(index, hiddenItemList)
        notifyItemRangeInserted(index, hiddenItemList.size)
        UsageHelper.buildItemEvent(EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, feedItem, null).set("number_items", hiddenItemList.size).submit()
    }

    /**
     * Likes in the thread that were not made by the current user; an absent thread or a null
     * commentary list gives an empty list.
     */
    private fun getLikers(resultItem: CommentaryResult.Item?): List<Commentary> {
        return if (resultItem == null || resultItem.commentary == null) {
            ArrayList()
        } else {
            val myUserid = FlipboardManager.instance.currentUser.uid
            resultItem.commentary.filter { comment -> comment.isLike && !myUserid.equals(comment.userid) }
        }
    }

    /**
     * Never below 1, so the header row is shown even when there are no threads.
     */
    override fun getItemCount(): Int {
        return Math.max(1, displayItems.size)
    }

    /**
     * Ids are the positions themselves, so an id follows its slot and not its content once rows
     * are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each share in the first thread becomes one Magazine, built from the share's magazine section
     * link.
     */
    private fun getRelatedMagazines(): List<Magazine> {
        if (resultItems.isNotEmpty()) {
            return resultItems[0].commentary.filter { comment -> comment.isShare }.map { share -> Magazine(share.findMagazineSectionLink()) }.toList()
        }
        return emptyList()
    }

    /**
     * Deletes the comment on the server using the feed item's social id. On completion it drops
     * that row from the list and asks CommentsView to reload with the current draft text.
     */
    private fun removeReply(activity: FlipboardActivity, commentary: Commentary) {
        val currentItem = feedItem
        FlapClient.getNetwork().removeComment(currentItem.socialId, commentary.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(BindTransformer.bindView(this.commentsView))
                .subscribe(object : ObserverAdapter<FlapObjectResult<Map<String, Any>>>() {
                    override fun onError(e: Throwable) {
                        // A failure shows a toast built from the error template and the
                        // remove-comment label.
                        val toast = Format.format(activity.getString(R.string.toast_error_comment_removed_failed), activity.getString(R.string.remove_comment))
                        activity.toast.showWithIcon(0, toast)
                    }

                    override fun onCompleted() {
                        val index = displayItems.indexOf(commentary as CommentaryObject)
                        displayItems.removeAt(index)
                        notifyItemRemoved(index)
                        commentsView.updateCommentary(draftText)
                    }
                })
    }

    /**
     * Blocks the comment's author on the "flipboard" service, then asks CommentsView to reload,
     * keeping the current draft text.
     */
    private fun blockUser(commentary: Commentary) {
        FlapClient.getNetwork().block(listOf(commentary.userid), "flipboard")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(BindTransformer.bindView(this.commentsView))
                .subscribe(object : ObserverAdapter<Any>() {
                    override fun onCompleted() {
                        commentsView.updateCommentary(draftText)
                    }
                })
    }

    /**
     * Builds the options dialog for a comment. The options always appear in the order delete,
     * block, report, copy, and each slot's index is recorded so a tap can be mapped back.
     */
    private fun showCommentOptions(holder: CommentHolder): Boolean {
        // First pass: counts the optional entries plus the copy entry, which sizes the array
        // exactly.
        var optionCount = 0
        if (holder.comment.canDelete) {
            optionCount++
        }
        if (holder.comment.canBlock()) {
            optionCount++
        }
        if (holder.comment.canReport()) {
            optionCount++
        }
        // always-present last option
        optionCount++

        val options = Array<CharSequence>(optionCount) { "" }
        var i = 0

        // Second pass: fills the slots and records each index, or -1 when the option is absent.
        // For example, with no delete right but block and report allowed, the result is [block,
        // flag, copy] with blockOpt 0, flagOpt 1, deleteOpt -1 and copy at 2.
        val deleteOpt: Int
        if (holder.comment.canDelete) {
            options[i] = removeCommentText
            deleteOpt = i++
        } else {
            deleteOpt = -1
        }

        val blockOpt: Int
        if (holder.comment.canBlock()) {
            options[i] = Format.format(blockUserText, holder.comment.authorDisplayName)
            blockOpt = i++
        } else {
            blockOpt = -1
        }

        val flagOpt: Int
        if (holder.comment.canReport()) {
            options[i] = flagInappropriateText
            flagOpt = i++
        } else {
            flagOpt = -1
        }

        // The copy entry fills the last slot, matching the options.size - 1 branch below.
        options[i] = commentsView.resources.getString(R.string.copy_text)

        val activity = AndroidUtil.findActivity(holder.itemView.context) as FlipboardActivity

        val commentOptions = FLAlertDialogFragment()
        commentOptions.items = options
        commentOptions.dialogListener = object : FLDialogAdapter() {
            override fun onItemClick(dialog: DialogFragment, which: Int) {
                // Absent options hold -1, which no tapped index can equal, so only offered entries
                // match.
                when (which) {
                    flagOpt -> {
                        SocialHelper.showFlagCommentDialog(holder.comment, section, feedItem, activity.supportFragmentManager, object : SocialHelper.OnFlagCommentListener {
                            override fun onCommentFlagged() {
                                commentsView.updateCommentary(null)
                            }
                        }, commentsView)
                    }
                    // Deleting asks for confirmation first; removeReply runs only on the positive
                    // button.
                    deleteOpt -> {
                        val removeCommentFrag = FLAlertDialogFragment()
                        removeCommentFrag.setTitle(R.string.are_you_sure)
                        removeCommentFrag.setMessage(R.string.remove_comment_confirm_body)
                        removeCommentFrag.setPositiveButton(R.string.remove_comment)
                        removeCommentFrag.setNegativeButton(R.string.cancel)
                        removeCommentFrag.dialogListener = object : FLDialogAdapter() {
                            override fun onPositiveClick(dialog: DialogFragment) {
                                removeReply(activity, holder.comment)
                            }
                        }
                        removeCommentFrag.show(activity.supportFragmentManager, "remove_comment")
                    }
                    blockOpt -> {
                        blockUser(holder.comment)
                    }
                    options.size - 1 -> {
                        AndroidUtil.copyToClipboard(commentsView.context, holder.comment.text)
                    }
                }
            }
        }
        commentOptions.show(activity, "comment_options")

        // optionCount is at least 1 because of the copy entry, so this returns true.
        return optionCount != 0
    }

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; 0 is also
     * tested directly in the attach and detach callbacks.
     */
    companion object {

        private val TYPE_HEADER = 0
        private val TYPE_COMMENT = 1
        val TYPE_COMMENT_OVERFLOW = 2
        private val TYPE_THREAD_OVERFLOW = 3
        private val TYPE_RELATED_MAGAZINES = 4
        private val TYPE_REPLY_TO_THREAD_BUTTON = 5
        val TYPE_HIDDEN_COMMENT_OVERFLOW = 6
    }
}
