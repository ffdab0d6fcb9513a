/*
 * Binds each of the current user's boards to a cover card in a RecyclerView. onBindViewHolder
 * fills a SectionCoverViewHolder with the board's distinct subsection titles, its cover image and
 * its refresh state. It subscribes to the section's item events to follow fetches, and it connects
 * the click, long-click, refresh and edit actions to the constructor callbacks. onViewRecycled
 * cancels that subscription. prepareSectionAt lets a caller start loading a board before it is
 * bound.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Load

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

public class BoardAdapter(
        val context: Context,
        val parentView: View,
        private val itemClickListener: (Section, View) -> Unit,
        private val longClickListener: (Section) -> Boolean,
        private val onEditBoardListener: (Section) -> Unit)
:  RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Snapshot of the user's boards, taken at construction. Later changes to the boards are not
     * seen unless this list is reassigned. getItemCount, onBindViewHolder and prepareSectionAt all
     * index into it.
     */
    var sections: List<Section> = FlipboardManager.instance.currentUser.getBoards().toList()
    private val margin = context.resources.getDimensionPixelSize(R.dimen.board_margin);


    /**
     * Every position uses the same cover layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createCoverHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SectionCoverViewHolder) {
            // The card width follows the parent's current width minus board_margin. For example, a
            // parent of 1080 pixels with a 48-pixel margin gives 1032.
            holder.itemView.layoutParams.width = parentView.width - margin
            val section = sections[position]
            // A recycled holder still shows the previous board's image and topic labels, so both
            // are cleared before the new board is drawn.
            Load.clearView(holder.backgroundImageView)
            for (view in holder.topicViews) {
                view.visibility = View.GONE
            }
            // Duplicate titles collapse into one, and the first-seen order is kept. For example,
            // [Art, Art, Music] becomes [Art, Music].
            val allTopics = section.subsections.map { it.title }.toSet().toList()
            // Only as many titles as there are topic views are shown. With 3 views and 5 titles,
            // shownTopics is 3. With no titles it is 0, the loop never runs and the label is
            // hidden.
            val shownTopics = allTopics.size.let { Math.min(holder.topicViews.size, it) }
            for (i in 0..shownTopics - 1) {
                val topicView = holder.topicViews[i]
                topicView.text = allTopics[i]
                topicView.visibility = View.VISIBLE
            }
            holder.topicsLabel.visibility = if (shownTopics == 0) View.GONE else View.VISIBLE

            loadCoverImage(holder, section.tocItem)
            holder.setRefreshing(section.isInProgress)
            // Events are observed on the main thread because the handler touches views. The
            // subscription is stored on the holder so that onViewRecycled can cancel it.
            holder.subscription = section.itemEvents.observe().observeOn(AndroidSchedulers.mainThread()).subscribe(Action1<Any> {
                val event = it as Section.SectionItemEvent
                if (event.type == Section.SectionItemMessage.FETCH_STARTED) {
                    holder.setRefreshing(true)
                } else if (event.type == Section.SectionItemMessage.FETCH_ENDED) {
                    holder.setRefreshing(false)
                    // The fetch has just ended, so the cover is loaded again from the section's
                    // current tocItem.
                    loadCoverImage(holder, section.tocItem)
                }
            })
            holder.itemView.setOnClickListener() {
                itemClickListener(section, holder.visibleArea)
            }
            holder.itemView.setOnLongClickListener() {
                longClickListener(section)
            }
            holder.refreshButton.setOnClickListener() {
                // The spinner is shown only when updateNow returns true.
                if (section.updateNow(true)) {
                    holder.setRefreshing(true)
                }
            }
            holder.editButton.setOnClickListener { onEditBoardListener(section) }
        }
    }


    fun loadCoverImage(holder: SectionCoverViewHolder, item: FeedItem?) {
        val image = item?.image
        // Falls back to the configured default magazine image when the board has no cover item, no
        // image, or an image without a valid URL.
        if (image != null && image.hasValidUrl()) {
            Load.newLoader(context)
                    .load(image)
                    .intoMediaView(holder.backgroundImageView)
        } else {
            Load.newLoader(context)
                    .load(FlipboardManager.instance.configSettings.DefaultMagazineImageURLString)
                    .intoMediaView(holder.backgroundImageView)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // The cast holds because onCreateViewHolder only creates SectionCoverViewHolder.
        val sectionHolder = holder as SectionCoverViewHolder
        sectionHolder.subscription?.unsubscribe()
        sectionHolder.subscription = null
    }

    override fun getItemCount(): Int {
        return sections.size
    }

    /** Starts loading the section shown at position, when it is not loaded yet, before its cover is bound. */
    fun prepareSectionAt(position: Int) {
        val section = sections[position]
        // Skips boards that already have items or already have a fetch in progress.
        if (!section.hasItems() && !section.isInProgress) {
            section.updateNow(false)
        }
    }

    fun createCoverHolder(parent: ViewGroup?): SectionCoverViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val v = LayoutInflater.from(context).inflate(R.layout.board_cover, parent, false)
        return SectionCoverViewHolder(v);

    }

}
