/*
 * Pages a ViewPager over a leading profile page, one cover page per section held by the board
 * adapter, and a trailing board creator page. Cover pages reuse the board adapter's holder
 * creation and binding instead of building their own views. Each page view's tag, a presenter or a
 * section, is read later to decide where that page belongs after the data changes. The pager
 * learns of such changes only through the board adapter's onChanged callback.
 */
package flipboard.gui.board

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.section.ProfilePresenter
import flipboard.gui.tabs.TabStripElements
import flipboard.service.FlipboardManager
import flipboard.service.Section

class BoardPagerAdapter(private val createBoardListener: BoardCreatorView.OnCreateBoardListener, private val boardAdapter: BoardAdapter) : PagerAdapter(), TabStripElements {

    /**
     * Reads the current count on each call, so the creator page index follows the section list as
     * it grows or shrinks.
     */
    private val isLastPosition: (position: Int) -> Boolean = { position -> position == count - 1 }

    init {
        // Only a whole-set onChanged is forwarded here; range notifications from the board adapter
        // do not refresh the pager.
        this.boardAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }
        })
    }

    companion object {

        /**
         * Page 0 is the profile page whatever the section count.
         */
        @JvmStatic
        fun isFirstPosition(position: Int): Boolean {
            return position == 0
        }
    }

    // The profile page comes first and the board creator page last
    override fun getCount(): Int {
        // For example, three sections give five pages: 0 is the profile, 1 to 3 show sections 0 to
        // 2, and 4 is the creator.
        return boardAdapter.itemCount + 2
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View
        if (isFirstPosition(position)) {
            val activity = container.context as FlipboardActivity
            val presenter = ProfilePresenter(activity)
            view = presenter.createView(activity.layoutInflater, container)
            // The presenter is kept in the tag so destroyItem can unregister it and
            // getItemPosition can keep this page in place.
            view.tag = presenter
            container.addView(view)
            presenter.registerObservers()
        } else if (isLastPosition(position)) {
            view = BoardCreatorView(container.context)
            view.setOnCreateBoardListener(createBoardListener)
            container.addView(view)
        } else {
            // Pager positions run one ahead of section indices because of the profile page, hence
            // position - 1 throughout.
            boardAdapter.prepareSectionAt(position - 1)
            val holder = boardAdapter.createCoverHolder(container)
            boardAdapter.onBindViewHolder(holder, position - 1)
            // Tagging with the section lets getItemPosition find this page's new index after the
            // list changes.
            holder.itemView.tag = boardAdapter.sections[position - 1]
            container.addView(holder.itemView)
            view = holder.itemView
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        val tag = (`object`).tag
        // Only the profile page registers observers, in instantiateItem, so only it needs
        // unregistering here.
        if (position == 0 && tag is ProfilePresenter) {
            tag.unregisterObservers()
        }
    }

    override fun getItemPosition(`object`: Any): Int {
        val viewTag = (`object` as View).tag
        return if (viewTag is ProfilePresenter) {
            POSITION_UNCHANGED
        } else if (viewTag is Section) {
            val index = boardAdapter.sections.indexOf(viewTag)
            if (index >= 0) {
                // Shifted by one for the leading profile page
                index + 1
            } else {
                // A section that is no longer in the list makes the pager destroy this page.
                POSITION_NONE
            }
        } else {
            // Untagged views such as the creator page are rebuilt on every data change.
            POSITION_NONE
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getPageWidth(position: Int): Float {
        return if (isFirstPosition(position) || isLastPosition(position)) {
            1f
        } else {
            // Cover pages are narrower than the pager by the peek width so the next page shows at
            // the edge; with a 48 px peek and a 480 px parent the width is 1 - 0.1 = 0.9.
            1f - offsetPixels.toFloat() / boardAdapter.parentView.measuredWidth
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) {
            // The profile tab shows the user's account name for the flipboard service, falling
            // back to a generic profile label when there is no such account.
            FlipboardManager.instance.currentUser.getAccount("flipboard")?.name ?: FlipboardApplication.instance.getString(R.string.tab_profile)
        } else if (isLastPosition(position)) {
            FlipboardApplication.instance.getString(R.string.new_board)
        } else {
            boardAdapter.sections[position - 1].displayTitle.toUpperCase()
        }
    }

    override fun getTabWeight(position: Int): Int {
        return 0
    }

    override fun getTabSpacing(position: Int): Int {
        return 0
    }

    private val offsetPixels: Int = boardAdapter.context.resources.getDimensionPixelSize(R.dimen.page_peek_width)
}
