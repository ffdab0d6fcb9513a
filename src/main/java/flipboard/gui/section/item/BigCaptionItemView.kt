/*
 * Lays out a caption card for a feed item's caption item: author avatar, caption text and author
 * name stacked at the top, a triangle below them, and an optional child holder's view. bind fills
 * the header views and click handlers, and setChildView swaps in the child holder, inserted at
 * index 0 so it draws behind the header. onMeasure sizes the caption to fit, gives the child
 * whatever height is left, and records in childFillsView whether onLayout should place the child
 * alone at the top. Action queries and listeners are forwarded to the child holder.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import butterknife.bindView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLViewGroup
import flipboard.gui.TriangleView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.getColorCompat
import flipboard.util.ActivityUtil
import flipboard.util.FLTextUtil
import flipboard.util.SocialHelper

/**
 * A FLViewGroup showing the author avatar, caption text and author name of an item's caption item, with an optional child view.
 */
class BigCaptionItemView : FLViewGroup, SectionViewHolder {

    /**
     * Set only by bind; calling getItem before bind throws because the property is still
     * uninitialized.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem
    /**
     * Null until setChildView is called; until then action lookups return null and listener calls
     * do nothing.
     */
    private var childHolder: SectionViewHolder? = null
    private var childFillsView: Boolean = false
    /** Room kept under the caption, in dp */
    private val captionPadding = 16

    val avatarView: FLMediaView by bindView(R.id.avatar)
    val captionView: TextView by bindView(R.id.caption_text)
    val authorView: TextView by bindView(R.id.author_name)
    val triangle: TriangleView by bindView(R.id.bottom_triangle)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val totalHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        measureChildView(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(authorView, widthMeasureSpec, heightMeasureSpec)
        val avatarHeight = getHeightWithMargins(avatarView)
        val authorHeight = getHeightWithMargins(authorView)
        // The caption may use at most the height left after avatar, author and the dp padding. For
        // example, total 1000px, avatar 120, author 60 and 16dp at density 2 (32px) give 788.
        val captionMaxHeight = totalHeight - avatarHeight - authorHeight - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, captionPadding.toFloat(), resources.displayMetrics).toInt()
        measureChildView(captionView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(captionMaxHeight, View.MeasureSpec.AT_MOST))
        measureChildView(triangle, widthMeasureSpec, heightMeasureSpec)
        val captionHeight = captionView.measuredHeight
        // The child gets the rest without the padding, for example 1000 - 120 - 60 - 200 (caption)
        // = 620px. The triangle's height is not subtracted.
        val childHeight = totalHeight - avatarHeight - authorHeight - captionHeight

        childHolder?.getView()?.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.EXACTLY))
        // This is true only with a full-bleed child holder; that child is then
        // measured again against the parent's own height spec.
        childFillsView = childHolder?.isFullBleed() == true
        if (childFillsView) {
            childHolder?.getView()?.measure(widthMeasureSpec, heightMeasureSpec)
        }
        // Height is always the full spec size, whatever the children measured.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), totalHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val layoutLeft = paddingLeft
        val layoutTop = paddingTop
        val layoutRight = r - l - paddingRight
        // Stack avatar, caption and author from the top; triangle and child view both start below the author
        if (!childFillsView) {
            var y = layoutTop
            // Each call returns the height it used, which moves y down for the next view.
            y = y + layoutChildFromTop(avatarView, y, layoutLeft, layoutRight, 1)
            y = y + layoutChildFromTop(captionView, y, layoutLeft, layoutRight, 1)
            y = y + layoutChildFromTop(authorView, y, layoutLeft, layoutRight, 1)
            layoutChildFromTop(triangle, y, layoutLeft, layoutRight, 1)
            // Placed at the same y as the triangle, so the triangle overlaps the child's top.
            // Because the child sits at index 0, it is drawn first, under the triangle.
            layoutChildFromTop(childHolder?.getView(), y, layoutLeft, layoutRight, 0)
        } else {
            // In full-bleed mode only the child is positioned, and the header views get no layout
            // in this pass.
            layoutChildFromTop(childHolder?.getView(), layoutTop, layoutLeft, layoutRight, 0)
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        val captionItem = item.captionItem
        // Without a caption item, the avatar, texts and listeners keep whatever an earlier bind
        // set on this view.
        if (captionItem != null) {
            val image = captionItem.authorImage
            // Uses the avatar's current size, which is 0 until the view has been laid out.
            val url = image?.getBestFitUrl(avatarView.width, avatarView.height)
            ItemDisplayUtil.displayAvatar(context, captionItem.authorDisplayName, url, avatarView, avatarView.width)
            captionView.text = FLTextUtil.linkifyText(captionItem.getPlainText(), captionItem.sectionLinks, section, null, "big_caption")
            authorView.text = captionItem.authorDisplayName
            // The context must be an Activity; otherwise the click throws a ClassCastException.
            captionView.setOnClickListener { SocialHelper.openComments(item, section, context as Activity, "big_caption") }
            avatarView.setOnClickListener { ActivityUtil.openSectionLink(context, captionItem.getAuthorSectionLink(), "big_caption") }
        }
        triangle.setColor(resources.getColorCompat(R.color.item_background))
        triangle.setSize(100, 50)
        triangle.rotation = 180f
    }

    /**
     * Sets the view holder whose view is placed behind the caption.
     */
    fun setChildView(childHolder: SectionViewHolder) {
        // Detaches the previous holder's view first, so only one child view is attached at a time.
        removeView(this.childHolder?.getView())
        this.childHolder = childHolder
        addView(this.childHolder?.getView(), 0)
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): BigCaptionItemView {
        return this
    }

    override fun getActionView(id: Int): View? {
        return childHolder?.getActionView(id)
    }

    override fun setOnActionClickListener(id: Int, onClickListener: View.OnClickListener) {
        childHolder?.setOnActionClickListener(id, onClickListener)
    }

    /**
     * Reports no action as disabled, even though the actions themselves belong to the child
     * holder.
     */
    override fun isActionDisabled(id: Int): Boolean {
        return false
    }

    /**
     * This card is never full-bleed itself; only its child's full-bleed flag changes its layout.
     */
    override fun isFullBleed(): Boolean {
        return false
    }
}
