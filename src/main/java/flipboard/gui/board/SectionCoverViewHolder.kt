/*
 * Holds the views of one section cover card and adds four topic lines to its preview area when
 * created, so binders can fill topicViews without inflating anything. It also swaps the refresh
 * button for a spinner while the section is refreshing.
 */
package flipboard.gui.board

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import butterknife.bindView

import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView

import rx.Subscription

class SectionCoverViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val visibleArea: View by bindView(R.id.visible_area_container)
    private val previewView: ViewGroup by bindView(R.id.preview)
    val backgroundImageView: FLMediaView by bindView(R.id.background_image)
    val refreshButton: View by bindView(R.id.refresh_icon)
    private val refreshSpinner: View by bindView(R.id.refresh_spinner)
    val topicsLabel: View by bindView(R.id.topics_label)
    val editButton: View by bindView(R.id.edit_topics_button)
    val topicViews = mutableListOf<FLTextView>()
    var subscription: Subscription? = null

    init {
        for (i in 1..4) {
            // Inflated without attaching so it can be inserted at index i; indices 1 to 4 place
            // the lines after the preview's first child, which must already exist for index 1 to
            // be valid.
            val topicView = LayoutInflater.from(view.context).inflate(R.layout.item_view_preview_topic_line, previewView, false) as FLTextView
            topicViews.add(topicView)
            previewView.addView(topicView, i)
        }
    }

    fun setRefreshing(isRefreshing: Boolean) {
        if (isRefreshing) {
            // INVISIBLE rather than GONE keeps both views' space, so toggling does not shift the
            // layout.
            refreshButton.visibility = View.INVISIBLE
            refreshSpinner.visibility = View.VISIBLE
        } else {
            refreshButton.visibility = View.VISIBLE
            refreshSpinner.visibility = View.INVISIBLE
        }
    }
}
