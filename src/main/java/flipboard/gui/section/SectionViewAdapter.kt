/*
 * Builds the pages of a section's flip view, one page per Group, and serves them through the
 * FlipAdapter paging callbacks. setGroups swaps in a new list of groups. instantiateItem then
 * turns a group into an ImageView for board screenshots, or into a SectionPage built by
 * getPageForGroup. getPageForGroup picks the page type, decides full-bleed and header flags from
 * the items and the template areas, and asks createItemViewHolder for one view holder per item.
 * createItemViewHolder chooses a layout by item kind and device mode, and calls itself for items
 * that wrap a refersTo item.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.flip.FlipAdapter
import flipboard.gui.section.cover.HomeFeedCoverItem
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.EducationModuleView
import flipboard.gui.section.item.GenericSectionItemView
import flipboard.gui.section.item.GenericSuggestedFollowItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.PostItemTablet
import flipboard.gui.section.item.PostItemViewNarrow
import flipboard.gui.section.item.ProfileMagazineCarousel
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SectionViewHolder
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.FlipboardUtil
import flipboard.util.SocialHelper

import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds the shared settings that every page it builds gets. itemDisplayedCounter goes to each
 * non-ad SectionPage. The click, long-click and menu listeners are wired onto item views and page
 * toolbars. flippingDisabled decides each group's highlighted flag when its page is created.
 */
class SectionViewAdapter(private val activity: FlipboardActivity, private val section: Section, private val itemDisplayedCounter: AtomicInteger, private val onClickListener: View.OnClickListener, private val onLongClickListener: View.OnLongClickListener, private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener, private val mastheadClickListener: View.OnClickListener, private val navFrom: String, private val flippingDisabled: Boolean) : FlipAdapter() {

    /**
     * Starts empty, so getCount is 0 until setGroups is called.
     */
    private var groups = emptyList<Group>()

    /**
     * Per-item layout inputs handed to createItemViewHolder. area is the template area for the
     * item's index; inverted is the value returned by the page's setHighlighted; positionInSection
     * is group.position plus the index, so index 2 of a group at position 10 gives 12; itemsOnPage
     * is the template's item count; positionInGroup is the index. The fields are var because the
     * activity-item and native-ad branches set hasOpaqueHeader to true before recursing, and that
     * change stays on this item's flags object.
     */
    data class ItemViewFlags(
            var area: SectionPageTemplate.Area,
            var inverted: Boolean,
            var hasOpaqueHeader: Boolean,
            var positionInSection: Int,
            var itemsOnPage: Int,
            var positionInGroup: Int)

    /**
     * Replaces the whole list and notifies the pager, which then asks getCount and getItemPosition
     * again; pages whose group is no longer in the list resolve to -2.
     */
    fun setGroups(groups: List<Group>) {
        this.groups = groups
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return groups.size
    }

    // -2 marks an object that is no longer in the adapter
    override fun getItemPosition(obj: Any): Int {
        // A SectionPage is found by looking up its group with indexOf, which compares by equals.
        if (obj is SectionPage) {
            val index = groups.indexOf(obj.group)
            return if (index >= 0) index else -2
        } else {
            // Any other object is one of the ImageViews made for screenshot groups, so it maps to
            // the index of the first BOARD_SCREENSHOT group; with no such group it is reported as
            // gone.
            var i = 0
            var result = -1
            val size = groups.size
            while (i < size) {
                val group = groups[i]
                if (group.type == Group.Type.BOARD_SCREENSHOT) {
                    result = i
                    break
                }
                ++i
            }
            return if (result >= 0) result else -2
        }
    }

    override fun instantiateItem(container: ViewGroup, index: Int): Any {
        val group = groups[index]
        // Set before the page is built because getPageForGroup reads group.highlighted into each
        // item's hasOpaqueHeader, which turns off full bleed for those items.
        group.highlighted = !flippingDisabled
        // Screenshot groups skip page building and just show group.bitmap stretched to fill the
        // container.
        val view = if (group.type == Group.Type.BOARD_SCREENSHOT) {
            val imageView = ImageView(container.context)
            imageView.setImageBitmap(group.bitmap)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            container.addView(imageView)
            imageView
        } else {
            // The header is set up and items are applied right after the page is built and before
            // it is attached, so the toolbar listener can be added to a header that already
            // exists.
            val view = getPageForGroup(activity, section, group, itemDisplayedCounter, onClickListener, onLongClickListener, navFrom)
            view.updateHeader(mastheadClickListener)
            view.applyItems()
            view.headerView?.toolbar?.addMenuItemClickListener(onMenuItemClickListener)
            container.addView(view)
            view
        }
        // The view itself is the key object, which is why isViewFromObject compares by identity
        // and destroyItem can cast it back to View.
        return view
    }

