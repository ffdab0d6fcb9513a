/*
 * Hosts a paged list of boards and opens a tapped board in an overlaid flip view. onCreate builds
 * the view tree and wires BoardAdapter into a ViewPager through BoardPagerAdapter. It hands the
 * adapter three callbacks: a tap screenshots the item, builds a SectionViewPresenter and grows the
 * flip view out of the item's rectangle; a long press asks to delete the board; an edit opens a
 * BoardCustomizeView in a bottom sheet. refreshBoards fetches boards off the main thread and
 * replaces the adapter's list, with the user's cover stories section first. boardShown, itemRect
 * and sectionPresenter are shared between that open path and closeSectionView, which shrinks the
 * flip view back into itemRect and releases the presenter later.
 */
package flipboard.gui.board

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView

import butterknife.bindView

import com.flipboard.bottomsheet.BottomSheetLayout

import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SettingsActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.R
import flipboard.app.flipping.ViewScreenshotCreator
import flipboard.flip.FlipView
import flipboard.gui.board.BoardPagerAdapterKt.DEFAULT_PAGE
import flipboard.gui.board.BoardPagerAdapterKt.PROFILE_PAGE
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.section.Grouper
import flipboard.gui.section.SectionViewPresenter
import flipboard.gui.tabs.SlidingTabLayout
import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.OneByOne
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.util.ActivityUtil
import flipboard.util.Load

import rx.android.schedulers.AndroidSchedulers
import rx.internal.operators.OperatorToObservableList
import rx.schedulers.Schedulers

/**
 * Implements OnCreateBoardListener so that a newly created board triggers a fresh fetch through
 * refreshBoards.
 */
@SuppressLint("NewApi")
class BoardActivity : FlipboardActivity(), BoardCreatorView.OnCreateBoardListener {

    /**
     * Views declared with bindView are looked up lazily on first access, so none of them may be
     * touched before setContentView(root) in onCreate.
     */
    val editBoardBottomSheet: BottomSheetLayout by bindView(R.id.edit_board_bottom_sheet)
    private val tocButton: View by bindView(R.id.toc_button)
    private val searchButton: View by bindView(R.id.search_button)
    private val settingsButton: View by bindView(R.id.open_settings_button)
    private val notificationsButton: View by bindView(R.id.notifications_button)
    private val userAvatarView: ImageView by bindView(R.id.user_avatar)
    val regularHeader: View by bindView(R.id.regular_header)
    val profileHeader: View by bindView(R.id.boards_profile_header)
    private val profileHeaderAvatar: ImageView by bindView(R.id.avatar)
    private val profileSettingsButton: View by bindView(R.id.open_settings_button_2)
    private val profileEditAccount: View by bindView(R.id.edit_account_button)
    private val profileFindFriendsButton: View by bindView(R.id.find_friends_button)
    val slidingTabLayout: SlidingTabLayout by bindView(R.id.sliding_tabs)

    /**
     * Assigned in onCreate straight from the inflated root; reading these lateinit fields before
     * then throws.
     */
    lateinit var boardScroller: ViewPager
    lateinit var root: View
    lateinit var boardAdapter: BoardAdapter
    lateinit var boardPagerAdapter: BoardPagerAdapter
    lateinit var flipView: FlipView

    /**
     * Presenter of the board currently open in flipView; it is released when a new tap replaces
     * it, in the delayed close and in onDestroy.
     */
    var sectionPresenter: SectionViewPresenter? = null
    /**
     * False while a board is open in flipView; onBackPressed checks it first, so Back closes the
     * board before anything else.
     */
    private var boardShown = true
    /**
     * Bounds of the tapped board item relative to root, kept so closeSectionView can shrink the
     * flip view back onto the same spot; an empty Rect is used when it is null.
     */
    private var itemRect: Rect? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupWindow(true)

        val resources = resources
        // Inflated with no parent and attached only by setContentView below, after the pager and
        // adapters are set up.
        root = layoutInflater.inflate(R.layout.board_scroller_main, null)
        boardScroller = root.findViewById<View>(R.id.board_scroller) as ViewPager
        flipView = root.findViewById<View>(R.id.board_drillin_flipview) as FlipView

