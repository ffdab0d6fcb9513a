/*
 * Stores and reads per-section data on disk: feed items, sidebar groups and a third metadata
 * store. Each store is a DiskPersister in its own subdirectory of the app cache directory, keyed
 * by the section's remoteid. Sections without a remoteid are never saved and read back as empty
 * lists. The save and read methods run synchronously, while the Observable variants move the read
 * onto the io scheduler. clearItems removes one section's entries from all three stores, and
 * clearAll empties them.
 */
package flipboard.io

import flipboard.app.FlipboardApplication
import flipboard.json.FlipboardSerializer
import flipboard.json.TypeDescriptor
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.persist.DiskPersister
import java.io.File
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * This class is used for reading/writing cached data for sections (items, sidebars and metadata).
 */
object SectionDataCache {
    private var itemCacheName = "item-cache"
    private var sidebarCacheName = "sidebar-cache"
    private var metaCacheName = "meta-cache"

    /**
     * lazy postpones touching the application instance and creating the directory until first use;
     * mkdir's result is ignored, so an existing directory is fine.
     */
    private val lazyItemPersister = lazy {
        File(FlipboardApplication.instance.cacheDir, itemCacheName).apply { mkdir() }.let {
            DiskPersister(it, FlipboardSerializer())
        }
    }

    private val itemPersister: DiskPersister
        get() = lazyItemPersister.value

    private val lazySidebarPersister = lazy {
        File(FlipboardApplication.instance.cacheDir, sidebarCacheName).apply { mkdir() }.let {
            DiskPersister(it, FlipboardSerializer())
        }
    }

    private val sidebarPersister: DiskPersister
        get() = lazySidebarPersister.value

    private val lazyMetaPersister = lazy {
        File(FlipboardApplication.instance.cacheDir, metaCacheName).apply { mkdir() }.let {
            DiskPersister(it, FlipboardSerializer())
        }
    }

    private val metaPersister: DiskPersister
        get() = lazyMetaPersister.value

    @JvmStatic
    fun saveItemsToDisk(section: Section?) {
        logCall("ItemCache:saveItemsToDisk")
        if (section == null || section.remoteid == null)
            return
        val sectionItems = section.items
        if (sectionItems == null || sectionItems.isEmpty())
            return
        val itemsToCache = ArrayList<FeedItem>()
        // Example with a limit of 5 and items single, group of 3, single, single: the count goes
        // 1, 4, 5, then the fourth item stops the loop, so three entries are saved. The check runs
        // before each add, so a group can carry the count past the limit, and a group with null
        // items counts as one.
        val maxItemCountToCache = FlipboardManager.instance.configSettings.MaxSavedItemCount
        var cachedCount = 0
        for (item in sectionItems) {
            if (cachedCount >= maxItemCountToCache) break
            itemsToCache.add(item)
            // A group counts as the number of items it holds
            cachedCount += if (item.isGroup) (item.items?.size ?: 1) else 1
        }
        itemPersister.save(section.remoteid, itemsToCache)
    }

    @JvmStatic
    fun clearItems(section: Section?) {
        logCall("ItemCache:clear")
        val sectionId = section?.remoteid
        if (sectionId != null) {
            itemPersister.delete(sectionId)
            sidebarPersister.delete(sectionId)
            metaPersister.delete(sectionId)
        }
    }

    @JvmStatic
    fun readItemsFromDisk(section: Section?): List<FeedItem> = section?.run { readItemsFromDisk(remoteid) } ?: ArrayList()

    @JvmStatic
    fun readItemsFromDisk(sectionId: String?): List<FeedItem> {
        logCall("ItemCache:readItemsFromDisk")
        // The anonymous TypeDescriptor subclass captures the generic ArrayList<FeedItem> type so
        // the serializer can rebuild the list elements.
        val listType = object : TypeDescriptor<ArrayList<FeedItem>>() {}.type;

        sectionId?.let {
            // A null result from load becomes an empty list, so callers never receive null.
            return itemPersister.load<List<FeedItem>>(it, listType) ?: emptyList()
        }
        return emptyList()
    }

    /**
     * Results are emitted on the Schedulers.io() thread, and callers must switch threads
     * themselves. readSidebarFromDisk instead delivers on the main thread.
     */
    @JvmStatic
    fun readItemsFromDiskAsync(section: Section): Observable<List<FeedItem>> =
            Observable.from(arrayOf(section))
                    .subscribeOn(Schedulers.io())
                    .map { section -> readItemsFromDisk(section) }

    @JvmStatic
    fun saveSidebarToDisk(section: Section?) {
        logCall("ItemCache:saveSidebarToDisk")
        if (section != null) {
            val remoteid = section.remoteid
            if (remoteid != null) {
                // The sidebar groups are saved as they are, with no count cap, unlike items.
                sidebarPersister.save(remoteid, section.sidebarGroups)
            }
        }
    }

    @JvmStatic
    fun readSidebarFromDisk(section: Section): Observable<List<SidebarGroup>> =
            Observable.from(arrayOf(section)).map { s ->
                val listType = object : TypeDescriptor<ArrayList<SidebarGroup>>() {}.type
                // This runs on the io thread via subscribeOn; a section with no remoteid or no
                // stored sidebar emits an empty list.
                s?.remoteid?.let {
                    return@map sidebarPersister.load<List<SidebarGroup>>(it, listType) ?: emptyList<SidebarGroup>()
                }
                return@map emptyList<SidebarGroup>()
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun clearAll() {
        itemPersister.clear()
        sidebarPersister.clear()
        metaPersister.clear()
    }

    private fun logCall(from: String) {
        try {
            // Any exception from the thread check is swallowed, so the check never stops the save,
            // read or clear that called it.
            AndroidUtil.checkThread(from)
        } catch (nsse: Exception) {
        }
    }
}
