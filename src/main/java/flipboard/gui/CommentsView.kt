/*
 * Displays a feed item's comments in a RecyclerView, with an optional preview of the item above
 * them. bind stores the section and primary item and registers this view as the item's commentary
 * observer. It also picks the config service that sets comment order, then calls showComments.
 * showComments installs an empty CommentaryAdapter and starts updateCommentary, which fetches on
 * an io thread and loads the results into the adapter on the main thread. When the commentary
 * changes, onCommentaryChanged runs a background pass that may perform a pending scroll, and it
 * refreshes the header's social stats. The observer is removed on detach.
 */
package flipboard.gui

import android.annotation.TargetApi
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import butterknife.bindView

import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.comments.CommentaryAdapter
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.rx.BindTransformer
import flipboard.toolbox.rx.ObserverAdapter

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CommentsView : LinearLayout, FeedItem.CommentaryChangedObserver {
    /**
     * These are resolved lazily through bindView, so they must not be read before the children are
     * inflated; onFinishInflate is the first reader.
     */
    val preview: SocialItemPreview by bindView(R.id.item_preview)
    val loadingIndicator: FLBusyView by bindView(R.id.loading_indicator)
    val list: RecyclerView by bindView(R.id.list_view)

    private var configService: ConfigService? = null
    private var section: Section? = null
    private lateinit var item: FeedItem
    private var commentaryAdapter: CommentaryAdapter? = null
    var commentInput: FLMentionEditText? = null
    /**
     * Set by showComments and consumed by the first emission in onCommentaryChanged, which clears
     * it.
     */
    private var scrollPending: Boolean = false
    /**
     * A scroll to the bottom happens only when the item has more comments than this.
     */
    private var commentScrollThreshold: Int = 5

    /**
     * Edit mode and phone mode use the plain LinearLayoutManager; tablet mode uses
     * FixedLinearLayoutManager.
     */
    private val layoutManager: LinearLayoutManager = if (isInEditMode || !FlipboardApplication.instance.isTabletMode) {
        LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    } else {
        FixedLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onFinishInflate() {
        super.onFinishInflate()

        list.layoutManager = layoutManager
    }

    fun bind(section: Section, item: FeedItem, existingDraftText: String?, showPreview: Boolean) {
        this.section = section
        // Only the primary item is stored and observed. item is lateinit, so bind must run before
        // onDetachedFromWindow reads it.
        this.item = item.primaryItem
        this.item.addObserver(this)

        // Items with social context or from Google Reader use the config of their own service; all
        // other items use the flipboard config.
        if (item.primaryItem.hasSocialContext() || item.primaryItem.isGoogleReaderItem) {
            configService = FlipboardManager.instance.getConfigService(item.primaryItem.service)
        } else {
            configService = FlipboardManager.instance.getConfigService("flipboard")
        }

        preview.visibility = if (showPreview && !item.isStatus) {
            preview.setItem(item)
            View.VISIBLE
        } else {
            View.GONE
        }

        showComments(false, existingDraftText)
    }

    fun setPreviewClickListener(listener: View.OnClickListener) {
        preview.setOnClickListener(listener)
    }

    fun showComments(showPreviewPage: Boolean, existingDraftText: String?) {
        // The adapter is created only on the first call; later calls keep it and leave the refill
        // to updateCommentary.
        if (list.adapter == null) {
            commentaryAdapter = CommentaryAdapter(this, context, section, item, emptyList<CommentaryResult.Item>(), commentInput, existingDraftText)
            list.adapter = commentaryAdapter
        }

        scrollPending = showPreviewPage
        updateCommentary(existingDraftText)
    }

    fun updateCommentary(existingDraftText: String?) {
        FlapClient.fetchCommentary(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingIndicator.visibility = View.VISIBLE }
                .subscribe(object : ObserverAdapter<Any>() {
                    override fun onNext(resultList: Any) {
                        resultList as List<CommentaryResult.Item>
                        loadingIndicator.visibility = View.GONE
                        // If no adapter exists yet, one is built from the results. Otherwise the
                        // existing adapter gets the new item, results, input and draft, rebuilds
                        // its rows and redraws.
                        if (commentaryAdapter == null) {
                            commentaryAdapter = CommentaryAdapter(this@CommentsView, context, section, item, resultList, commentInput, existingDraftText)
                        } else {
                            commentaryAdapter?.let { adapter ->
                                adapter.feedItem = item
                                adapter.resultItems = resultList
                                adapter.mentionEditText = commentInput
                                adapter.draftText = existingDraftText
                                adapter.rebuildDisplayItems()
                                adapter.notifyDataSetChanged()
                            }
                        }
                        list.adapter = commentaryAdapter
                    }

                    // On failure the spinner is hidden and the list keeps whatever it showed
                    // before.
                    override fun onError(e: Throwable?) {
                        loadingIndicator.visibility = View.GONE
                    }
                })
    }

    override fun onCommentaryChanged(hasCommentaryItem: FeedItem, commentaryType: Int) {
        // Changes that arrive before any adapter exists are ignored.
        val adapter = commentaryAdapter ?: return

        // The item's own comments and those of its cross posts are gathered together.
        val items = ArrayList<FeedItem>()
        items.add(item)
        if (item.crossPosts != null) {
            items.addAll(item.crossPosts)
        }

        // Comments dated at or before the threshold are dropped. With a shown, non-empty caption
        // the threshold is the item's creation time: an item created at 1000 keeps only comments
        // dated after 1000. A hidden or empty caption uses 0.
        val threshold = if (adapter.feedItem.hideCaptionInAttribution) 0L
        else if (adapter.feedItem.plainText == null || adapter.feedItem.plainText!!.isEmpty()) 0L
        else adapter.feedItem.dateCreated

        Observable.from(items)
                .subscribeOn(Schedulers.io())
                .filter { item -> item.commentary != null }
                .flatMap { item -> Observable.from(item.commentary.commentary) }
                .filter { comment -> comment.dateCreated > threshold }
                .toSortedList { comment1, comment2 ->
                    var diff = comment1.dateCreated - comment2.dateCreated
                    // The order is ascending by date, or reversed when the config asks for newest
                    // first. For dates 5 and 9 the diff is -4 and its signum is -1, so 5 sorts
                    // first unless the sign is flipped.
                    val newestCommentsFirst = configService != null && configService!!.newestCommentsFirst
                    (if (newestCommentsFirst) -1 else 1) * java.lang.Long.signum(diff)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // Scrolls only when the comment input is replying to this item and the count
                    // exceeds the threshold. The flag is cleared in either case.
                    if (scrollPending) { // jump to bottom
                        val lastId = commentInput?.itemReplyingTo?.id
                        if (lastId.equals(item.id) &&
                                item.commentary.commentCount > commentScrollThreshold) {
                            list.scrollToPosition(item.commentary.commentCount)
                        }
                        scrollPending = false
                    }
                }
                .doOnTerminate { loadingIndicator.visibility = View.GONE }
                .compose(BindTransformer.bindView(this))
                .subscribe(ObserverAdapter<Any>())

        // The header refresh runs right away and does not wait for the background pass above.
        val headerHolder = adapter.headerHolder
        headerHolder?.refreshSocialStats()
    }

    override fun onDetachedFromWindow() {
        // Removes the observer that bind added to the same primary item.
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