        // Opens a tapped board: the item's screenshot becomes the presenter's header group, so the
        // flip view starts from the item as it looked, then the flip view grows from the item's
        // bounds over DURATION_MS.
        val boardClickListener: (Section, View) -> Unit = { section, boardItemView ->
            FlipboardManager.sharedInstance.currentUser.addPendingSection(section)

            val bitmap = ViewScreenshotCreator.create(this@BoardActivity, this@BoardActivity.resources.getColorCompat(R.color.gray_light)).takeScreenshot(boardItemView)
            flipView.setFallbackBackgroundColor(this@BoardActivity.resources.getColorCompat(R.color.gray_light))
            if (sectionPresenter != null) {
                // Releasing the previous presenter before replacing it keeps a single presenter
                // bound to flipView at a time.
                sectionPresenter!!.release()
            }
            sectionPresenter = SectionViewPresenter("boards", false, section, null) { this@BoardActivity }
            sectionPresenter!!.headerGroup = Grouper.createScreenshotGroup(bitmap.bitmap)
            sectionPresenter!!.setFlipView(this@BoardActivity.flipView)
            flipView.setVisibility(View.VISIBLE)
            flipView.setEnabled(true)
            itemRect = AndroidUtil.getRelativeRect(boardItemView, root)
            this@BoardActivity.flipView.animateFromRect(if (itemRect != null) itemRect!! else Rect(), DURATION_MS)
            boardShown = false
        }

        // Returns true to consume the long press; the board is deleted only after the dialog's
        // positive button, and the list is refetched on the main thread once the server answers.
        val onIconLongClickListener: (Section) -> Boolean = { section ->
            showDialogSafely(FLAlertDialog.Builder(this@BoardActivity)
                    .setMessage(this@BoardActivity.getString(R.string.delete_board_confirm))
                    .setPositiveButton(R.string.delete_button, { dialog, which ->
                        FlapClient.getNetwork().deleteBoards(
                                listOf(section.sectionData.boardId)
                        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : ObserverAdapter<FlapObjectResult<*>>() {
                            override fun onNext(t: FlapObjectResult<*>) {
                                refreshBoards()
                            }
                        })
                    })
                    .setNegativeButton(R.string.cancel_button, null))
            true
        }
        // Builds a BoardCustomizeView for the board and shows it in the bottom sheet, with the
        // board's own topic subsections passed to the picker and topic search results fetched for
        // its title.
        val onEditBoardListener: (Section) -> Unit = { section ->
            val sheetView = layoutInflater.inflate(
                    R.layout.board_customize_view,
                    editBoardBottomSheet, false
            )
            with(sheetView as BoardCustomizeView) {
                onSearchTopicButtonClick =
                        View.OnClickListener {
                            editBoardBottomSheet.expandSheet()
                        }
                this.section = section

                boardTitleView.setText(section.displayTitle)

                val sectionTopics = section.subsections.filter { it.isTopic }
                // Topics are laid out in the screen width minus this view's horizontal padding,
                // e.g. a 1080 px screen with 32 px padding on each side gives 1016 px.
                topicPicker.showTopics(sectionTopics,
                        AndroidUtil.getScreenWidth() - paddingLeft - paddingRight)
                topicPicker.selectedTopicsListener = this

                searchBar.onFocusChangeListener = BindSectionFocusListener(this)
                searchBar.setSearchResultObserver(this)
                navBackButton.setOnClickListener(BindSectionClickListener(this))

                FlapClient.searchTopics(section.displayTitle)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(BindSectionTopicsObserver(this))

                // The sheet peeks at two thirds of the screen height using integer math first: a
                // 1920 px screen gives 2 * 1920 / 3 = 1280 px.
                editBoardBottomSheet.setPeekSheetTranslation((2 * AndroidUtil.getScreenHeight() / 3).toFloat())
                editBoardBottomSheet.showWithSheetView(this@with)
            }
        }

        // This same adapter instance is later updated by refreshBoards, which swaps in a new
        // sections list.
        boardAdapter = BoardAdapter(this, parentView = boardScroller, itemClickListener = boardClickListener,
                longClickListener = onIconLongClickListener,
                onEditBoardListener = onEditBoardListener)
        boardScroller.setPageMargin(resources.getDimensionPixelSize(R.dimen.size_element_gutter))
        boardScroller.setClipToPadding(false)

        boardPagerAdapter = BoardPagerAdapter(this, boardAdapter)
        boardScroller.setAdapter(boardPagerAdapter)

        setContentView(root)
        // Called only after setContentView because slidingTabLayout is bound lazily; refreshBoards
        // calls it again so the tabs follow the new board list.
        slidingTabLayout.setViewPager(1, boardScroller, boardPagerAdapter)
        gesturesEnabled = false

        // A flip animation that starts while item 0 is current runs closeSectionView.
        flipView.setOnFlipStateChangeListener(object : FlipView.OnFlipStateChangeListener {
            override fun onFlipStateChanged(newState: FlipView.FlipState) {
                if (newState == FlipView.FlipState.ANIMATING && flipView.getCurrentItem() == 0) {
                    closeSectionView()
                }
            }
        })

        settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        profileSettingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        profileEditAccount.setOnClickListener {
            startActivity(Intent(this, UpdateAccountActivity::class.java))
        }

        profileFindFriendsButton.setOnClickListener {
            ActivityUtil.openUserActivity(this@BoardActivity,
                    FlipboardManager.sharedInstance.currentUser.uid, "profile")
        }

