package flipboard.gui.section

import android.content.res.Configuration
import android.graphics.Bitmap

import flipboard.activities.FLPreferenceFragment
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil

import java.util.Arrays
import java.util.LinkedList

/**
 * Does the meaty lifting of creating pages by grouping items together.
 */
object Grouper {

    /** How many pages ahead the grouping looks for the best template of a page */
    private const val lookaheadPageCount = 1

    /**
     * The lookup happens on first use, not at class load, and the template found is then kept for
     * the rest of the process.
     */
    private val oneUpTemplateLazy = lazy { FlipboardApplication.instance.findTemplateByName("Backup") }

    /**
     * Phones always get the one-up template. On tablets the resource flag chooses between the two
     * named templates.
     */
    private val numberedTemplateLazy = lazy {
        if (!FlipboardApplication.instance.isTabletMode) {
            oneUpTemplate
        } else {
            if (FlipboardApplication.instance.resources.getBoolean(R.bool.one_up_only_story)) {
                FlipboardApplication.instance.findTemplateByName("NYTMostEmailed")
            } else {
                FlipboardApplication.instance.findTemplateByName("Double team")
            }
        }
    }

    /**
     * convert a Collection of FeedItems to a List of Groups
     *
     * @param section
     * @param franchiseItem
     * @param precedingGroups
     * @param groupWidth
     * @param groupHeight
     * @return a List of Groups
     */
    @JvmStatic
    fun buildGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>,
                    groupWidth: Int, groupHeight: Int): List<Group> {
        val franchiseGroups = ArrayList<Group>()

        // Collect the items of the franchise item, leaving out muted ones
        val sourceItems = ArrayList<FeedItem>(franchiseItem.items.size)
        for (item in franchiseItem.items) {
            if (!FlipboardManager.sharedInstance.currentUser.isMuted(item)) {
                // On a user's own profile, "likes" activity items are replaced by the item they
                // wrap. If unwrapping gives null, the activity item is kept.
                if ("likes" == franchiseItem.groupType && item.isActivityItem && section.isFlipboardProfile && section.isUser(item.userid)) {
                    var subItem: FeedItem? = ItemUtil.unwrapActivityItem(item)
                    if (subItem == null) {
                        subItem = item
                    }
                    sourceItems.add(subItem!!)
                } else {
                    sourceItems.add(item)
                }
            }

            // signify what franchise item this item is attached to
            item.parentGroup = franchiseItem
        }

        // This counts only the groups actually created, so pageInFranchise runs 0, 1, 2 … with no
        // gaps.
        var i = 0
        // Create Group while there are still items left unprocessed
        while (!sourceItems.isEmpty()) {
            val hints = franchiseItem.groupRenderHints
            val group: Group?
            if (hints != null && "threeUpCover" == hints.preferredLayoutStyle) {
                // the franchise item asks for the side by side cover layout
                val template = FlipboardApplication.instance.findTemplateByName("Home Feed Cover Side By Side")
                // All remaining items go into one cover group, so this franchise yields exactly
                // one page.
                group = Group(section, template, sourceItems, null, true, groupWidth, groupHeight, true)
                sourceItems.clear()
            } else {
                group = Grouper.createGroup(section, sourceItems, precedingGroups, ArrayList(), groupWidth, groupHeight, true)
            }

            if (group != null) {
                val groupFranchiseMeta = GroupFranchiseMeta(franchiseItem)
                groupFranchiseMeta.title = franchiseItem.title
                if (franchiseItem.sectionLinks != null && franchiseItem.sectionLinks.size > 0) {
                    // only the first section link is used
                    val sectionLink = franchiseItem.sectionLinks[0]
                    groupFranchiseMeta.remoteId = sectionLink.remoteid
                    groupFranchiseMeta.footerTitle = sectionLink.title
                }
                groupFranchiseMeta.pageInFranchise = i
                i++
                group.setFranchiseMeta(groupFranchiseMeta)
                franchiseGroups.add(group)
            }
        }
        // The total is known only once the loop ends, so it is filled in on every group
        // afterwards.
        for (group in franchiseGroups) {
            group.franchiseMeta.totalPagesInFranchise = franchiseGroups.size
        }
        return franchiseGroups
    }

    /**
     * Create the best Group we can out of the firstItem and the items
     * that follow it.
     *
     * @param precedingGroups groups that precede this group
     * @param pageboxes eligible pageboxes
     * @param isVertical whether the group is vertical
     */
    @JvmStatic
    fun createGroup(
            section: Section, items: MutableList<FeedItem>,
            precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, width: Int, height: Int,
            isVertical: Boolean): Group? {

        // Empty input is the only case in which no group is returned.
        if (items.isEmpty()) {
            return null
        }
        // The page toolbar's height is taken off the space given to the group.
        val heightForGroupInDevicePixels = height - FlipboardApplication.instance.resources
                .getDimensionPixelSize(R.dimen.page_toolbar_height)
        var group: Group?

        val isAppPortrait = FlipboardApplication.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // A template picked in preferences overrides normal selection, but only when enough items
        // remain to fill it.
        if (FLPreferenceFragment.selectedSectionTemplate != null &&
                FLPreferenceFragment.selectedSectionTemplate.numberOfItems <= items.size) {
            group =
                    Group(section, FLPreferenceFragment.selectedSectionTemplate, items, null, isAppPortrait, width, heightForGroupInDevicePixels, isVertical)
            // remove the items that the group has used
            val groupItems = group.items
            for (groupItem in groupItems) {
                // For a "list" item, the items in its referredByItems are taken out of the pool.
                if (groupItem.isType("list")) {
                    items.removeAll(groupItem.referredByItems)
                } else {
                    items.remove(groupItem)
                }
            }
        } else {
            // Enumerated sections always use the numbered template, with no scoring.
            if (section.getSectionData().enumerated) {
                group = Group(section, numberedTemplate, items, null, isAppPortrait, width, heightForGroupInDevicePixels,
                        isVertical)
            } else {
                val firstItem = items[0]
                // An album with child items gets a page to itself. An empty album is dropped and
                // selection continues below with the next item.
                if (firstItem.isAlbum) {
                    //special handling for image carousels, which are type=album
                    val albumItems = firstItem.items
                    if (albumItems != null && !albumItems.isEmpty()) {
                        // create a group for album in oneUpTemplate
                        group = Group(section, oneUpTemplate, firstItem, Group.Type.REGULAR)
                    } else {
                        // Ignore albums that do not provide data for an album page
                        items.remove(firstItem)
                        group = null
                    }
                } else {
                    group = null
                }

                if (group == null) {
                    group = createGroupWithLookahead(section, items, precedingGroups,
                            pageboxes, width, heightForGroupInDevicePixels, isAppPortrait, lookaheadPageCount, isVertical)
                }
            }
            if (group != null) {
                // Determine position of group in current section
                var maxPosition = 0
                // This walks back to the latest preceding group with a positive position. Its last
                // item's position plus one is used. Example: position 4 with 3 items gives
                // maxPosition 6, so the new group gets 7.
                for (i in precedingGroups.indices.reversed()) {
                    val preceedingGroup = precedingGroups[i]
                    if (maxPosition != 0) {
                        break
                    }
                    var groupSize = 0
                    if (preceedingGroup.position > 0) {
                        if (preceedingGroup.items.size > 0) {
                            groupSize = preceedingGroup.items.size - 1
                        }
                        maxPosition = preceedingGroup.position + groupSize
                    }
                }
                group.position = maxPosition + 1
            }
            // If no template fit, the first item gets a one-up page by itself. The pool therefore
            // still shrinks, but this group gets no position.
            if (group == null && !items.isEmpty()) {
                group = Group(section, oneUpTemplate, items.removeAt(0), Group.Type.REGULAR)
            } else {
                if (group?.items != null) {
                    // remove items that are used in the new group
                    for (groupItem in group.items) {
                        if (groupItem.isType("list")) {
                            items.removeAll(groupItem.referredByItems)
                        } else {
                            items.remove(groupItem)
                        }
                    }
                }
                if (GrouperKt.getTemplateLog().isEnabled && group != null) {
                    val sw = AndroidUtil.getScreenWidth()
                    val sh = AndroidUtil.getScreenHeight()
                    val areas = group.template.getAreas(isAppPortrait)
                    GrouperKt.getTemplateLog().debug("template %s - %s", group.template.name, group.template.description)
                    for (idx in 0 until group.items.size) {
                        val sb = StringBuilder()

                        val gitem = group.items[idx]
                        // Areas are indexed in the same order as group.items.
                        val score = Group.scoreItem(sw, sh, areas[idx], section, gitem, isAppPortrait, sb)
                        GrouperKt.getTemplateLog().debug("item score, 0x%08x, %d, %s, %s, %s, %s",
                                gitem.hashCode(), score, gitem.type, gitem.id, gitem.title,
                                sb)
                    }
                    GrouperKt.getTemplateLog().debug("group score, %d", group.score)
                }
            }
        }

        return group
    }

    private fun createGroupWithLookahead(
            section: Section, items: List<FeedItem>,
            precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, width: Int, height: Int,
            isAppPortrait: Boolean, lookaheadPages: Int, isVertical: Boolean): Group? {

        var bestGroup: Group? = null
        var bestBox: SidebarGroup? = null
        var bestBoxIsModule = false

        val validTemplates = ArrayList<SectionPageTemplate>()
        // templates and validTemplates are the same list.
        val templates = validTemplates
        val serviceId = section.contentService
        // A section with no content service counts as special too.
        val isSpecialService = serviceId == null
                || serviceId == "nytimes" || serviceId == "ft"
        // On tablets, special services never get the one-up template as a candidate.
        val prioritizeBackupStories = isSpecialService && FlipboardApplication.instance.isTabletMode

        // Start with all templates that are not dontUseNormally
        for (template in FlipboardApplication.instance.layoutsForScreen) {
            // While there are no preceding groups, only templates allowed as a first page are
            // considered.
            if (!template.dontUseNormally &&
                    (precedingGroups.isNotEmpty() || template.isAllowedAsFirstPage(isSpecialService))) {
                if (!prioritizeBackupStories || template !== oneUpTemplate) {
                    templates.add(template)
                }
            }
        }
        for (box in pageboxes) {
            val r = box.pageboxHints
            // A box becomes eligible once its preferred page index is reached and it is shown
            // inline. Only the first eligible box that has items or can show an EDU module is
            // taken.
            val isPreferredOrder = r != null && r.pageIndex <= precedingGroups.size &&
                    box.showInline
            if (isPreferredOrder) {
                if (bestBox == null) {
                    val isModule = r != null && SidebarGroup.RenderHints.EDU_MODULES.contains(r.type)
                    // get the first page index-preferring box as a candidate if
                    //  1. It has item(s)
                    //  2. It is prepared to show an EDU module
                    if (!box.hasItems() && !isModule) {
                        continue
                    }
                    bestBox = box
                    bestBoxIsModule = isModule
                }
            }
        }
        // An EDU module takes the whole page, and templates are not scored.
        if (bestBox != null && bestBoxIsModule) {
            // prefer EDU modules in inline order if it's in the candidates
            bestGroup = Group(section, bestBox)
        } else {
            // Use weights to reduce bias towards repetition
            val tabletWeights = intArrayOf(500, 100, 120, 400, 10)
            val defaultWeights = intArrayOf(50, 15, 5, 5)
            val weights = if (FlipboardApplication.instance.isTabletMode) tabletWeights else defaultWeights

            // Score (themes, units), given the remaining items and the layout we're filling in now
            for (candidate in templates) {
                if (candidate.numberOfItems > items.size) {
                    continue
                }

                // if this template has max frequency set check if it was used within the last groups
                // if it was then don't consider using it again so soon
                if (candidate.maxFrequency > 0) {
                    // Example: maxFrequency 0.25 gives ceil(4) = 4. With 10 preceding groups,
                    // indices 9, 8 and 7 are checked.
                    val minFrequencyInGroups = Math.min(Math.ceil((1f / candidate.maxFrequency).toDouble()).toInt(), precedingGroups.size - 1)
                    var badFrequency = false
                    for (i in precedingGroups.size - 1 downTo precedingGroups.size - minFrequencyInGroups + 1) {
                        val group = precedingGroups[i]
                        if (group.template === candidate) {
                            badFrequency = true
                            break
                        }
                    }
                    if (badFrequency) {
                        continue
                    }
                }

                // Every candidate is built with the same chosen box.
                val group = Group(section, candidate, items, bestBox, isAppPortrait, width, height, isVertical)
                for (idx in precedingGroups.size - 1 downTo 0) {
                    val previousGroup = precedingGroups[idx]
                    val ago = precedingGroups.size - idx
                    if (ago == weights.size) {
                        break
                    } else {
                        // apply penalty for same theme usage
                        for (candidateType in candidate.types) {
                            for (previousType in previousGroup.template.types) {
                                if (candidateType == previousType) {
                                    // the weight is spread over the types of the candidate template
                                    val penalty = weights[ago - 1] / candidate.types.size
                                    group.score -= penalty
                                }
                            }
                        }
                    }
                }

                // Each level scores the best follow-up page built from what this candidate leaves.
                // The work therefore grows with templates raised to the lookahead depth.
                if (lookaheadPages > 0) {
                    GrouperKt.getTemplateLog().debug("Looking ahead %s groups", lookaheadPages)
                    // The list is copied so the caller's items are not touched while simulating.
                    val remainingItems = ArrayList(items)
                    remainingItems.removeAll(group.items)
                    // Create a copy of the precedingGroups and pretend that "group" is already in the group.
                    val pretendingPreceedingsGroups = ArrayList<Group>(precedingGroups.size + 1)
                    pretendingPreceedingsGroups.addAll(precedingGroups)
                    pretendingPreceedingsGroups.add(group)

                    // The recursive call removes its chosen box from the list it gets. This copy
                    // keeps that removal out of the caller's list.
                    val pretendingPageboxes = ArrayList<SidebarGroup>(pageboxes)
                    if (group.pagebox != null) {
                        pretendingPageboxes.remove(group.pagebox)
                    }

                    val bestNextGroup = createGroupWithLookahead(section, remainingItems, pretendingPreceedingsGroups, pretendingPageboxes, width, height, isAppPortrait, lookaheadPages - 1, isVertical)
                    GrouperKt.getTemplateLog().debug("Score without looking ahead: %s", group.score)
                    if (bestNextGroup != null) {
                        // add the score of the best following group
                        group.score += bestNextGroup.score
                        GrouperKt.getTemplateLog().debug("Score after looking ahead: %s", group.score)
                    } else {
                        GrouperKt.getTemplateLog().debug("Nothing to look ahead to")
                    }
                }

                // Only a strictly higher score replaces the best, so a tie keeps the earlier
                // template in layoutsForScreen order.
                if (bestGroup == null || bestGroup.score < group.score) {
                    bestGroup = group
                }
            }
        }
        // A chosen box is consumed even when no group was built, so later pages never get it
        // again.
        if (bestBox != null) {
            pageboxes.remove(bestBox)
        }

        return bestGroup
    }

    /**
     * creates the group for a profile carousel item.
     */
    @JvmStatic
    fun createProfileCoverGroup(section: Section, profileCarouselItem: FeedItem): Group {
        return Group(section, oneUpTemplate, profileCarouselItem, Group.Type.PROFILE_COVER)
    }

    /**
     * create a group with cover item.
     */
    @JvmStatic
    fun createCoverGroup(section: Section, coverItem: FeedItem, type: Group.Type): Group {
        return Group(section, oneUpTemplate, coverItem, type)
    }

    /**
     * This method creates a side by side cover group of three items.
     */
    @JvmStatic
    fun createSideBySideCoverGroup(section: Section, items: List<FeedItem>): Group {
        val template = FlipboardApplication.instance.findTemplateByName("Home Feed Cover Side By Side")
        val firstItem = ItemDisplayUtil.pickCoverItem(items)
        // find 2 other items to create a group of 3 items
        val itemsExceptFirst = ItemDisplayUtil.pickCoverItems(items, firstItem)
        val coverItemsSubset = LinkedList<FeedItem>()
        coverItemsSubset.add(firstItem)
        // At most two extra items are used. If the array is shorter, Arrays.copyOf pads it with
        // nulls.
        coverItemsSubset.addAll(Arrays.asList(*Arrays.copyOf(itemsExceptFirst, 2)))
        val groupWidth = AndroidUtil.getScreenWidth()
        // The nav panel dimension is converted to pixels and taken off the screen height.
        val groupHeight = AndroidUtil.getScreenHeight() - AndroidUtil.
                dpToPx(FlipboardApplication.instance.resources.getDimension(R.dimen.view_pager_nav_panel_size), FlipboardApplication.instance)
        val threeUpGroup = Group(section, template, coverItemsSubset, null, true /*is portrait*/, groupWidth, groupHeight, true /* is vertical*/)
        threeUpGroup.isHomeFeedCover = true
        return threeUpGroup
    }

    @JvmStatic
    fun createRefreshGroup(section: Section): Group {
        val action = FeedItem()
        action.type = "synthetic-action-refresh"
        // The id is set to the type, so every refresh page's item has the same id.
        action.id = action.type
        return Group(section, oneUpTemplate, action, Group.Type.REFRESH)
    }

    /**
     * Create a page with the given app screenshot.
     *
     * @param screenshot the screenshot to show
     * @return the new Group
     */
    @JvmStatic
    fun createScreenshotGroup(screenshot: Bitmap): Group {
        val group = Group(Group.Type.BOARD_SCREENSHOT)
        group.bitmap = screenshot
        return group
    }

    /**
     * Create a special page that stands for a loading view.
     *
     * @return the new Group
     */
    @JvmStatic
    fun createLoadingGroup(): Group {
        return Group(Group.Type.LOADING)
    }

    /**
     * Create a page with the given ad in the content section.
     *
     * @param ad the ad asset
     * @return the new Group
     */
    @JvmStatic
    fun createAdGroup(section: Section, ad: FLAdManager.AdAsset): Group {
        // The page needs a placeholder item. It is typed "image" and carries the section's
        // service.
        val adItem = FeedItem()
        adItem.type = "image"
        adItem.service = section.service

        return Group(section, oneUpTemplate, adItem, ad)
    }

    @JvmStatic
    val oneUpTemplate: SectionPageTemplate
        get() = oneUpTemplateLazy.value

    private val numberedTemplate: SectionPageTemplate
        get() = numberedTemplateLazy.value
}
