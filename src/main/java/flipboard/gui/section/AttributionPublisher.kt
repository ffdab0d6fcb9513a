/*
 * Text view showing a feed item's attribution line in a section, colored for a normal or inverted
 * background. bind stores the section and item and renders at once. setInverted renders again only
 * when the flag actually changes. Before bind, section and item are still null when it renders.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet

import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.getColorCompat

class AttributionPublisher : FLTextView, Attribution {

    private var item: FeedItem? = null
    private var section: Section? = null

    /**
     * When true, both the main and secondary colors are white. Otherwise they are the default and
     * secondary text colors.
     */
    private var inverted: Boolean = false

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        updateText()
    }

    private fun updateText() {

        // Color handed to the attribution builder for its secondary parts.
        val subtext: Int
        if (inverted) {
            this.setTextColor(resources.getColorCompat(R.color.white))
            subtext = resources.getColorCompat(R.color.white)
        } else {
            this.setTextColor(resources.getColorCompat(R.color.cn_text_default))
            subtext = resources.getColorCompat(R.color.cn_text_secondary)
        }

        this.setText(ItemDisplayUtil.getAttributionText(context, section, item, subtext))
    }

    override fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }
}