        notificationsButton.setOnClickListener {
            // The notifications, search and table-of-contents buttons all open
            // GenericFragmentActivity with a null second argument and the "boards" source,
            // differing only in the integer passed.
            startActivity(GenericFragmentActivity.createIntent(this@BoardActivity, null,
                    25, "boards"))
        }

        searchButton.setOnClickListener {
            startActivity(GenericFragmentActivity.createIntent(this@BoardActivity, null,
                    26, "boards"))
        }

        tocButton.setOnClickListener {
            startActivity(GenericFragmentActivity.createIntent(this@BoardActivity, null,
                    28, "boards"))
        }

        userAvatarView.setOnClickListener {
            // A page change here also reaches onBoardPageListener, which swaps the headers if the
            // first-page boundary is crossed.
            boardScroller.setCurrentItem(PROFILE_PAGE)
        }

        val user = FlipboardManager.sharedInstance.currentUser
        val imageUrl: String? = user?.getAccount("flipboard")?.profileImageUrl
        // The same profile image URL is loaded into both the toolbar avatar and the profile header
        // avatar, rounded, with a placeholder until it arrives.
        Load.newLoader(this).placeholder(R.drawable.profile_loading).roundCorners().load(imageUrl).into(userAvatarView)
        Load.newLoader(this).placeholder(R.drawable.profile_loading).roundCorners().load(imageUrl).into(profileHeaderAvatar)

        refreshBoards()

        // A fresh start opens on DEFAULT_PAGE; after a restore the pager keeps its restored page,
        // and if that is the first position the headers are switched to the profile layout
        // directly, since the listener added below does not fire for it.
        if (savedInstanceState == null) {
            boardScroller.currentItem = DEFAULT_PAGE
        } else {
            if (BoardPagerAdapter.isFirstPosition(boardScroller.currentItem)) {
                regularHeader.visibility = View.INVISIBLE
                profileHeader.visibility = View.VISIBLE
            }
        }

        // Swaps the regular header and the profile header when paging onto or off the first page
        val onBoardPageListener = object : ViewPager.OnPageChangeListener {
            // Initialised after the restore block above, so it matches the headers' current state.
            private var wasFirstPage: Boolean = BoardPagerAdapter.isFirstPosition(boardScroller.currentItem)

            override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                val isFirstPosition = BoardPagerAdapter.isFirstPosition(position)
                // Only a change across the first-page boundary animates; moving between other
                // pages leaves the headers alone.
                if (wasFirstPage != isFirstPosition) {
                    // Start values are snapped to the old layout before animating; e.g. leaving
                    // the first page, regular alpha starts at 0 and the profile header at
                    // translationX 0, then they animate to alpha 1 and -width over 300 ms.
                    regularHeader.alpha = if (wasFirstPage) 0f else 1f
                    profileHeader.translationX = if (wasFirstPage) 0f else (-profileHeader.width).toFloat()
                    regularHeader.visibility = View.VISIBLE
                    profileHeader.visibility = View.VISIBLE
                    regularHeader.animate()
                            .setDuration(300L)
                            .alpha(if (isFirstPosition) 0f else 1f)
                            .start()

                    profileHeader.animate()
                            .setDuration(300L)
                            .translationX((if (isFirstPosition) 0 else -profileHeader.width).toFloat())
                            .withEndAction {
                                // Both headers stay visible while animating, and the one that ends
                                // hidden is made invisible only at the end.
                                regularHeader.visibility = if (isFirstPosition) View.INVISIBLE else View.VISIBLE
                                profileHeader.visibility = if (isFirstPosition) View.VISIBLE else View.INVISIBLE
                            }
                            .start()
                }
                // Updated on every selection, so the next change compares against the page just
                // shown.
                wasFirstPage = isFirstPosition
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }

