/*
 * Shows a Section's feed as flippable pages. setFlipView connects a FlipView to a
 * SectionViewAdapter and subscribes to the section's item events. Incoming items wait in
 * ungroupedItems until they are packed into page Groups, which are pushed to the adapter one at a
 * time and again as a batch when a fetch ends. Landing on a page reports the ad to the ad manager,
 * sends impressions and asks the section for more items when few pages remain. The presenter also
 * handles clicks, long clicks, toolbar items and over-flip refresh on those pages, and release()
 * ends the subscription that setFlipView opened.
 */
package flipboard.gui.section

import android.annotation.TargetApi
import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Pair
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import flipboard.abtest.ExperimentFlags
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardPageFragment
import flipboard.activities.ItemActionOverflowSheet
import flipboard.activities.ItemOptionsSheet
import flipboard.activities.SubsectionActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.flip.ViewPagerInterface
import flipboard.gui.section.SectionViewPresenterKt.getLog
import flipboard.gui.section.SectionViewPresenterKt.getRequestCode
import flipboard.gui.section.SectionViewPresenterKt.getThreshold
import flipboard.gui.section.SectionViewPresenterKt.getUseWhiteIconsKey
import flipboard.gui.section.item.SectionViewHolder
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SidebarGroup
import flipboard.service.FLAdManager
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.rx.BindTransformer
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.OneByOne
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil
import flipboard.util.FlipboardUtil
import flipboard.util.SocialHelper
import flipboard.util.VideoUtil
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1

/**
 * The activity is looked up through getActivity at each use instead of being held, and several
 * paths return early when it yields null. The presenter serves as the adapter's click, long-click
 * and menu listener and as the flip view's over-flip listener.
 */