    override fun destroyItem(container: ViewGroup, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }

    companion object {
        /**
         * Returns a view that will represent a Group in the Gui system.
         *
         * @param group The Group instance containing items to display
         */
        @JvmStatic
        fun getPageForGroup(activity: FlipboardActivity, section: Section, group: Group, itemDisplayedCounter: AtomicInteger, onClickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener, navFrom: String): SectionPage {
            // Checks the calling thread first, before any view is created.
            FlipboardUtil.checkUiThread("SectionViewAdapter.getPageForGroup")
            // Loading groups return early, ahead of the ad check, so they never get items or an ad
            // view.
            if (group.type == Group.Type.LOADING) {
                return LoadingPage(activity, section, navFrom)
            }
            var iv: SectionPage
            // A group with an ad asset becomes a single-view ad page that is always full bleed;
            // its items are not laid out and no item counter is set on it.
            if (group.adAsset != null) {
                val ad: Ad = group.adAsset.ad
                iv = SectionAdPage(activity, group, section, navFrom, ad)

                val thisPage = iv
                val adView = View.inflate(activity, 2130903286, null) as AdItemView
                adView.bindAdAsset(group.adAsset, "layout")
                adView.setVideoInfo((iv as SectionAdPage).ad)
                thisPage.addItemHolder(adView)
                (thisPage as SectionPage).fullBleed = true
            } else {
                iv = SectionPage(activity, group, section, navFrom)
                iv.setItemDisplayedCounter(itemDisplayedCounter)
                var isTabletMode = false
                // The page kind is set only when every item shares one type, tested in this order.
                // Only an all-image page can pass tablet mode into setHighlighted; every other
                // page passes false.
                if (group.allItemsOfType("image")) {
                    iv.setIsImagePage(true)
                    isTabletMode = FlipboardApplication.instance.isTabletMode()
                } else if (group.allItemsOfType("video")) {
                    iv.setIsVideoPage(true)
                } else if (group.allItemsOfType("section")) {
                    iv.setIsSectionTilePage(true)
                } else if (group.allItemsOfType("audio")) {
                    iv.setIsAudioPage(true)
                }
                // The Boolean this returns is reused as the inverted flag for every item on the
                // page.
                val inverted = iv.setHighlighted(isTabletMode)
                val numItems = group.items.size
                val isPortrait = FlipboardApplication.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                // An empty group runs no iterations and yields a page with no holders.
                for (i in 0..numItems - 1) {
                    var holder: SectionViewHolder? = null
                    var item = group.items[i]
                    var type = item.type
                    // Types missing from SectionFragment.allowedItemTypes are logged and counted
                    // as unwanted. If the item has referring items, the first one is shown in its
                    // place. Either way the type string becomes "status", which matches none of
                    // the string branches below, while createItemViewHolder still decides by the
                    // item's own checks.
                    if (type == null || !SectionFragment.allowedItemTypes.contains(type.toLowerCase())) {
                        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "unknown_item_in_group")
                        SectionFragment.log.warn("Not sure what kind of item %s is!", item)
                        type = "status"
                        if (item.referredByItems != null && item.referredByItems.size > 0) {
                            item = item.referredByItems[0]
                            type = "status"
                        } else {
                            // No referring item: just log it and go on with the item as a status
                            SectionFragment.log.info("no referred by item: skipping")
                        }
                    }

                    // Areas are looked up by item index for the current orientation, so the
                    // template needs at least as many areas as the group has items.
                    val areas = group.template.getAreas(isPortrait)

                    val area = areas[i]
                    val fullBleedWidth: Boolean
                    run {
                        fullBleedWidth = if (isPortrait) {
                            area.fullBleedPortrait
                        } else {
                            area.fullBleedLandscape
                        }
                    }
                    // A franchise header turns off full bleed. Phone cover stories and topic
                    // sections turn it off too.
                    var isFullBleed = fullBleedWidth && group.franchiseMeta == null
                    if (section.isCoverStories() && FlipboardApplication.instance.isPhoneMode()) {
                        // don't full bleed for cover stories if phone mode
                        isFullBleed = false
                    }

                    if (section.isTopic()) {
                        isFullBleed = false
                    }

                    // Title and excerpt presence let a post with an image but no text be treated
                    // like an image item below.
                    val hasStrippedExcerptText = item.getStrippedExcerptText() != null && item.getStrippedExcerptText().length > 0
                    val hasTitle = item.getTitle() != null && item.getTitle().length > 0

                    val inflater = LayoutInflater.from(activity)

                    // Pagebox items take their view from the group's pagebox render hints. A hint
                    // type not listed here leaves holder null, so nothing is added for the item.
                    if ("pagebox" == type) {
                        val hints: SidebarGroup.RenderHints = group.pagebox.pageboxHints
                        val isPhoneMode = FlipboardApplication.instance.isPhoneMode()
                        when (hints.type) {
                            "pageboxCarousel" -> {
                                // The carousel always makes the page full bleed and is bound
                                // without an item.
                                val carousel = View.inflate(activity, 2130903299, null) as PageboxPaginatedCarousel
                                iv.fullBleed = true
                                carousel.bind(section, null)
                                holder = carousel
                            }
                            "pageboxList" -> {
                                // Phones reuse the suggested-follow view. On tablets the list's
                                // title forwards clicks to the page's titleClickListener, which is
                                // read at click time, and the page is full bleed only on phones.
                                if (isPhoneMode) {
                                    holder = View.inflate(activity, 2130903432, null) as GenericSuggestedFollowItemView
                                } else {
                                    val pageboxList = View.inflate(activity, 2130903297, null) as PageboxList
                                    pageboxList.titleView.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            if (iv.titleClickListener != null) {
                                                iv.titleClickListener.onClick(v)
                                            }
                                        }
                                    })
                                    holder = pageboxList
                                }
                                iv.fullBleed = isPhoneMode
                            }
                            "pageboxGrid" -> holder = View.inflate(activity, 2130903295, null) as PageboxGrid
                            "pageboxSuggestedFollows", "recommendedMagmakers", "recommendedTopics"
                            -> holder = View.inflate(activity, 2130903432, null) as GenericSuggestedFollowItemView
                            "pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile"
                            -> holder = EducationModuleView(activity)
                        }
                    } else {
                        val position = group.position + i
                        // hasOpaqueHeader also counts group.highlighted, which instantiateItem
                        // sets before this runs, so highlighted pages keep their items from full
                        // bleeding inside createItemViewHolder.
                        val itemViewFlags = ItemViewFlags(area, inverted, group.franchiseMeta != null || group.highlighted,
                                position, group.template.getNumberOfItems(), i)
                        holder = createItemViewHolder(inflater, iv, section, group, item, itemViewFlags, onClickListener, onLongClickListener)

                        val isPhoneMode = FlipboardApplication.instance.isPhoneMode()
                        // These checks set the page-wide fullBleed flag, so with several items a
                        // later item can overwrite an earlier one. A caption item is checked first
                        // and always forces it off.
                        if (item.getCaptionItem() != null) {
                            iv.fullBleed = false
                        } else if ("image" == type ||
                                "post" == type && (!hasStrippedExcerptText && !hasTitle) && item.getImage() != null ||
                                "video" == type) {
                            // Image, text-less post and video items full bleed the page only on
                            // non-tablet devices, and only when the item matches the area's screen
                            // aspect and isFullBleed still holds.
                            if (!FlipboardApplication.instance.isTabletMode() &&
                                    ImageItemViewPhone.matchesScreenAspect(item, area.getWidth(isPortrait), area.getHeight(isPortrait))) {
                                if (isFullBleed) {
                                    iv.fullBleed = true
                                }
                            }
                        } else if ("post" == type || "promotedAction" == type) {
                            // Enumerated sections never full bleed posts. A post with 12 or more
                            // images in a one-area template counts as a gallery and is also kept
                            // inset; for example, 15 images in one area gives tooManyImages true.
                            if (!section.getSectionData().enumerated) {
                                // full bleed images smaller than 12 in post galleries
                                val tooManyImages = item.getImageCount() >= 12 && group.template.areas.size == 1
                                val containsCaption = item.getCaptionItem() != null
                                if (!tooManyImages && isFullBleed && item.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait)) && !containsCaption) {
                                    iv.fullBleed = true
                                }
                            }
                        } else if (item.isAlbum()) {
                            // Only a one-item group whose album has sub-items bleeds its left
                            // edge.
                            if (item.items != null && !item.items.isEmpty() && i == 0 && group.items.size == 1) {
                                iv.fullBleedLeft = true
                            }
                        } else if ("audio" == type) {
                            if (!FlipboardApplication.instance.isTabletMode() && isFullBleed) {
                                iv.fullBleed = true
                            }
                        } else if ("section" == type) {
                            // On tablets this forces isFullBleed to false. On phones the earlier
                            // value is kept, and the result is always written to the page.
                            if (!isPhoneMode) {
                                isFullBleed = isPhoneMode
                            }
                            iv.fullBleed = isFullBleed
                        } else if ("sectionCover" == type) {
                            // With the TAB root style, section covers draw the header over the
                            // content. The cover also re-highlights the page and ignores the
                            // returned Boolean.
                            if (FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.TAB) {
                                iv.headerOverlay = true
                            }
                            iv.setHighlighted(true)
                            iv.fullBleed = isFullBleed
                            iv.hideToolbarTitle()
                        } else if (item.isProfileMagazineCarousel()) {
                            iv.headerOverlay = true
                            iv.fullBleed = false
                            iv.setHighlighted(false)
                            iv.hideToolbarTitle()
                        } else if (item.isPromotedVideo() && group.template.getNumberOfItems() == 1) {
                            // A single promoted video tints the page header with the item's
                            // background color, parsed by ColorFilterUtil.
                            iv.setHeaderBackground(ColorFilterUtil.parseColor(item.backgroundColor))
                        }
                    }

                    if (holder != null) {
                        // Muted items are shown with a generic placeholder view instead of the
                        // holder built above.
                        if (section.isMuted(item)) {
                            holder = GenericSectionItemView(activity, iv, 2130903220)
                        }
                        holder.view.setOnClickListener(onClickListener)
                        holder.view.setOnLongClickListener(onLongClickListener)
                        val view = holder.view
                        // Action 0 flips the item; the FeedItem is read from the view's tag when
                        // clicked, so the tag must hold a FeedItem by then.
                        holder.setOnActionClickListener(0, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val item = view.tag as FeedItem
                                SocialHelper.flipItem(activity, view, section, item, "layout")
                            }
                        })
                        iv.addItemHolder(holder)
                    }
                }
            }
            return iv
        }

        // Returns the view holder for an item, using separate phone and tablet views where they
        // differ. If there is no view available for an item returns null without error.
        private fun createItemViewHolder(
                inflater: LayoutInflater, parent: ViewGroup, section: Section,
                group: Group, item: FeedItem, itemViewFlags: ItemViewFlags,
                onClickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener): SectionViewHolder? {

            // isPhoneMode is assigned only in the non-cover branch.
            val isPhoneMode: Boolean
            val isPortrait = FlipboardApplication.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val fullBleedWidth = if (isPortrait) itemViewFlags.area.fullBleedPortrait else itemViewFlags.area.fullBleedLandscape

            // Same test as in getPageForGroup, except that hasOpaqueHeader also covers highlighted
            // pages, not just franchise groups.
            val fullBleedCondition = fullBleedWidth && !itemViewFlags.hasOpaqueHeader
            var isFullBleed = fullBleedCondition && !(section.isCoverStories() && FlipboardApplication.instance.isPhoneMode()) && !section.isTopic()
            val hasStrippedExcerptText = item.getStrippedExcerptText() != null && item.getStrippedExcerptText().length > 0
            val hasTitle = item.getTitle() != null && item.getTitle().length > 0
            var holder: SectionViewHolder? = null
            val screenWidth = AndroidUtil.getScreenWidth()
            val screenHeight = AndroidUtil.getScreenHeight()
            // The area's on-screen width over its height. For example, a 1080x1920 portrait screen
            // and an area of 1 by 0.5 gives 1080 / 960 = 1.125, so flippingUI is false; a
            // 1920x1080 landscape screen with the same area gives about 3.56, so it is true.
            val aspectRatio = screenWidth * itemViewFlags.area.getWidth(isPortrait) / (screenHeight * itemViewFlags.area.getHeight(isPortrait))
            // the area is clearly wider than it is tall on screen
            val flippingUI = aspectRatio > 1.25f

            // The first item of a home feed cover group always gets the cover view, whatever its
            // type.
            if (group.isHomeFeedCover && itemViewFlags.positionInGroup == 0) {
                val homeFeedCoverItem = HomeFeedCoverItem(inflater.context)
                homeFeedCoverItem.showItemImage = true
                homeFeedCoverItem.showLogo = true
                homeFeedCoverItem.bind(section, item)
                holder = homeFeedCoverItem
            } else {
                isPhoneMode = FlipboardApplication.instance.isPhoneMode()
                // The branches are checked in order and the first match wins, so an item that
                // passes several checks gets the earliest one. An item that matches none returns
                // null.
                if (item.isStatus()) {
                    holder = inflater.inflate(2130903305, parent, false) as StatusItemView
                } else if (item.isImage() || item.isPost() && (!hasStrippedExcerptText && !hasTitle) && item.getImage() != null || item.isVideo()) {
                    if (FlipboardApplication.instance.isTabletMode()) {
                        val tabletView = inflater.inflate(2130903291, parent, false) as ImageItemViewTablet
                        // The layouts must contain an attribution view, since !! fails otherwise.
                        // Its tag holds the item so it can be resolved when clicked.
                        tabletView.findViewById<View>(R.id.attribution)!!.tag = item
                        holder = tabletView
                    } else {
                        val phoneView = inflater.inflate(2130903290, parent, false) as ImageItemViewPhone
                        phoneView.findViewById<View>(R.id.attribution)!!.tag = item
                        phoneView.setInverted(itemViewFlags.inverted)
                        // Phone image views full bleed only when the item fits the area's screen
                        // aspect and the page-level conditions allow it.
                        phoneView.setIsFullBleed(ImageItemViewPhone.matchesScreenAspect(item, itemViewFlags.area.getWidth(isPortrait), itemViewFlags.area.getHeight(isPortrait)) && isFullBleed)
                        holder = phoneView
                    }
                } else if (item.isPost() || item.isType("promotedAction")) {
                    // Phone areas at most half the page wide, such as 0.5, use the narrow post
                    // view before the enumerated and generic checks.
                    if (FlipboardApplication.instance.isPhoneMode() && itemViewFlags.area.getWidth(isPortrait) <= .5f) {
                        val postItemViewNarrow = inflater.inflate(2130903302, parent, false) as PostItemViewNarrow
                        postItemViewNarrow.bind(section, item)
                        holder = postItemViewNarrow
                    } else if (section.getSectionData().enumerated) {
                        val enumeratedView = inflater.inflate(2130903301, parent, false) as PostItemEnumeratedView
                        // Enumerated posts are numbered by their position in the whole section,
                        // not in the group.
                        enumeratedView.setNumber(itemViewFlags.positionInSection)
                        holder = enumeratedView
                        holder.view.tag = item
                    } else {
                        // Generic phone item, the view will have to handle intelligently
                        // fullbleed stuff, or do the default thing if presented on a tablet
                        isFullBleed = (isFullBleed &&
                                item.canShowFullBleedImage(itemViewFlags.area.getWidth(isPortrait), itemViewFlags.area.getHeight(isPortrait)))

                        if (FlipboardApplication.instance.isPhoneMode()) {
                            // Is this post a gallery?
                            val isGalleryPost = item.getImageCount() >= 12 && itemViewFlags.itemsOnPage == 1

                            val postItemViewPhone = PostItemPhone(inflater.context)
                            // Full bleed is allowed only for a full-width area at the top of a
                            // page holding 1 item or 3 or more; for example, a full-width top area
                            // on a 2-item page gets false.
                            postItemViewPhone.setCanFullBleed(itemViewFlags.area.getY(isPortrait) == 0f && itemViewFlags
                                    .area.getWidth(isPortrait) == 1f && (itemViewFlags.itemsOnPage == 1 || itemViewFlags
                                    .itemsOnPage >= 3))
                            if (!isGalleryPost && isFullBleed) {
                                postItemViewPhone.setMustFullBleed(true)
                            }
                            postItemViewPhone.setIsGalleryPost(isGalleryPost)
                            holder = postItemViewPhone
                        } else {
                            val postItemViewTablet = PostItemTablet(inflater.context)
                            postItemViewTablet.setIsFullBleed(isFullBleed)
                            holder = postItemViewTablet
                        }
                        holder.view.tag = item
                    }
                } else if (item.isAlbum()) {
                    // An album with no sub-items gets no view at all.
                    if (item.items == null || item.items.isEmpty()) {
                        holder = null
                    } else {
                        val albumItemView = inflater.inflate(2130903287, parent, false) as AlbumItemView
                        albumItemView.findViewById<View>(2131886337)!!.tag = item
                        holder = albumItemView
                    }
                } else if (item.isAudio()) {
                    val audioView: AudioView
                    // Wide areas get the first layout, the others the second; setFlippingUI then
                    // receives isFullBleed, not flippingUI.
                    if (flippingUI) {
                        audioView = inflater.inflate(2130903095, parent, false) as AudioView
                    } else {
                        audioView = inflater.inflate(2130903094, parent, false) as AudioView
                    }
                    audioView.setFlippingUI(isFullBleed)
                    audioView.tag = item
                    holder = audioView
                } else if (item.isType("list")) {
                    holder = inflater.inflate(2130903292, parent, false) as ListItemView
                } else if (item.isSection()) {
                    val linkView: SectionLinkItemView
                    // Layout choice follows the aspect-ratio test, as for audio.
                    if (flippingUI) {
                        linkView = inflater.inflate(2130903400, parent, false) as SectionLinkItemView
                    } else {
                        linkView = inflater.inflate(2130903399, parent, false) as SectionLinkItemView
                    }
                    linkView.setIsFullBleed(isFullBleed)
                    holder = linkView
                    linkView.view.tag = item
                } else if (item.isSectionCover()) {
                    val coverView = inflater.inflate(2130903394, parent, false) as SectionCover
                    holder = coverView
                    coverView.view.tag = item
                } else if (item.isProfileMagazineCarousel()) {
                    val profileMagazineCarousel = inflater.inflate(2130903373, parent, false) as ProfileMagazineCarousel
                    holder = profileMagazineCarousel
                } else if (item.isType("synthetic-action-refresh")) {
                    val refreshView: GenericSectionItemView = GenericSectionItemView(inflater.context, parent, 2130903097)
                    holder = refreshView
                } else if (item.isActivityItem()) {
                    // Activity items wrap a view built for their refersTo item. hasOpaqueHeader is
                    // set first so the inner view skips full bleed. If the inner item gets no
                    // view, this item returns null as well.
                    val activityItemView = inflater.inflate(2130903285, parent, false) as ActivityItemView
                    val facebookLikeItem = item.refersTo
                    itemViewFlags.hasOpaqueHeader = true
                    val facebookLikeHolder = createItemViewHolder(
                            inflater, activityItemView, section, group, facebookLikeItem, itemViewFlags, onClickListener, onLongClickListener) ?: return null
                    activityItemView.setChildView(facebookLikeHolder)
                    holder = activityItemView
                    holder.view.tag = item.refersTo
                    val view = facebookLikeHolder.view
                    view.tag = item.refersTo
                    view.setOnLongClickListener(onLongClickListener)
                } else if (item.isNativeAd()) {
                    // Native ads wrap their refersTo content the same way. Click handling and tags
                    // go on the content only when refersTo.facebookNativeAd is null.
                    val nativeAdItemView = inflater.inflate(2130903294, parent, false) as NativeAdItemView
                    itemViewFlags.hasOpaqueHeader = true
                    val nativeAdContent = item.refersTo
                    val contentHolder = createItemViewHolder(
                            inflater, nativeAdItemView, section, group, nativeAdContent, itemViewFlags, onClickListener, onLongClickListener) ?: return null
                    val views = contentHolder.view
                    views.setOnLongClickListener(onLongClickListener)
                    if (item.refersTo.facebookNativeAd == null) {
                        views.setOnClickListener(onClickListener)
                        views.tag = item.refersTo
                        nativeAdItemView.tag = item.refersTo
                    }
                    nativeAdItemView.setChildView(contentHolder)
                    holder = nativeAdItemView
                } else if (item.isRateMe()) {
                    holder = inflater.inflate(2130903303, parent, false) as RateMeItemView
                } else if (item.isPromotedVideo()) {
                    val videoAdItemView = inflater.inflate(2130903306, parent, false) as VideoAdItemView
                    // Video ads sharing the page with other items are blended.
                    if (itemViewFlags.itemsOnPage > 1) {
                        videoAdItemView.setBlend(true)
                    }
                    holder = videoAdItemView
                }
            }
            if (holder != null) {
                // Every returned holder gets one of two background resources, chosen by the
                // inverted flag; nested holders get one too, and so do their wrappers.
                if (itemViewFlags.inverted) {
                    holder.view.setBackgroundResource(2130838009)
                } else {
                    holder.view.setBackgroundResource(2130838008)
                }
            }
            return holder
        }
    }
}