        boardScroller.addOnPageChangeListener(onBoardPageListener)
    }

    fun refreshBoards() {
        // Cover stories are updated alongside the boards because that section is placed first in
        // the adapter list below.
        FlipboardManager.sharedInstance.currentUser.coverStoriesSection.updateNow(false)

        // The results list is flattened into single TocSections, each wrapped in a Section with
        // updateNow(false) on the io thread, then collected back into one list, so the adapter
        // gets a single update on the main thread.
        val apiResponseObservable = FlapClient.getNetwork().getBoards()
                .subscribeOn(Schedulers.io())
                .map { input -> input.results }
                .flatMap(OneByOne<TocSection>())
                .map { toc -> Section(toc).apply { updateNow(false) } }
                .lift(OperatorToObservableList.instance<Section>())
                .observeOn(AndroidSchedulers.mainThread())

        apiResponseObservable.subscribe(object : SubscriberAdapter<MutableList<Section>>() {
            override fun onNext(boardResponses: MutableList<Section>) {

                val sections = ArrayList<Section>()
                // A new list is built on every refresh, so the adapter holds cover stories at
                // index 0 followed by the fetched boards.
                sections.add(FlipboardManager.sharedInstance.currentUser.coverStoriesSection)
                sections.addAll(boardResponses)
                boardAdapter.sections = sections
                boardAdapter.notifyDataSetChanged()
                slidingTabLayout.setViewPager(1, boardScroller, boardPagerAdapter)
            }
        })
    }

    override fun onBoardCreated() {
        refreshBoards()
    }

    override fun getCurrentScreenName(): String = "boards"

    /**
     * Back unwinds one layer at a time: an open board first, then the edit sheet, then any page
     * other than DEFAULT_PAGE, and only then the activity itself.
     */
    override fun onBackPressed() {
        if (!boardShown) {
            closeSectionView()
        } else if (editBoardBottomSheet.isSheetShowing()) {
            editBoardBottomSheet.dismissSheet(null)
        } else if (boardScroller.currentItem != DEFAULT_PAGE) {
            boardScroller.setCurrentItem(DEFAULT_PAGE)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Shrinks flipView back onto itemRect over DURATION_MS and disables it at once, but waits 900
     * ms, past the 400 ms animation, before releasing the presenter and hiding the view.
     */
    private fun closeSectionView() {
        flipView.setEnabled(false)
        flipView.goToPage(0, true)
        flipView.animateToRect(if (itemRect != null) itemRect!! else Rect(), DURATION_MS)
        boardShown = true
        // Captured so the delayed block can tell whether another board was opened in the meantime;
        // if sectionPresenter was replaced, the cleanup is skipped so it cannot release or hide
        // the new board.
        val closingPresenter = sectionPresenter
        flipView.postDelayed({
            if (sectionPresenter === closingPresenter) {
                if (sectionPresenter != null) {
                    sectionPresenter!!.release()
                }
                flipView.setVisibility(View.GONE)
                flipView.setAdapter(null)
                flipView.setEnabled(true)
            }
        }, 900)
    }

    /**
     * Releases whatever presenter is still held, since a pending delayed close may not have run.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (sectionPresenter != null) {
            sectionPresenter!!.release()
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            // The caller's navigation source is carried in NAV_FROM_EXTRA.
            return Intent(context, BoardActivity::class.java).putExtra(NAV_FROM_EXTRA, navFrom)
        }
    }
}

/**
 * Shared duration in milliseconds for growing and shrinking the flip view.
 */
val DURATION_MS = 400
/**
 * Intent extra key under which createIntent stores the caller's navigation source.
 */
val NAV_FROM_EXTRA = "nav_from"

// Places the view over [from] and animates it back to its own bounds.
fun View.animateFromRect(from: Rect, duration: Int) {
    // The view must already be laid out: with a width or height of 0, the float divisions give
    // infinity or NaN scales.
    val w = width
    val h = height
    scaleX = from.width().toFloat() / w
    scaleY = from.height().toFloat() / h
    // With the default centre pivot, scaling leaves a gap of (1 - scale) / 2 of the size on each
    // side, so the view is shifted back by that much plus the rect's offset. Example: a 1000x2000
    // view and a 200x400 rect at (100, 200) give scale 0.2, pivot offsets -400 and -800, and
    // translations -300 and -600, putting the scaled view's top-left at (100, 200).
    val scalePivotX = (1 - scaleX) / -2 * w
    val scalePivotY = (1 - scaleY) / -2 * h
    val translationX = scalePivotX.toInt() + from.left
    val translationY = scalePivotY.toInt() + from.top

    this.translationX = translationX.toFloat()
    this.translationY = translationY.toFloat()

    this.animate().setDuration(duration.toLong()).translationX(0f).translationY(0f).scaleX(1f).scaleY(1f).start()
}

// Animates the view from its own bounds onto [to].
fun View.animateToRect(to: Rect, duration: Int) {
    // Uses the same geometry as animateFromRect, in reverse; an empty Rect gives scale 0 and
    // translation of minus half the size, collapsing the view to a point at its laid-out top-left
    // corner.
    val w = width
    val h = height
    val scaleX = to.width().toFloat() / w
    val scaleY = to.height().toFloat() / h
    val scalePivotX = (1 - scaleX) / -2 * w
    val scalePivotY = (1 - scaleY) / -2 * h
    val translationX = scalePivotX.toInt() + to.left
    val translationY = scalePivotY.toInt() + to.top
    // Resetting before animating means a close that starts mid-open jumps to full size first
    // rather than shrinking from its current state.
    this.scaleX = 1f
    this.scaleY = 1f
    this.translationX = 0f
    this.translationY = 0f


    this.animate().setDuration(duration.toLong()).translationX(translationX.toFloat()).translationY(translationY.toFloat()).scaleX(scaleX).scaleY(scaleY).start()
}