class SectionViewPresenter(
    private val navFrom: String,
    private val flippingDisabled: Boolean,
    @JvmField val section: Section,
    private val fragment: FlipboardPageFragment?,
    private val getActivity: () -> FlipboardActivity?
) : Toolbar.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, FlipView.OnOverFlipListener {
    /**
     * Set only in setFlipView. Until then, back-to-top does nothing, long clicks are not handled
     * and the subsection button cannot be found on the current page.
     */
    var pagerView: ViewPagerInterface? = null
    var adapter: SectionViewAdapter? = null
    /**
     * When set, it becomes page 0 whenever groups starts empty and after each fresh fetch. Its
     * presence also makes a fresh fetch jump to page 0 and then animate to page 1.
     */
    var headerGroup: Group? = null
    /**
     * Read only inside setFlipView, so it must be set before that call to add the refresh page.
     */
    var pullToRefreshEnabled = false
    var subsectionView: View? = null
    private var pullToRefreshPage: PullToRefreshPage? = null
    private var subscription: Subscription? = null
    /**
     * Shared with the adapter built in setFlipView. The presenter itself never reads or changes
     * it.
     */
    private val itemDisplayedCounter = AtomicInteger(0)
    private val navArgs = Bundle(1).apply { putString("flipboard_nav_from", "layout") }

    /**
     * Page list in flip order: updateForPage treats an index into this list as a page number. The
     * one-by-one path, the batch path and fresh-fetch resets all change it on the main thread.
     */
    val groups = ListSingleThreadWrapper<Group>(ArrayList<Group>(50))
    /**
     * Queue of items not yet placed on a page. Items are taken from the front with removeAt(0),
     * and placed items are removed with removeAll.
     */
    val ungroupedItems = ListSingleThreadWrapper<FeedItem>(LinkedList<FeedItem>())

    /**
     * Keyed by the section's remote id. It is told about each page landing, supplies pagesShown to
     * opened articles and is reset in release().
     */
    private val adManager = FLAdManager.createForQuery(section.remoteid)

    companion object {
        // Acts only when the section's sidebar groups have subsections. A null view falls back to
        // the cover button on the pager's current page. If the activity is gone, it returns before
        // restyling the button or storing subsectionView.
        private fun showSubsectionButton(presenter: SectionViewPresenter, view: View?) {
            if (SubsectionActivity.hasSubsections(presenter.section.sidebarGroups)) {
                val sectionCoverView = view ?: presenter.pagerView?.currentView?.findViewById<View>(R.id.section_cover_subsection)
                if (sectionCoverView != null) {
                    val intent = Intent(presenter.getActivity(), SubsectionActivity::class.java).apply {
                        putExtra(SubsectionActivity.EXTRA_CONTENT_SERVICE, presenter.section.contentService)
                        putExtra(SubsectionActivity.EXTRA_SECTION_ID, presenter.section.remoteid)
                    }
                    presenter.getActivity()?.apply {
                        startActivityForResult(intent, getRequestCode())
                        overridePendingTransition(R.anim.push_left_in, 0)
                    } ?: return

                    // A tag matching the white-icons key, ignoring case, selects the light glass
                    // background. Any other tag, or no tag, selects the dark one.
                    val tag = sectionCoverView.tag as String?
                    if (tag != null && tag.equals(getUseWhiteIconsKey(), ignoreCase = true)) {
                        sectionCoverView.setBackgroundResource(R.drawable.button_glass_light);
                    } else {
                        sectionCoverView.setBackgroundResource(R.drawable.button_glass_dark)
                    }
                }
                presenter.subsectionView = sectionCoverView
            }
        }
        // i is the selected page. An index beyond groups skips all ad work and only runs the
        // refill check.
        private fun updateForPage(presenter: SectionViewPresenter, i: Int) {

            val group = if (i < presenter.groups.size) presenter.groups[i] else null

            if (group != null) {
                // Ad lookup order: the group's ad asset, then the first item carrying a flint ad,
                // then the franchise meta item's flint ad. The result may still be null when
                // passed to onPageLanded.
                var ad = group.adAsset?.ad
                if (ad == null) {
                  ad = presenter.groups[i].items.firstOrNull { it.flintAd != null }?.flintAd
                    if (ad == null && presenter.groups[i].franchiseMeta != null) {
                        val n = presenter.groups[i].franchiseMeta
                        ad = n?.item?.flintAd
                    }
                }
                presenter.adManager.onPageLanded(i, ad, group.items.size, null)
                val pagebox = group.pagebox
                if (pagebox != null) {
                    val items = pagebox.items
                    if (items != null) {
                        for (item in items) {
                            if (item.impressionValue != null) {
                                FLAdManager.sendImpression(item.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, null)
                            }
                        }
                    }
                    if (pagebox.impressionValue != null) {
                        FLAdManager.sendImpression(pagebox.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, null)
                    }
                }
                // Sponsored items are sent even without an impression value, together with their
                // tracking URLs.
                for (item in group.items) {
                    if (item.impressionValue != null || item.sponsored) {
                        FLAdManager.sendImpression(item.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, item.impressionTrackingUrls)
                    }
                }
            }
            val section = presenter.section
            // Refill when fewer than 5 pages lie at or after i. For example, with 12 groups and
            // landing on page 8, 12 - 8 = 4 < 5, so updateDefault runs, but only if the section
            // already has items.
            if (presenter.groups.size - i < 5 && section.hasItems()) {
                section.updateDefault()
            }
        }
    }

    fun setFlipView(flipView: FlipView) {
        val section = this.section
        val activity = getActivity() ?: return
            val context = flipView.context
            flipView.setFallbackBackgroundColor(activity.resources.getColorCompat(R.color.white))
            // Keeps at most one page prepared on either side of the current one.
            flipView.offscreenPageLimit = 1

            val pageChangeListener = object : FlipView.OnPageChangeListener {
                override fun onPageSelected(i: Int) {
                    updateForPage(this@SectionViewPresenter, i)
                }
            }
            flipView.setOnPageChangeListener(pageChangeListener)

            pagerView = flipView
            val coverSubscriptionListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    showSubsectionButton(this@SectionViewPresenter, view)
                }
            }
            val adapter = SectionViewAdapter(activity, section, itemDisplayedCounter, this, this, this, coverSubscriptionListener, navFrom, flippingDisabled)
            this.adapter = adapter

            // Live item events. When no pages exist yet, the already loaded items are merged in
            // below.
            var observable = section.itemEvents.observe()
            if (groups.isEmpty()) {
                // Replays the loaded items as FETCH_STARTED, one NEW_ITEM per item, then
                // FETCH_ENDED, so cached content builds pages through the same path as a live
                // fetch. While the section is still empty, each replayed event calls
                // updateNow(false).
                val existingItems = Observable.just(Section.SectionItemEvent(Section.SectionItemMessage.FETCH_STARTED, null, false))
                    .concatWith(section.loadItems().flatMap(OneByOne()).map(Func1<Any?, Section.SectionItemEvent> {
                        Section.SectionItemEvent(Section.SectionItemMessage.NEW_ITEM, it as FeedItem, false)
                    }))
                    .concatWith(Observable.just(Section.SectionItemEvent(Section.SectionItemMessage.FETCH_ENDED, null, false)))
                    // A fresh fetch that starts meanwhile brings the items anew, so the replay stops.
                    .takeUntil(section.itemEvents.observeOf(Section.SectionItemMessage.FETCH_STARTED).filter(Func1<Any?, Boolean> { !(it as Section.SectionItemEvent).more }))
                    .doOnNext(Action1<Any?> { if (!section.hasItems()) section.updateNow(false) })
                observable = Observable.merge(observable, existingItems)
            }
            val header = headerGroup
            // Header should only be added if groups are empty
            if (groups.isEmpty() && header != null) {
                groups.add(header)
            }
            // From here on, the adapter is handed groups again after every change to it.
            adapter.setGroups(groups)
            val subscribeTo = observable.observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(Action1<Any?> { o ->
                        val event = o as Section.SectionItemEvent
                        // A fresh fetch (not a "more" fetch) discards the queue and all pages,
                        // then rebuilds the list as the header if any plus a loading placeholder.
                        // With a header, the posted move to page 1 lands on the loading page after
                        // the jump to page 0 has been applied.
                        if (event.type == Section.SectionItemMessage.FETCH_STARTED && !event.more) {
                            ungroupedItems.clear()
                            groups.clear()
                            headerGroup?.let { groups.add(it) }
                            groups.add(Grouper.createLoadingGroup())
                            this.adapter?.setGroups(groups)
                            if (headerGroup != null) {
                                flipView.goToPage(0, false)
                                flipView.post { flipView.goToPage(1, true) }
                            }
                        } else if (event.type == Section.SectionItemMessage.NEW_ITEM && !FlipboardManager.sharedInstance.currentUser.shouldHideItem(event.item)) {
                            ungroupedItems.add(event.item)
                        }
                        // No page is built while groups holds only loading or board-screenshot
                        // placeholders.
                        if (groups.asSequence().filter { it.type != Group.Type.LOADING && it.type != Group.Type.BOARD_SCREENSHOT }.any()) {
                            // On tablets, with more items still to come, the queue must hold 3
                            // items before a page is built; otherwise 1 is enough. For example, a
                            // tablet with 2 queued items and more pending builds nothing yet.
                            val minimumUngroupedItems = if (FlipboardApplication.instance.isTabletMode && !section.hasNoMoreItems()) 3 else 1
                            if (ungroupedItems.size >= minimumUngroupedItems) {
                                // An item that is itself a group expands through buildGroups into
                                // zero or more pages and leaves the queue alone. Any other front
                                // item goes to createGroup, which may pick from the whole queue.
                                // At most one createGroup page is made per event.
                                if (ungroupedItems.first().isGroup) {
                                    for (group in Grouper.buildGroups(section, ungroupedItems.first(), groups,
                                            flipView.width, flipView.height)) {
                                        groups.add(group)
                                    }
                                    ungroupedItems.removeAt(0)
                                } else {
                                    val group = Grouper.createGroup(section,
                                            ungroupedItems as MutableList<FeedItem>, groups, mutableListOf<SidebarGroup>(),
                                            flipView.width, flipView.height, false)
                                    if (group != null) {
                                        groups.add(group)
                                        groups.removeAll { it.type === Group.Type.LOADING }
                                        // Only the items actually placed on the new page leave the
                                        // queue; the rest wait for later events.
                                        ungroupedItems.removeAll(group.items)
                                    }
                                }
                                this.adapter?.setGroups(groups)
                            }
                        }
                    })
                    .filter(Func1<Any?, Boolean> { o -> (o as Section.SectionItemEvent).type === Section.SectionItemMessage.FETCH_ENDED })
                    .doOnNext(Action1<Any?> {
                        // At fetch end, commentary is requested for the primary item of every
                        // section item and of every item they refer to.
                        val items = section.items
                        val listItems: MutableList<FeedItem> = ArrayList(items.size)
                        listItems.addAll(items)
                        for (item in items) {
                            if (item.refersTo != null) {
                                listItems.add(item.refersTo)
                            }
                        }
                        val primaryItems = ArrayList<FeedItem>(listItems.size)
                        listItems.mapTo(primaryItems) { it.primaryItem }
                        FlipboardManager.sharedInstance.fetchCommentary(primaryItems)
                    })
                    .map(Func1<Any?, Any?> { ungroupedItems.toMutableList() })
                    // Grouped on the main thread, like the one-by-one path, so each batch takes only
                    // the items still waiting and no two batches group the same items.
                    .map(Func1<Any?, Any?> { o ->
                        val list = o as MutableList<FeedItem>
                        // Works on a snapshot of the queue and collects into a local list that
                        // shadows the field. The loop ends when fewer items than the minimum
                        // remain or createGroup yields null.
                        val groups = mutableListOf<Group>()
                        val minimumUngroupedItems = if (FlipboardApplication.instance.isTabletMode
                                && !section.hasNoMoreItems()) 3 else 1
                        do {
                            if (list.size < minimumUngroupedItems) {
                                break
                            }
                            if (list.first().isGroup) {
                                for (group in Grouper.buildGroups(section, list.first(), groups, flipView.width, flipView.height)) {
                                    groups.add(group)
                                }
                                list.removeAt(0)
                            } else {
                                val group = Grouper.createGroup(section, list as MutableList<FeedItem>, groups, mutableListOf<SidebarGroup>(), flipView.width, flipView.height, false) ?: break
                                groups.add(group)
                            }
                        } while (true)
                        groups
                    })
                    .doOnNext(Action1<Any?> { o ->
                        val newGroups = o as List<Group>
                        // Items placed into the new groups are removed from the queue before the
                        // groups are published, and the loading placeholder page is dropped.
                        for (group in newGroups) {
                            ungroupedItems.removeAll(group.items)
                        }
                        // The loading placeholder is dropped only if the batch produced at least
                        // one page, so an empty fetch keeps showing it.
                        if (newGroups.isNotEmpty()) groups.removeAll { it.type === Group.Type.LOADING }
                        groups.addAll(newGroups)
                        adapter.setGroups(groups)
                    })
            // Binds the subscription to the fragment's lifecycle when one was given, otherwise to
            // the activity's.
            val boundObservable = if (fragment != null) {
                subscribeTo.compose(BindTransformer.bindFragment(fragment))
            } else {
                subscribeTo.compose(BindTransformer.bindActivity(activity))
            }
            // Kept so release() can unsubscribe.
            subscription = boundObservable.subscribe()
            flipView.setAdapter(adapter)
            // The refresh page becomes the over-flip page before page 0 and reports through
            // onOverFlip and onOverFlipRelease. A plain dark view fills the over-flip area after
            // the last page.
            if (pullToRefreshEnabled) {
                pullToRefreshPage = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_section_page, flipView, false) as PullToRefreshPage
                val pullToRefreshPage = pullToRefreshPage
                flipView.setOverFlipStartPage(pullToRefreshPage, this)
                flipView.setOverFlipEndPage(View(context).apply { setBackgroundColor(activity.resources.getColorCompat(android.support.design.R.color.background_material_dark)) })
            }
    }

    /**
     * The clicked view's tag must hold its FeedItem. Status items open comments. On phones without
     * the detail_to_detail_on_phone setting, a video plays or a single detail opens. Otherwise the
     * detail view gets the ids of every page item.
     */
    override fun onClick(view: View) {
        val item = view.tag as FeedItem?
        if (item == null || item.isSectionCover) {
            getLog().warn("View had a null tag or item is section cover, can't handle click")
        } else {
            val section = section
            if (item.isStatus) {
                SocialHelper.openComments(item, section, getActivity(), "layout_item")
            } else if (!FlipboardManager.sharedInstance.settingsPrefs.getBoolean("detail_to_detail_on_phone", false) && !FlipboardApplication.instance.isTabletMode) {
                if (item.isVideo) {
                    VideoUtil.playVideo(getActivity(), item, true)
                } else {
                    val detailIntent = ActivityUtil.createDetailIntent(getActivity(), item.id, section.remoteid,  ActivityUtil.isItemAccessible(getActivity(), item), true, "layout")
                    startArticle(detailIntent, item, view)
                }
            } else {
                // Ids are collected across all pages in order, skipping untyped, section and
                // status items. An album adds up to its first 5 sub-item ids; for example, an
                // album of 8 adds 5. An item without an id adds the ids of the items that refer to
                // it.
                val ids = arrayListOf<String>()
                for (group in groups) {
                    for (feedItem in group.items) {
                        if (feedItem.type == null || feedItem.isSection || feedItem.isStatus) {
                            continue
                        }

                        if (feedItem.isAlbum) {
                            val size = min(5, feedItem.items.size)
                            for (i in 0 until size) {
                                ids.add(feedItem.items[i].id)
                            }
                        } else if (feedItem.id != null) {
                            ids.add(feedItem.id)
                        } else if (feedItem.referredByItems != null) {
                            for (referredByItem in feedItem.referredByItems) {
                                ids.add(referredByItem.id)
                            }
                        }
                    }
                }
                val itemIdArray = ids.toTypedArray()
                val detailIntent = ActivityUtil.createDetailIntent(getActivity(), item.id, section.remoteid, false, true, "layout")
                detailIntent.putExtra("extra_item_ids", itemIdArray)
                startArticle(detailIntent, item, view)
            }
        }
    }

    /**
     * Passes the ad manager's page count along with the intent. On tablets running API 16 or
     * later, with a view at hand, the article scales up from that view's bounds. Otherwise it
     * starts plainly, and image items slide in from the left.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun startArticle(intent: Intent, item: FeedItem, view: View?) {
        intent.putExtra("pages_since_last_ad", adManager.pagesShown)
        val activity = getActivity() ?: return
        if (FlipboardApplication.instance.isTabletMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && view != null) {
            val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
            ActivityUtil.startArticleForResultWithOptions(activity, item, section, intent, getRequestCode(), options)
        } else {
            ActivityUtil.startArticleForResult(activity, item, section, intent, getRequestCode())
            if (item.isImage) {
                activity.overridePendingTransition(R.anim.push_left_in, 0)
            }
        }
    }

    /**
     * Ignored while the manager reports moving, before setFlipView has set pagerView, or while the
     * activity is missing or not yet created. The clicked view is cast to SectionViewHolder to
     * reach its item.
     */
    override fun onLongClick(clickedView: View): Boolean {
        if (!FlipboardManager.sharedInstance.isMoving && pagerView != null) {
            val activity = getActivity()
            if (activity != null && activity.created) {
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, UsageEvent.EventAction.long_click).set(UsageEvent.CommonEventData.section_id, section.remoteid).submit()
                val item = (clickedView as SectionViewHolder).item
                if (ExperimentFlags.itemActionOverflowEnabled) {
                    ItemActionOverflowSheet.showOverflowSheet(activity, section, item, "layout")
                    // The overflow sheet path and the options sheet path both return
                    // true.
                    return true
                } else {
                    // When tuning is chosen from the sheet, the popover anchors on the first
                    // visible view, checked in the order listed in allIds.
                    ItemOptionsSheet.showOptionsSheet(activity, section, item, "layout", object : ItemOptionsSheet.OnTuningMenuClickedListener {
                        override fun onMenuClicked() {
                            val allIds = intArrayOf(R.id.button, R.id.comment, R.id.flip, R.id.like, R.id.title, R.id.tuning_button)
                            for (viewId in allIds) {
                                val view = clickedView.findViewById<View>(viewId)
                                if (view?.visibility == View.VISIBLE) {
                                    FlipboardUtil.showTuningPopover(section, item, view, "layout_long_click")
                                    break
                                }
                            }
                        }
                    })
                    return true
                }
            }
        }
        // Returning false leaves the long click unconsumed, so the view's other handling still
        // applies.
        return false
    }

    /**
     * Returns true for the two handled ids and false for any other, so other menu listeners can
     * act on them.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_back_to_top -> {
                pagerView?.goToPage(0, true)
                true
            }
            R.id.action_section_flip -> {
                val activity = getActivity() as FlipboardActivity
                // The shortened section link arrives as a Pair whose second element is the URL
                // string. It is wrapped in a FeedSectionLink and flipped as a FeedItem.
                FlapClient.shortenSection(activity, section.remoteid, section.displayTitle, section.image, false)
                        .doOnNext(Action1<Any?> { o ->
                            val pair = o as Pair<*, *>
                            val link = FeedSectionLink(section, section.feedType).apply {
                                sourceURL = pair.second as String
                            }
                            SocialHelper.flipItem(activity, activity.contentView, section, FeedItem(link), "layout")
                        })
                        .subscribe(ObserverAdapter<Any?>())
                true
            }
            else -> false
        }
    }

    /**
     * Undoes what setFlipView started. After this, item events no longer reach groups or
     * ungroupedItems.
     */
    fun release() {
        adManager.reset()
        subscription?.unsubscribe()
        subscription = null
    }

    fun onBackToTopClicked() {
        pagerView?.goToPage(0, true)
    }

    fun onPageboxClick(view: View) {
        println("Clicked $view")
    }

    /**
     * f is compared with the same threshold that onOverFlipRelease uses, so the refresh page's
     * will-refresh state matches what releasing at that point would do.
     */
    override fun onOverFlip(f: Float) {
        pullToRefreshPage?.setWillRefresh(f > getThreshold())
    }

    /**
     * Releasing past the threshold forces a section update with updateNow(true). Releasing short
     * of it does nothing.
     */
    override fun onOverFlipRelease(f: Float) {
        if (f > getThreshold()) {
            section.updateNow(true)
        }
    }
}
