package flipboard.gui.section;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.activities.MagazinePreferencesActivity;
import flipboard.activities.SettingsDensityActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipUtil;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.hints.HintOverlayView;
import flipboard.model.Ad;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Invite;
import flipboard.model.Magazine;
import flipboard.model.SidebarGroup;
import flipboard.service.FLAdManager;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.audio.FLAudioManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.rx.RxBus;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;
import flipboard.util.SocialHelper;
import flipboard.util.VideoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Actions;

/**
 * Shows a section (or the home feed) as pages to flip through. The section's items are grouped
 * into pages (see Grouper) as the user flips; near the end more pages are built, and past the
 * last one more items are fetched. Flipping back past the first page refreshes the section.
 * Pages left behind mark their items read when the section is one of the user's own.
 */
public class SectionFragment extends FlipboardPageFragment implements Observer<Section, Section.Message, Object>,
        Toolbar.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SectionScrubber.ScrubberListener {
    public static final Log log = Log.forName("section");
    /** Item types whose social activity is fetched */
    public static final Set<String> sectionItemTypes = new HashSet<>(Arrays.asList("post", "image", "video", "audio", "status", "album"));
    /** Item types a page can show (lower case) */
    public static final Set<String> allowedItemTypes = new HashSet<>(Arrays.asList("post", "image", "video", "audio", "status",
            "album", "section", "sectioncover", "list", "pagebox", "activity", "native-ad", "promotedvideo", "promotedaction",
            FeedItem.TYPE_PROFILE_MAGAZINE_CAROUSEL, FeedItem.TYPE_RATE_ME, FeedItem.TYPE_REFRESH));
    /** Pagebox styles a page can show */
    public static final Set<String> pageboxTypes = new HashSet<>(Arrays.asList(SidebarGroup.RenderHints.PAGEBOX_CAROUSEL,
            SidebarGroup.RenderHints.PAGEBOX_LIST, SidebarGroup.RenderHints.PAGEBOX_GRID, SidebarGroup.RenderHints.PAGEBOX_SUGGESTED_FOLLOW_PEOPLE,
            SidebarGroup.RenderHints.PAGEBOX_SUGGESTED_FOLLOW_TOPICS, SidebarGroup.RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS,
            "pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile"));
    /** Set to show the rate-me item on the next pages built */
    public static final AtomicBoolean rateMePending = new AtomicBoolean();
    /** The item a DetailActivity shows, so the section behind it can turn to the item's page */
    public static final RxBus<DetailActivitySnapshotMessage, BusMessage> snapshotBus = new RxBus<>();
    private static final int REQUEST_DETAIL = 20035;
    private static final int REQUEST_DENSITY = 20036;
    /** Pages built beyond the one shown */
    private static final int PAGES_AHEAD = 3;

    public enum BusMessage {
        ITEM_HIDDEN, DETAIL_SNAPSHOT
    }

    /** Posted on the user's bus when an item leaves its sections (removed, flagged); res is the toast text. */
    public static class ItemHidden implements RxBus.Event<BusMessage> {
        final FeedItem item;
        final int res;

        public ItemHidden(FeedItem item, int res) {
            this.item = item;
            this.res = res;
        }

        @Override
        public BusMessage getType() {
            return BusMessage.ITEM_HIDDEN;
        }
    }

    public static class DetailActivitySnapshotMessage implements RxBus.Event<BusMessage> {
        final String sectionId;
        final String itemId;

        public DetailActivitySnapshotMessage(String sectionId, String itemId) {
            this.sectionId = sectionId;
            this.itemId = itemId;
        }

        @Override
        public BusMessage getType() {
            return BusMessage.DETAIL_SNAPSHOT;
        }
    }

    final FlipboardManager flipboardManager = FlipboardManager.instance;
    public Section section;
    public FlipTransitionViews flipViews;
    SectionScrubber scrubber;
    /** The education hint over the page shown; hidden while flipping */
    HintOverlayView hintOverlay;
    FLAdManager adManager;
    FLAudioManager audioManager;
    /** The groups of the pages, by page index */
    final List<Group> groups = new ArrayList<>();
    /** Items not on a page yet, in feed order */
    private final List<FeedItem> ungroupedItems = new LinkedList<>();
    final List<SidebarGroup> sidebarGroups = new ArrayList<>();
    List<FeedItem> debugItems;
    int currentPageIndex;
    /** A section of the user's own (followed, or the home feed): its items are marked read */
    boolean isSelfSection;
    private String navFrom;
    private int initialPageIndex;
    private LoadingPage loadingPage;
    private final AtomicInteger itemDisplayedCounter = new AtomicInteger();
    private SectionFragmentAudioObserver audioObserver;

    public static SectionFragment newInstance(String sectionId, boolean launchedFromSamsung, boolean launchedBySstream, int initialPageIndex, String navFrom) {
        Bundle args = new Bundle(5);
        args.putString("sid", sectionId);
        args.putBoolean("extra_launched_from_samsung", launchedFromSamsung);
        args.putBoolean("launched_by_sstream", launchedBySstream);
        args.putInt("extra_initial_page_index", initialPageIndex);
        args.putString("flipboard_nav_from", navFrom);
        SectionFragment fragment = new SectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** A section launched from the Samsung stream keeps the app tagged as opened from there. */
    public static void handleIntent(FlipboardActivity activity, Intent intent) {
        if (intent.getBooleanExtra("launched_by_sstream", false)) {
            FlipboardManager.sharedInstance.foregroundTag = "sstream";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        navFrom = args.getString("flipboard_nav_from");
        initialPageIndex = args.getInt("extra_initial_page_index", -1);
        section = flipboardManager.currentUser.getOrCreateSection(args.getString("sid"));
        isSelfSection = flipboardManager.currentUser.sections.contains(section);
        adManager = FLAdManager.createForQuery(section.getRemoteid());
        adManager.addObserver(new SectionFragmentAdReceivedObserver(this));
        audioManager = FLAudioManager.getInstance();
        audioObserver = new SectionFragmentAudioObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        if (FlipboardApplication.instance.isTabletMode()) {
            flipViews = new SectionTabletView(inflater.getContext(), this);
        } else {
            flipViews = new FlipTransitionViews(inflater.getContext(), FlipboardApplication.instance.createFlipParams()) {
                @Override
                protected void onOverflip() {
                    super.onOverflip();
                    refreshSection();
                }
            };
        }
        root.addView(flipViews);
        hintOverlay = new HintOverlayView(inflater.getContext());
        hintOverlay.hide();
        root.addView(hintOverlay);
        scrubber = (SectionScrubber) inflater.inflate(R.layout.section_scrubber, root, false);
        scrubber.setScrubberListener(this);
        scrubber.setVisibility(FlipboardApplication.instance.isTabletMode() ? View.VISIBLE : View.GONE);
        root.addView(scrubber, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        Observable<FlipUtil.FlipEvent> flips = flipViews.flipEvents.observe().compose(BindTransformer.<FlipUtil.FlipEvent>bindFragment(this));
        flips.filter(new SectionFragmentFlipWillCompleteFilter(this)).subscribe(new SectionFragmentFlipScrubberAction(this, flipViews));
        flips.filter(new SectionFragmentFlipWillCompleteFilter(this)).subscribe(new SectionFragmentAdLandedAction(this));
        flips.filter(new SectionFragmentFlipFinishedFilter(this)).subscribe(new SectionFragmentFlipPageAction(this, flipViews));
        flips.filter(new SectionFragmentFlipsIdleFilter(this)).subscribe(new SectionFragmentFlipIdleAction(this));
        flips.filter(event -> event.message == FlipUtil.Message.FLIP_STARTED).subscribe(event -> hintOverlay.hide());
        flips.filter(new SectionFragmentFlipsIdleFilter(this)).filter(new SectionFragmentLastPageFilter(this, flipViews))
                .subscribe(new SectionFragmentMarkReadAction(this, flipViews));
        flips.subscribe(new SectionFragmentLoadMoreAction(this, flipViews));

        snapshotBus.observe().compose(BindTransformer.<DetailActivitySnapshotMessage>bindFragment(this)).subscribe(new Action1<DetailActivitySnapshotMessage>() {
            @Override
            public void call(DetailActivitySnapshotMessage message) {
                if (section.matchesRemoteid(message.sectionId)) {
                    flipToItem(message.itemId);
                }
            }
        });
        flipboardManager.currentUser.userBus.observe().compose(BindTransformer.bindFragment(this)).subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof ItemHidden) {
                    hideItem((ItemHidden) event);
                }
            }
        });

        groups.clear();
        ungroupedItems.clear();
        section.addObserver(this);
        // An invite link's token (FlipItUtil) goes with an update; the server hands the invite back
        String inviteToken = getActivity().getIntent().getStringExtra("inviteToken");
        if (inviteToken != null) {
            getActivity().getIntent().removeExtra("inviteToken");
            Bundle options = new Bundle();
            options.putString("inviteToken", inviteToken);
            section.requestUpdate(true, null, options, -1);
        }
        if (!section.hasItems()) {
            showLoadingPage();
        }
        // When the stored items cannot be loaded, the page waits for the section's update.
        section.loadItems().compose(BindTransformer.<List<FeedItem>>bindFragment(this)).subscribe(new SectionFragmentNewItemsAction(this), Actions.empty());
        return root;
    }

    @Override
    public void onDestroyView() {
        section.removeObserver(this);
        flipViews = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        audioManager.addObserver(audioObserver);
        updateScrubber();
    }

    @Override
    public void onPause() {
        audioManager.removeObserver(audioObserver);
        super.onPause();
    }

    @Override
    public void onNotify(Section section, Section.Message message, Object extra) {
        switch (message) {
            case END_UPDATE:
                Object refresh = extra instanceof Map ? ((Map) extra).get("refresh") : null;
                flipboardManager.runOnMainThread(new SectionFragmentStopLoadingRunnable(this));
                flipboardManager.runOnMainThread(new SectionFragmentDismissProgressRunnable(this));
                flipboardManager.runOnMainThread(new SectionFragmentProcessItemsRunnable(this, !Boolean.FALSE.equals(refresh)));
                break;
            case NEW_COVER_ITEM:
                flipboardManager.runOnMainThread(new SectionFragmentShowCoverRunnable(this));
                break;
            case NEW_SIDEBAR_DATA:
                flipboardManager.runOnMainThread(new SectionFragmentClearSidebarRunnable(this));
                break;
            case ACCEPT_INVITE:
                flipboardManager.runOnMainThread(new SectionFragmentHandleInviteRunnable(this, (Invite) extra));
                break;
            default:
                break;
        }
    }

    /**
     * Puts items on pages. With isUpdate the items replace the pages (a refresh, or the first
     * items); otherwise those not shown yet are added after them (more items).
     */
    final void processNewItems(List<FeedItem> items, boolean isUpdate) {
        if (flipViews == null || getActivity() == null) {
            return;
        }
        // Items of a section not loaded in this run or for ten minutes (lastLoadTime 0 also asks for a
        // fetch, as FlipboardUrlHandler and FlipUIController set it) are shown and fetched again.
        boolean stale = isUpdate && (section.lastLoadTime == 0 || SystemClock.elapsedRealtime() - section.lastLoadTime > 10 * 60 * 1000);
        if (stale) {
            refreshSection();
        }
        List<FeedItem> newItems = new ArrayList<>(items.size());
        for (FeedItem item : items) {
            if (!flipboardManager.currentUser.shouldHideItem(item) && (isUpdate || !isPlaced(item))) {
                newItems.add(item);
            }
        }
        // the rate-me card waits for the fresh items, whose pages replace these
        if (!stale && rateMePending.getAndSet(false)) {
            newItems.add(Math.min(1, newItems.size()), new FeedItem(FeedItem.TYPE_RATE_ME));
        }
        if (isUpdate) {
            while (flipViews.getNumberOfPages() > 0) {
                flipViews.removePageAt(flipViews.getNumberOfPages() - 1);
            }
            groups.clear();
            ungroupedItems.clear();
            loadingPage = null;
            currentPageIndex = 0;
            if (section.hasCarousel()) {
                addPage(Grouper.createProfileCoverGroup(section, section.carouselItem));
                newItems.remove(section.carouselItem);
            }
            if (section.hasCover()) {
                addPage(Grouper.createCoverGroup(section, section.sectionCoverItem, Group.Type.SECTION_COVER));
                newItems.remove(section.sectionCoverItem);
            }
        }
        ungroupedItems.addAll(newItems);
        addPages(PAGES_AHEAD, false, false);
        if (isUpdate && initialPageIndex > 0 && initialPageIndex < groups.size()) {
            setCurrentViewIndex(initialPageIndex);
            initialPageIndex = -1;
        }
        if (groups.isEmpty() && section.hasNoMoreItems()) {
            showLoadingPage();
            loadingPage.hideLoading();
        }
        updateScrubber();
        if (isUpdate) {
            adManager.startAds(currentPageIndex, 0, null);
            prefetchItems(currentPageIndex, groups);
        }
    }

    private boolean isPlaced(FeedItem item) {
        if (ungroupedItems.contains(item)) {
            return true;
        }
        for (Group group : groups) {
            if (group.items.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds up to count pages ahead of the one shown from the items not placed yet; with replace
     * the pages past the one shown are built again. With fetchMore, running out of items fetches
     * the next ones.
     */
    final void addPages(int count, boolean replace, boolean fetchMore) {
        if (flipViews == null) {
            return;
        }
        if (replace) {
            while (groups.size() > currentPageIndex + 1) {
                Group removed = groups.remove(groups.size() - 1);
                ungroupedItems.addAll(0, removed.items);
                flipViews.removePageAt(groups.size());
            }
        }
        int width = flipViews.getWidth() > 0 ? flipViews.getWidth() : AndroidUtil.getScreenWidth();
        int height = flipViews.getHeight() > 0 ? flipViews.getHeight() : AndroidUtil.getScreenHeight();
        while (groups.size() - currentPageIndex <= count && !ungroupedItems.isEmpty()) {
            FeedItem first = ungroupedItems.get(0);
            if (first.isGroup()) {
                ungroupedItems.remove(0);
                for (Group group : Grouper.buildGroups(section, first, groups, width, height)) {
                    addPage(group);
                }
            } else {
                Group group = Grouper.createGroup(section, ungroupedItems, groups, new ArrayList<SidebarGroup>(sidebarGroups), width, height,
                        !FlipboardApplication.instance.isTabletMode());
                if (group == null) {
                    break;
                }
                addPage(group);
            }
        }
        if (fetchMore && ungroupedItems.isEmpty() && !section.hasNoMoreItems()) {
            section.requestUpdateWithKey(false, null, null);
            setLoading(true);
        }
        updateScrubber();
    }

    /** Adds the page of group after the last one. */
    private void addPage(Group group) {
        if (loadingPage != null) {
            flipViews.removePageView(loadingPage);
            loadingPage = null;
        }
        groups.add(group);
        flipViews.addPage(groups.size() - 1, createPage(group), null);
    }

    private SectionPage createPage(Group group) {
        FlipboardActivity activity = (FlipboardActivity) getActivity();
        SectionPage page = SectionViewAdapter.getPageForGroup(activity, section, group, itemDisplayedCounter, this, this, navFrom);
        page.updateHeader(null);
        page.applyItems();
        if (page.headerView != null && page.headerView.getToolbar() != null) {
            page.headerView.getToolbar().addMenuItemClickListener(this);
        }
        if (FlipboardApplication.instance.isTabletMode()) {
            page.setScrubber(scrubber);
        }
        return page;
    }

    /** A page that shows the section is loading, in place of the pages it has none of yet. */
    private void showLoadingPage() {
        if (loadingPage == null && flipViews.getNumberOfPages() == 0) {
            loadingPage = new LoadingPage(getActivity(), section, navFrom);
            flipViews.addPage(0, loadingPage, null);
            flipboardManager.runOnMainThread(new ShowLoadingRunnable(loadingPage));
        }
    }

    final void dismissFetchProgress() {
        if (loadingPage != null) {
            loadingPage.hideLoading();
        }
    }

    final void setLoading(boolean loading) {
        scrubber.setLoading(loading);
    }

    final void setCurrentViewIndex(int index) {
        currentPageIndex = index;
        if (flipViews != null && flipViews.getCurrentViewIndex() != index) {
            flipViews.setCurrentViewIndex(index);
        }
    }

    final void updateScrubber() {
        if (scrubber != null && flipViews != null) {
            scrubber.setNumberOfPages(Math.max(1, flipViews.getNumberOfPages()));
            scrubber.setPosition(currentPageIndex);
            scrubber.updateAudioControl();
        }
    }

    /** Fetches the newest items of the section (flipping back past the first page). */
    public final void refreshSection() {
        if (section.updateNow(true)) {
            setLoading(true);
        }
    }

    public final void onBackToTopClicked() {
        if (flipViews != null && currentPageIndex > 0) {
            flipboardManager.runOnMainThread(new SectionFragmentScrubToStartRunnable(this, scrubber));
        }
    }

    @Override
    public void onPositionChanged(int position) {
        flipboardManager.runOnMainThread(new SectionFragmentScrubToPositionRunnable(this, scrubber, position));
    }

    @Override
    public void onScrubbingStopped() {
        addPages(PAGES_AHEAD, false, true);
    }

    /** Marks the items of the page at index read, once. */
    final void markPagesRead(int index, List<Group> groups) {
        if (index < 0 || index >= groups.size()) {
            return;
        }
        List<FeedItem> unread = new ArrayList<>();
        for (FeedItem item : groups.get(index).items) {
            if (!item.isRead && item.id != null && item.type != null) {
                unread.add(item);
            }
        }
        if (!unread.isEmpty()) {
            flipboardManager.markItemsRead(section, unread);
        }
    }

    /** Fetches the social activity of the items on the page at index and the two after it. */
    static void prefetchItems(int index, List<Group> groups) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = Math.max(0, index); i < groups.size() && i <= index + 2; i++) {
            for (FeedItem item : groups.get(i).items) {
                if (item.canFetchActivity() && item.commentary == null) {
                    items.add(item);
                }
            }
        }
        if (!items.isEmpty()) {
            FlipboardManager.instance.fetchCommentary(items);
        }
    }

    /** Builds again the pages, other than the one shown, whose items changed. */
    final void tryNukeOldPages() {
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            if (group.needsRefresh && i != currentPageIndex) {
                group.needsRefresh = false;
                flipViews.removePageAt(i);
                flipViews.addPage(i, createPage(group), null);
            }
        }
    }

    private void hideItem(ItemHidden hidden) {
        ungroupedItems.remove(hidden.item);
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            int index = group.items.indexOf(hidden.item);
            if (index >= 0) {
                group.items.remove(index);
                group.needsRefresh = true;
                // the page shown is built again only once left: until then the item's view goes
                View page = flipViews != null && i < flipViews.getNumberOfPages() ? flipViews.getPageView(i) : null;
                if (page instanceof SectionPage && index < ((SectionPage) page).itemHolders.size()) {
                    ((SectionPage) page).removeView(((SectionPage) page).itemHolders.remove(index).getView());
                }
            }
        }
        if (section.items != null) {
            section.items.remove(hidden.item);
        }
        FlipboardActivity activity = (FlipboardActivity) getActivity();
        if (activity != null && hidden.res != 0) {
            activity.getToast().showWithIcon(0, getString(hidden.res));
        }
    }

    /** Turns to the page showing the item with itemId, if there is one. */
    private void flipToItem(String itemId) {
        for (int i = 0; i < groups.size(); i++) {
            for (FeedItem item : groups.get(i).items) {
                if (itemId.equals(item.id)) {
                    setCurrentViewIndex(i);
                    updateScrubber();
                    return;
                }
            }
        }
    }

    /** Shows the section's cover, new or changed, as the first page. */
    public final void showSectionCover() {
        if (flipViews == null || !section.hasCover()) {
            return;
        }
        Group cover = Grouper.createCoverGroup(section, section.sectionCoverItem, Group.Type.SECTION_COVER);
        if (!groups.isEmpty() && groups.get(0).type == Group.Type.SECTION_COVER) {
            groups.set(0, cover);
            flipViews.removePageAt(0);
        } else {
            groups.add(0, cover);
            if (!groups.isEmpty() && currentPageIndex > 0) {
                currentPageIndex++;
            }
        }
        flipViews.addPage(0, createPage(cover), null);
    }

    /** Places a full-page ad after the page shown when the ad manager has one due. */
    final void tryInsertAdPage(FLAdManager adManager) {
        // the flip event that calls this counts its own flip as running
        if (flipViews == null || flipViews.getRunningFlips() > 1 || groups.isEmpty()) {
            return;
        }
        FLAdManager.AdAsset asset = adManager.nextAdToPlace(currentPageIndex, groups.get(Math.min(currentPageIndex, groups.size() - 1)).franchiseMeta, null);
        if (asset != null) {
            int index = Math.min(currentPageIndex + 1, groups.size());
            Group group = Grouper.createAdGroup(section, asset);
            groups.add(index, group);
            flipViews.addPage(index, createPage(group), null);
            updateScrubber();
        }
    }

    /** A native ad is shown as the next item placed on a page. */
    final void onNativeAdReceived(Ad ad) {
        if (ad.item != null) {
            ungroupedItems.add(0, ad.item);
            addPages(PAGES_AHEAD, true, false);
        }
    }

    final void updateAdImpressions(int oldIndex) {
        Group group = currentPageIndex < groups.size() ? groups.get(currentPageIndex) : null;
        Ad ad = group == null ? null : group.adAsset != null ? group.adAsset.ad : group.franchiseMeta != null ? group.franchiseMeta.item.flintAd : null;
        adManager.onPageLanded(currentPageIndex, ad, Math.abs(currentPageIndex - oldIndex), null);
    }

    final void acceptContributorInvite(Invite invite) {
        FlipboardActivity activity = (FlipboardActivity) getActivity();
        flipboardManager.acceptContributorInvite(flipboardManager.currentUser, invite.magazineTarget, invite.inviteToken,
                new SectionFragmentInviteCallback(this, activity, invite));
    }

    @Override
    public void onClick(View view) {
        FeedItem item = (FeedItem) view.getTag();
        Activity activity = getActivity();
        if (item == null || item.isSectionCover() || activity == null) {
            return;
        }
        if (item.isStatus()) {
            SocialHelper.openComments(item, section, activity, "layout_item");
        } else if (item.isVideo()) {
            VideoUtil.playVideo(activity, item, true);
        } else if (item.isSection() && item.section != null) {
            ActivityUtil.openSection(activity, new Section(item), "layout");
        } else {
            Intent intent = ActivityUtil.createDetailIntent(activity, item.id, section.getRemoteid(), ActivityUtil.isItemAccessible(activity, item), true, "layout");
            // the article screen pages on through the items of the pages on tablets, or on phones set to
            if (FlipboardApplication.instance.isTabletMode() || flipboardManager.settingsPrefs.getBoolean("detail_to_detail_on_phone", false)) {
                List<String> ids = new ArrayList<>();
                for (Group group : groups) {
                    for (FeedItem groupItem : group.items) {
                        if (groupItem.type != null && groupItem.id != null && !groupItem.isSection() && !groupItem.isStatus()) {
                            ids.add(groupItem.id);
                        }
                    }
                }
                intent.putExtra("extra_item_ids", ids.toArray(new String[0]));
            }
            intent.putExtra("pages_since_last_ad", adManager.getPagesShown());
            ActivityUtil.startArticleForResult(activity, item, section, intent, REQUEST_DETAIL);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        FeedItem item = (FeedItem) view.getTag();
        FlipboardActivity activity = (FlipboardActivity) getActivity();
        if (item == null || activity == null || flipboardManager.isMoving()) {
            return false;
        }
        SocialHelper.showShareSheet(activity, item, section, "layout_long_click");
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_back_to_top:
                onBackToTopClicked();
                return true;
            case R.id.action_refresh:
                refreshSection();
                return true;
            case R.id.action_view_profile:
                ActivityUtil.openSectionLink(getActivity(), section.getMeta().profileSectionLink, "layout");
                return true;
            case R.id.action_login:
                ActivityUtil.openAccountSelection(getActivity(), false, "layout");
                return true;
            case R.id.action_contribute:
                confirmLeaveMagazine();
                return true;
            case R.id.action_view_magazine_page:
                // the user's own magazine: its settings
                Intent edit = MagazinePreferencesActivity.createEditIntent(section, (FlipboardActivity) getActivity());
                if (edit != null) {
                    startActivity(edit);
                }
                return true;
            case R.id.action_section_flip:
                final FlipboardActivity activity = (FlipboardActivity) getActivity();
                FlapClient.shortenSection(activity, section.getRemoteid(), section.getDisplayTitle(), section.getImage(), false)
                        .subscribe(new ObserverAdapter<Pair<String, String>>() {
                            @Override
                            public void onNext(Pair<String, String> shortened) {
                                FeedSectionLink link = new FeedSectionLink(section, section.getFeedType());
                                link.sourceURL = shortened.second;
                                SocialHelper.flipItem(activity, activity.getContentView(), section, new FeedItem(link), "layout");
                            }
                        });
                return true;
            case R.id.action_view_density:
                startActivityForResult(new Intent(getActivity(), SettingsDensityActivity.class).putExtra("sid", section.getRemoteid()), REQUEST_DENSITY);
                return true;
            default:
                return false;
        }
    }

    /** A contributor leaves the magazine: asks, then removes the user from its contributors. */
    private void confirmLeaveMagazine() {
        String uid = flipboardManager.currentUser.uid;
        Commentary contributor = null;
        if (section.contributors != null) {
            for (Commentary commentary : section.contributors) {
                if (uid.equals(commentary.userid)) {
                    contributor = commentary;
                }
            }
        }
        Magazine magazine = flipboardManager.currentUser.findMagazine(section.getRemoteid());
        if (magazine == null) {
            return;
        }
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.title = magazine.title;
        dialog.setMessage(R.string.leave_magazine_message);
        dialog.setPositiveButton(R.string.leave_magazine);
        dialog.setNegativeButton(R.string.cancel);
        dialog.dialogListener = new SectionFragmentRemoveContributorDialogAdapter(this, uid, contributor, magazine);
        dialog.show(getActivity(), "leave_magazine");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DETAIL && data != null && data.getStringExtra("extra_result_item_id") != null) {
            flipToItem(data.getStringExtra("extra_result_item_id"));
        } else if (requestCode == REQUEST_DENSITY && resultCode == Activity.RESULT_OK) {
            // The pages are grouped again for the new density
            flipboardManager.runOnMainThread(new SectionFragmentRefreshItemsRunnable(this));
        }
    }

    @Override
    public List<FeedItem> getFeedItems() {
        return section != null ? section.items : null;
    }

    public final void onPageboxClick(View view) {
        if (view.getTag() instanceof FeedItem) {
            onClick(view);
        }
    }
}
