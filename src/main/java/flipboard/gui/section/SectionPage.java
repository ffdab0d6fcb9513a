/*
 * Renders one flip page of a section: an optional header with a toolbar at the top, up to the
 * template's number of item views placed by fractional template areas, a divider overlay, and an
 * optional content view below the header. Callers add holders with addItemHolder, set the
 * page-kind flags, then call updateHeader and applyItems, which binds items and sets padding.
 * onMeasure and onLayout turn each template area into pixels. They work on itemHolders, items and
 * the template areas, all matched by index, so holder i shows item i in area i. Visibility
 * callbacks log display and ad usage, log pagebox impressions and start content preloading;
 * drawPage paints the scrubber into the flipped page image.
 */
package flipboard.gui.section;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;

import flipboard.activities.SettingsDensityActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.flipping.FLViewIntf;
import flipboard.app.flipping.FlippableChild;
import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.FLTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.hints.HintOverlayView;
import flipboard.gui.section.header.ProfileHeaderView;
import flipboard.gui.section.header.TopicHeaderView;
import flipboard.gui.section.item.AudioView;
import flipboard.gui.section.item.AudioViewPlayerStateRunnable;
import flipboard.gui.section.item.PageboxView;
import flipboard.gui.section.item.PostItemPhone;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.ConfigService;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.HintState;
import flipboard.model.Image;
import flipboard.model.Magazine;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SidebarGroup;
import flipboard.model.UserService;
import flipboard.service.FLAdManager;
import flipboard.service.FlCrashListener;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.service.SectionHasSidebarFunc;
import flipboard.service.User;
import flipboard.service.audio.FLAudioManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.usage.FlipboardUsageManager;
import flipboard.usage.UsageHelper;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.util.ViewSessionTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.hockeyapp.android.ExceptionHandler;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Acts as a single flippable child: the paging methods report no inner pages, findTarget serves
 * hint overlays, and the session tracker calls back into onSessionEnded when a visible session
 * ends.
 */
public class SectionPage extends ViewGroup implements FLViewIntf, FlippableChild, HintOverlayView.HintTargetSelector, ViewSessionTracker.Callbacks {
    Log layoutLog = Log.forName("layouts");
    public final Group group;
    final Section section;
    final FlipboardManager flipboardManager = FlipboardManager.instance;
    /**
     * Set by hideToolbarTitle and applyCoverStyle; updateHeader reads it to switch off the toolbar
     * divider.
     */
    public boolean dividersSuppressed;
    /**
     * Gives the page capacity through getNumberOfItems and, per index, the area each item fills as
     * fractions of the page.
     */
    final SectionPageTemplate template;
    /**
     * When set, items whose area starts at the top extend up under the header, the first non-post
     * item loses its padding on tablets, and the divider view skips media items.
     */
    boolean fullBleed;
    /**
     * Only read in the tablet padding path, where it clears the first item's left, right and
     * bottom padding but keeps its top padding.
     */
    boolean fullBleedLeft;
    /**
     * Shared counter supplied from outside; each logged display event increments it, and it may
     * stay null, in which case counting is skipped.
     */
    AtomicInteger itemDisplayedCounter;
    /**
     * When present, its child height is taken off the page height during measure and layout, and
     * drawPage paints its controls onto the page.
     */
    SectionScrubber scrubber;
    /**
     * Once true, updateHeader no longer installs the custom title view on a newly built toolbar.
     */
    private boolean titleHidden;
    /**
     * Starts true and is cleared by setHighlighted and setHeaderBackground; while it stays true,
     * an inverted header without overlay gets the default inverted background drawable.
     */
    boolean defaultBackground = true;
    boolean headerOverlay;
    boolean topicHeader;
    boolean profileHeader;
    /**
     * The image, video and audio flags select the padding dimensions used by applyItems; imagePage
     * also removes the toolbar divider when the page is not full bleed.
     */
    boolean imagePage;
    boolean videoPage;
    boolean audioPage;
    /**
     * Section tile pages never get a divider view, even once every holder is added.
     */
    boolean sectionTilePage;
    /**
     * Recomputed on every onMeasure and used as the orientation key for template areas in
     * measureItems and onLayout, so layout always uses the value from the last measure pass.
     */
    boolean landscape;
    /**
     * Makes the header inverted in updateHeader, which picks the light toolbar layout, white title
     * text and a white arrow.
     */
    private boolean backgroundHighlighted;
    boolean openedFromThirdParty;
    /**
     * Holders are appended by addItemHolder up to the template's item count; the divider view
     * keeps a reference to this same list.
     */
    List<SectionViewHolder> itemHolders;
    List<FeedItem> items;
    /**
     * Null when the constructor decided the page gets no header; every header-related path checks
     * for that.
     */
    SectionHeaderView headerView;
    View.OnClickListener titleClickListener;
    /**
     * Base left padding for the header title; onMeasure adds the spare header width to it when the
     * title would overflow.
     */
    private final int titlePadding = getResources().getDimensionPixelSize(R.dimen.toolbar_title_padding);
    private SectionPageItemDividerView dividerView;
    /**
     * Created at most once per page, registered with the section in updateHeader and removed on
     * detach.
     */
    private Observer<Section, Section.Message, Object> sectionObserver;
    private String referrer;
    /**
     * Receives every visibility change from onVisibilityChanged and reports back through
     * onSessionEnded with the session length.
     */
    private final ViewSessionTracker sessionTracker = new ViewSessionTracker(this);
    /** A view filling the page below the header in place of items (see LoadingPage) */
    private View pageContentView;

    /**
     * Takes the template and item list from the group, so items and template areas stay matched by
     * index. A header is created only for groups that are not highlighted, and then only when the
     * root style is not TAB, the section is not cover stories, or the group has franchise
     * metadata. For example, cover stories shown in TAB style without franchise metadata get no
     * header.
     */
    public SectionPage(Context context, Group group, Section section, final String referrer) {
        super(context);
        this.template = group.template;
        this.items = group.items;
        this.group = group;
        this.section = section;
        this.referrer = referrer;
        this.itemHolders = new ArrayList<>();
        // ViewGroup sets the will-not-draw flag by default; clearing it lets this view's own
        // drawing pass run.
        setWillNotDraw(false);
        if (!group.highlighted) {
            if (FlipboardManager.getRootScreenStyle() != FlipboardManager.RootScreenStyle.TAB || !section.isCoverStories() || group.franchiseMeta != null) {
                this.headerView = (SectionHeaderView) View.inflate(getContext(), R.layout.view_section_header, null);
                addView(this.headerView);
            }
        }
    }

    /**
     * Stops SectionPage from showing title text in the toolbar.
     */
    public final void hideToolbarTitle() {
        // Recorded even when no toolbar exists yet, so a later updateHeader also leaves out the
        // custom title.
        this.titleHidden = true;
        if (this.headerView != null && this.headerView.getToolbar() != null) {
            View titleView = this.headerView.getToolbar().getTitleView();
            if (titleView != null) {
                titleView.setVisibility(GONE);
            }
            // Only set when a toolbar is already present; otherwise only titleHidden changes.
            dividersSuppressed = true;
        }
    }

    final void addContentView(View view) {
        // The view is measured to the full width and the height left below the header, then laid
        // out directly beneath the header.
        pageContentView = view;
        addView(view);
    }

    public void setItemDisplayedCounter(AtomicInteger counter) {
        this.itemDisplayedCounter = counter;
    }

    /**
     * Must be set before measuring for the scrubber's height to be reserved at the bottom of the
     * page.
     */
    public void setScrubber(SectionScrubber scrubber) {
        this.scrubber = scrubber;
    }

    /**
     * Applies item padding in the specified amounts.
     *
     * @param innerpadding size in pixels of spacing between adjacent items.
     * @param lrpadding    size in pixels of spacing between edge items and left/right edges of screen.
     */
    private void applyItemPadding(int innerpadding, int lrpadding) {
        // The portrait flag from the current configuration selects the template areas here, while
        // measuring and layout use the landscape field.
        int orientation = getResources().getConfiguration().orientation;
        final boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        final int itemHoldersSize = itemHolders.size();
        // Phone path: padding changes only when the page has more than one item and it is full
        // bleed or its first item is an image or video. Each view then keeps its own padding
        // except on sides away from the screen edge, which get margin_double.
        if (FlipboardApplication.instance.isPhoneMode()) {
            boolean shouldApplyPadding = items != null && items.size() > 1;
            if (shouldApplyPadding) {
                for (int it = 0; it < itemHoldersSize; it++) {
                    // The first item alone decides whether padding is adjusted for every holder on
                    // the page.
                    final FeedItem firstItem = items.get(0);
                    if (fullBleed || firstItem.isImage() || firstItem.isVideo()) {
                        SectionPageTemplate.Area area = (SectionPageTemplate.Area) template.getAreas(portrait).get(it);
                        View v = itemHolders.get(it).getView();
                        int left = v.getPaddingLeft();
                        int top = v.getPaddingTop();
                        int right = v.getPaddingRight();
                        int bottom = v.getPaddingBottom();
                        int paddingRL = getResources().getDimensionPixelSize(R.dimen.margin_double);
                        // An area whose left edge is past 0, such as x = 0.5, sits next to another
                        // item, so its left side gets the padding.
                        if (area.getX(portrait) > 0) {
                            // not on leftmost edge, so add rl padding
                            left = paddingRL;
                        }
                        // The 0.99 tolerance treats an area reaching at least 99% of the width as
                        // touching the right edge. For example, x = 0 with width 0.5 gives 0.5, so
                        // the right side gets padding, while x = 0.5 with width 0.5 gives 1.0 and
                        // keeps its padding.
                        if (area.getX(portrait) + area.getWidth(portrait) < 0.99) {
                            // not on rightmost edge, so add rl padding
                            right = paddingRL;
                        }
                        v.setPadding(left, top, right, bottom);
                    }
                }
            }
        } else {
            // Tablet path: reads items.get(i) for each holder, so the item list must be at least
            // as long as itemHolders.
            for (int i = 0; i < itemHoldersSize; i++) {
                final View v = itemHolders.get(i).getView();
                final SectionPageTemplate.Area area = (SectionPageTemplate.Area) template.getAreas(portrait).get(i);
                final FeedItem item = items.get(i);
                if (FlipboardApplication.instance.isPhoneMode() && (item.type == null || item.isImage())) {
                    v.setPadding(0, 0, 0, 0);
                } else {
                    // Areas that are full bleed in either orientation keep their existing padding,
                    // except untyped or image items, which lose it all; continue skips the general
                    // rules.
                    if (area.fullBleedLandscape || area.fullBleedPortrait) {
                        if (item.type == null || item.isImage()) {
                            // full-bleed images get no padding at all
                            v.setPadding(0, 0, 0, 0);
                        }
                        continue;
                    } else if (item.isProfileMagazineCarousel() || item.isVideo() || item.isSection() || item.isAudio()) {
                        v.setPadding(0, 0, 0, 0);
                    } else {
                        // top padding is always the same
                        int top = innerpadding;

                        // bottom padding is always innerpadding
                        int bottom = innerpadding;

                        // left padding is lrpadding if this item is on the left, innerpadding otherwise
                        int left = area.getX(portrait) == 0 ? lrpadding : innerpadding;

                        // right padding is lrpadding if this is the rightmost item
                        int right = area.getX(portrait) + area.getWidth(portrait) == 1 ? lrpadding : innerpadding;

                        v.setPadding(left, top, right, bottom);
                    }
                }
            }
            // Runs after the loop and overrides whatever it set: on a full-bleed page, a typed,
            // non-post first item always ends up with no padding.
            if (fullBleed && items != null && items.size() > 0 && items.get(0).type != null && !items.get(0).isPost()) {
                itemHolders.get(0).getView().setPadding(0, 0, 0, 0);
            }
            // Keeps only the top padding of the first item, overriding earlier settings for its
            // other sides.
            if (fullBleedLeft) {
                View child = itemHolders.get(0).getView();
                child.setPadding(0, child.getPaddingTop(), 0, 0);
            }
        }
    }


    /**
     * Holders past the template's capacity are dropped with a warning. The holder that fills the
     * page triggers creation of the divider view, which is added after the items so it draws above
     * them. The header is then brought to the front so it stays above both the items and the
     * divider, including full-bleed items that extend under it.
     */
    public final void addItemHolder(SectionViewHolder sectionViewHolder) {
        if (itemHolders.size() >= template.getNumberOfItems()) {
            Log.mainLog.warn("Too many items added to page, max allowed: %s", template.getNumberOfItems());
            return;
        }
        itemHolders.add(sectionViewHolder);
        addView(sectionViewHolder.getView());
        final int pageSize = template.getNumberOfItems();
        final int itemHoldersSize = itemHolders.size();
        if (itemHoldersSize == pageSize) {
            if (!sectionTilePage) {
                // once the page is complete, add the view that draws the dividers between items
                dividerView = new SectionPageItemDividerView(getContext());
                dividerView.template = template;
                // The divider gets the same items and holder lists rather than copies, so it sees
                // the page exactly as it is measured and laid out.
                dividerView.items = items;
                dividerView.viewHolders = itemHolders;
                dividerView.skipMedia = fullBleed;
                // The divider has new data, so it is invalidated to redraw.
                dividerView.invalidate();
                addView(dividerView);
            }
            // keep the header in front of the items
            if (headerView != null) {
                bringChildToFront(headerView);
            }
        }

    }

    /**
     * Returns null for any other tag, when items is null, or when no matching view exists. For
     * item flips it returns the first holder that has a first action view.
     */
    @Override
    public final View findTarget(@HintState.HintType String tag) {
        if (items != null) {
            if (tag.equals("hint_item_flips")) {
                for (SectionViewHolder holder : itemHolders) {
                    View actionView = holder.getActionView(0);
                    if (actionView != null) {
                        return actionView;
                    }
                }
            } else if (tag.equals("hint_nyt_sections")) {
                // For the sections hint, the visible drop-down arrow is preferred; otherwise the
                // whole title view is the target.
                if (headerView != null && headerView.getToolbar() != null) {
                    View titleView = headerView.getToolbar().getTitleView();
                    if (titleView != null) {
                        View dropdown = titleView.findViewById(R.id.section_title_drop_down_arrow);
                        if (dropdown != null && dropdown.getVisibility() == View.VISIBLE) {
                            return dropdown;
                        }
                        return titleView;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the header content and the toolbar for this page.
     */
    final void updateHeader(View.OnClickListener onTitleClicked) {
        // Stored so the title view, and through it the drop-down arrow, route clicks to this
        // listener.
        titleClickListener = onTitleClicked;
        if (headerView != null) {
            // The divider is removed when dividers are suppressed, on a non-full-bleed image page,
            // or when the user preference hides it; a franchise header later forces it back on.
            boolean removeDivider = dividersSuppressed || (!fullBleed && imagePage) || flipboardManager.settingsPrefs.getBoolean("pref_key_hide_fullbleed_dividers", false);
            // Uppercased franchise title, or null without franchise metadata or title, in which
            // case the franchise header branch is skipped.
            String headerTitle = group.franchiseMeta != null && group.franchiseMeta.title != null ? group.franchiseMeta.title.toUpperCase() : null;
            // && binds tighter than ||, so this means highlighted, or full bleed without header
            // overlay.
            boolean isInverted = backgroundHighlighted || fullBleed && !headerOverlay;
            // Exactly one content choice applies, tried in order: topic header, profile header,
            // franchise header with a non-empty title, and otherwise the default inverted
            // background when it fits.
            if (topicHeader) {
                TopicHeaderView topicHeaderView = (TopicHeaderView) LayoutInflater.from(headerView.getContext()).inflate(R.layout.section_header_topic, null);
                topicHeaderView.setItem(section);
                headerView.addView(topicHeaderView);
                headerView.backgroundView.setVisibility(View.VISIBLE);
                headerView.contentView = topicHeaderView;
            } else if (profileHeader) {
                ProfileHeaderView profileHeaderView = (ProfileHeaderView) LayoutInflater.from(headerView.getContext()).inflate(R.layout.section_header_profile, null);
                // On screens at most 560dp wide, the profile subtitle is limited to two lines.
                if (AndroidUtil.getScreenWidthDp() <= 560.0F) {
                    profileHeaderView.setSubtitleMaxLines(2);
                }
                profileHeaderView.setOnMetricClickListener(new SectionHeaderViewMetricClickListener(headerView, section));
                profileHeaderView.setItem(section);
                ViewGroup.MarginLayoutParams params = SectionHeaderView.createMarginLayoutParams();
                params.topMargin = AndroidUtil.dpToPx(4.0F, headerView.getContext());
                profileHeaderView.setLayoutParams(params);
                headerView.addView(profileHeaderView);
                headerView.stacked = true;
                if (!section.hidesHeaderBackground()) {
                    headerView.backgroundView.setVisibility(View.VISIBLE);
                }
                headerView.contentView = profileHeaderView;
            } else if (!JavaUtil.isEmpty(headerTitle)) {
                // Non-null here because headerTitle could only be non-empty when franchiseMeta and
                // its title were present.
                GroupFranchiseMeta franchiseMeta = group.franchiseMeta;
                String reasonText = franchiseMeta.item.reason != null ? franchiseMeta.item.reason.text : null;
                FeedItemRenderHints renderHints = franchiseMeta.item.groupRenderHints;
                Image headerImage = null;
                if (renderHints != null) {
                    headerImage = renderHints.headerImage;
                    // The franchise render hints can set both the header image and the header
                    // background colour.
                    headerView.setBackgroundColor(ColorFilterUtil.parseColor(renderHints.headerBackgroundColor));
                }
                View franchiseView = LayoutInflater.from(headerView.getContext()).inflate(R.layout.franchise_header, headerView, false);
                FLTextView reasonView = (FLTextView) franchiseView.findViewById(R.id.franchise_header_reason);
                FLTextView franchiseTitleView = (FLTextView) franchiseView.findViewById(R.id.franchise_header_title);
                FLMediaView franchiseImageView = (FLMediaView) franchiseView.findViewById(R.id.franchise_header_image);
                // A header image replaces the title text; without one, the uppercased title is
                // shown and the image view is hidden.
                if (headerImage != null) {
                    Load.newLoader(headerView.getContext()).load(headerImage).intoMediaView(franchiseImageView);
                    franchiseImageView.setVisibility(View.VISIBLE);
                    franchiseTitleView.setVisibility(View.GONE);
                } else {
                    franchiseTitleView.setVisibility(View.VISIBLE);
                    franchiseTitleView.setText(headerTitle);
                    franchiseImageView.setVisibility(View.GONE);
                }
                if (reasonText != null) {
                    reasonView.setText(reasonText);
                    reasonView.setVisibility(View.VISIBLE);
                }
                View actionsContainer = franchiseView.findViewById(R.id.actions_container);
                // Without a remote id the actions row is hidden; with one, the whole franchise
                // header becomes clickable and opens the read-more target for that id.
                if (franchiseMeta.remoteId == null) {
                    actionsContainer.setVisibility(View.GONE);
                } else {
                    franchiseView.setBackgroundResource(R.drawable.title_background_white);
                    franchiseView.setOnClickListener(new SectionHeaderViewReadMoreClickListener(headerView, franchiseMeta.remoteId, franchiseMeta.title, franchiseMeta.item, section.sectionData.remoteid));
                }
                headerView.addView(franchiseView);
                headerView.contentView = franchiseView;
                // A franchise header always shows the divider and uses the inverted toolbar,
                // whatever was computed above.
                removeDivider = false;
                isInverted = true;
            } else if (isInverted && !headerOverlay && defaultBackground) {
                headerView.setBackgroundResource(R.drawable.section_header_inverted_default_background);
            }

            // The toolbar is built unless this is cover stories in the TAB root style; the header
            // may still hold content in that case.
            if (FlipboardManager.getRootScreenStyle() != FlipboardManager.RootScreenStyle.TAB || !section.isCoverStories()) {
                // The inverted state picks the toolbar layout, and later the title colour, arrow
                // tint and icon tag.
                int layout = isInverted ? R.layout.template_flip : R.layout.template_landing;
                final FLToolbar toolbar = (FLToolbar) LayoutInflater.from(getContext()).inflate(layout, this, false);
                toolbar.inflateMenu(R.menu.section_menu);
                headerView.setToolbar(toolbar);

                User user = FlipboardManager.instance.currentUser;
                // Inside this branch the toolbar title becomes the app name, several menu items
                // are shown or hidden, and the section's web links are added as extra menu
                // entries.
                if (User.isLoggedOut()) {
                    toolbar.setTitle(R.string.app_name);
                    toolbar.addOptionsItemListener();
                    toolbar.setMenuItemVisible(R.id.action_search, FlipboardApplication.instance.isTablet);
                    toolbar.setMenuItemVisible(R.id.action_audio_controls, FLAudioManager.instance != null && FLAudioManager.instance.isActive());
                    toolbar.setMenuItemVisible(R.id.action_more_intents, FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.TOC);
                    toolbar.setMenuItemVisible(R.id.action_login, false);
                    toolbar.setMenuItemVisible(R.id.action_view_app_start_popular, false);
                    // show the section's web links as menu items
                    String contentService = section.getContentService();
                    List<UserService.WebLink> webLinks = user.getWebLinks(contentService);
                    // Web links are added with item id 0, so clicks are matched by the hash of the
                    // title. Two links with the same title map to one entry, and the later URL
                    // wins.
                    final ArrayMap<Integer, String> weblinkUrlsByHashCode = new ArrayMap<>();
                    for (final UserService.WebLink link : webLinks) {
                        toolbar.getMenu().add(0, 0, 0, link.title);
                        weblinkUrlsByHashCode.put(link.title.hashCode(), link.url);
                    }
                    if (!weblinkUrlsByHashCode.isEmpty()) {
                        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Returning false for unmatched items lets other menu handlers
                                // process them.
                                if (menuItem.getTitle() != null && weblinkUrlsByHashCode.containsKey(menuItem.getTitle().hashCode())) {
                                    FlipboardUtil.openDetailForResult((Activity) getContext(), weblinkUrlsByHashCode.get(menuItem.getTitle().hashCode()));
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                }
                if (!titleHidden) {
                    toolbar.setCustomTitleView(R.layout.view_section_toolbar_title);
                }
                FLToolbar.doNothing();

                // Subscribe and contribute menu items are considered only on section cover groups;
                // on every other group both are hidden.
                if (group.type == Group.Type.SECTION_COVER) {
                    if (section.isPublicMagazine()) {
                        if (headerView != null && headerView.getToolbar() != null && User.isLoggedOut()) {
                            headerView.getToolbar().setMenuItemVisible(R.id.action_login, true);
                        }
                    }
                    if (!FlipboardManager.isMagazineOnly() && User.isLoggedOut()) {
                        if (headerView != null && headerView.getToolbar() != null) {
                            if (section.isMagazine()) {
                                boolean isOwner = section.isOwnedBy(flipboardManager.currentUser);
                                boolean isContributor = false;
                                if (!isOwner) {
                                    User currentUser = flipboardManager.currentUser;
                                    if (currentUser.magazines != null) {
                                        String remoteid = section.sectionData.remoteid;
                                        // Magazine ids are compared in their prefixed form; for
                                        // example, a remote id "abc" is matched as "auth/abc",
                                        // while "auth/abc" stays unchanged.
                                        String magazineId = !remoteid.startsWith("auth/") ? "auth/" + remoteid : remoteid;
                                        for (Magazine magazine : currentUser.magazines) {
                                            if (magazine.remoteid.equals(magazineId)) {
                                                isContributor = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Owners see subscribe; non-owners whose magazine list contains
                                // this magazine see contribute instead.
                                headerView.getToolbar().setMenuItemVisible(R.id.action_subscribe, isOwner);
                                headerView.getToolbar().setMenuItemVisible(R.id.action_contribute, isContributor);
                            }
                        }
                    }
                } else {
                    toolbar.setMenuItemVisible(R.id.action_subscribe, false);
                    toolbar.setMenuItemVisible(R.id.action_contribute, false);
                }

                // Only profile covers with a profile section link show the profile menu item; a
                // missing link is reported as an unwanted usage event.
                boolean showProfileLink = false;
                if (group.type == Group.Type.PROFILE_COVER) {
                    if (section.getMeta().profileSectionLink != null) {
                        showProfileLink = true;
                    } else {
                        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "profile_has_null_profile_section_link");
                    }
                }
                toolbar.setMenuItemVisible(R.id.action_view_profile, showProfileLink);
                // The block item appears for Flipboard profiles other than the user's own, titled
                // block or unblock depending on the current blocked state.
                boolean isNotReviewedNewsServiceCover = section.isFlipboardProfile() && !section.isOwnProfile();
                toolbar.setMenuItemVisible(R.id.action_view_reviewed_news_service_page, isNotReviewedNewsServiceCover);
                toolbar.setMenuItemTitle(R.id.action_view_reviewed_news_service_page, getContext().getString(section.isBlocked() ? R.string.unblock_profile_fmt : R.string.block_profile_fmt, section.getDisplayTitle()));

                Section followSection = section;
                boolean isReviewedNewsPageKey = followSection.matchesPageKey("privateProfile");
                // Follow is offered only for enabled, non-standalone sections that are not owned
                // by the user, not a magazine the user already has, not the privateProfile page
                // and not blocked.
                boolean shouldSeeFollow = (!followSection.standalone && followSection.enabled && !followSection.isOwnedBy(user) && !(followSection.isMagazine() && user.findMagazine(followSection.sectionData.remoteid) != null) && !isReviewedNewsPageKey && !followSection.isBlocked());
                if (shouldSeeFollow) {
                    toolbar.setFollowSection(section, referrer);
                } else {
                    toolbar.setFollowButtonVisibility(View.GONE);
                }


                // The magazine page item appears for magazines the user owns or already has.
                toolbar.setMenuItemVisible(R.id.action_view_magazine_page, followSection.isMagazine() && (followSection.isOwnedBy(user) || user.findMagazine(followSection.sectionData.remoteid) != null));

                int titleTextColor = isInverted ? getResources().getColor(R.color.white) : getResources().getColor(R.color.gray_message);
                // The home feed cover hides the title view, but the code below still wires its
                // listener and text.
                if (group.isHomeFeedCover) {
                    View titleView = toolbar.getTitleView();
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
                final View titleView = toolbar.getTitleView();
                if (titleView != null) {
                    titleView.setOnClickListener(titleClickListener);
                    ConfigService config = FlipboardManager.instance.getConfigService(section.getContentService());
                    final FLTextIntf titleText = (FLTextIntf) findViewById(R.id.section_title_text);
                    Image masthead = isInverted ? section.getMeta().mastheadLogoLight : section.getMeta().mastheadLogoDark;
                    // A masthead logo replaces the title text only when the config came from the
                    // server and the logo, light on inverted headers and dark otherwise, has a
                    // valid URL.
                    if (config.fromServer && masthead != null && masthead.hasValidUrl()) {
                        ImageView mastheadView = (ImageView) findViewById(R.id.section_title_masthead);
                        Load.newLoader(getContext()).load(masthead).into(mastheadView);
                        mastheadView.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.GONE);
                    } else {
                        titleText.setText(section.getDisplayTitle());
                        // The observer changes the title only at the end of an update, for the
                        // same remote id, and when the display title differs from the shown text.
                        // The change is posted to the main thread.
                        if (sectionObserver == null) {
                            sectionObserver = new Observer() {
                                @Override
                                public void onNotify(Object o, Object arg, Object arg2) {
                                    Section updatedSection = (Section) o;
                                    Section.Message message = (Section.Message) arg;
                                    boolean isEndUpdate = message == Section.Message.END_UPDATE;
                                    boolean matchesCurrentRemoteId = updatedSection.sectionData.remoteid != null && updatedSection.sectionData.remoteid.equals(section.sectionData.remoteid);
                                    final String title = updatedSection.getDisplayTitle();
                                    boolean displayTitleUpdated = (title != null && !title.equals(titleText.getText()));
                                    if (isEndUpdate && matchesCurrentRemoteId && displayTitleUpdated) {
                                        flipboardManager.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                titleText.setText(title);
                                            }
                                        });
                                    }
                                }
                            };
                        }

                        // Paired with the removal in onDetachedFromWindow.
                        section.addObserver(sectionObserver);
                        titleText.setTextColor(titleTextColor);
                    }
                    // The arrow is tinted to match the header and forwards its clicks to the title
                    // view, so both share the title listener.
                    final ImageView arrowView = (ImageView) titleView.findViewById(R.id.section_title_drop_down_arrow);
                    updateTitleIcon();
                    Drawable arrow = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_spinner_mtrl_am_alpha, null);
                    arrow = ColorFilterUtil.tintDrawable(arrow, isInverted ? Color.WHITE : Color.BLACK);
                    arrowView.setImageDrawable(arrow);
                    arrowView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            titleView.performClick();
                        }
                    });
                    if (isInverted) {
                        // Tags the title so white icons are used on inverted headers.
                        titleView.setTag("use_white_icons");
                    }
                }
                toolbar.setDividerEnabled(!removeDivider);
                toolbar.setNavigationOptions(true, openedFromThirdParty);
                // Share is hidden for logged-out users unless the section has an ecommerce
                // checkout URL.
                if (User.isLoggedOut() && section.getMeta().ecommerceCheckoutURL == null) {
                    toolbar.setMenuItemVisible(R.id.action_share, false);
                }
                // The density menu title shows the current prominence override, for example
                // "Density: " followed by its display name.
                String densityName = SettingsDensityActivity.getDensityTitle(section.getProminenceOverrideType(), true);
                toolbar.setMenuItemTitle(R.id.action_view_density, flipboardManager.appContext.getResources().getString(R.string.density) + ": " + densityName);
                toolbar.removeMenuItem(R.id.action_view_newer_posts);
                toolbar.removeMenuItem(R.id.action_view_older_posts);
            }
        }
    }

    /**
     * Height is split in order: the scrubber's height comes off the bottom, the header's measured
     * height comes off the top, and the rest is shared among items by template areas. Items are
     * measured twice when several image-right posts need equal image widths.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        int itemsHeight = height;
        if (scrubber != null) {
            // The scrubber is measured here only if it has not been measured yet, so its reserved
            // height is known before the items are sized.
            if (scrubber.getMeasuredHeight() == 0) {
                scrubber.measure(widthSpec, heightSpec);
            }
            itemsHeight -= scrubber.getMeasuredChildHeight();
        }

        int headerHeight = 0;
        if (headerView != null && headerView.getVisibility() != View.GONE) {
            // The header may take as much height as it needs; that height is then taken from the
            // item area.
            headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            headerHeight = headerView.getMeasuredHeight();
            View title = headerView.findViewById(R.id.header_title_container);
            View actionContainer = headerView.findViewById(R.id.actions_container);
            // If the title plus its share of spare width would overflow, the spare width is moved
            // into the title's left padding and the header is measured again. Example: header
            // width 1000, title 800, inner container 500 gives extraSpace 200 and overage 800 −
            // 500 − 200 = 100, so the padding becomes titlePadding + 200.
            if (title != null && title.getVisibility() != View.GONE && actionContainer.getVisibility() == View.VISIBLE) {
                int titleWidth = title.getMeasuredWidth();
                int extraSpace = headerView.getMeasuredWidth() - titleWidth;
                int overage = titleWidth - title.findViewById(R.id.section_title_container).getMeasuredWidth() - extraSpace;
                if (overage > 0) {
                    title.setPadding(titlePadding + extraSpace, title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
                    headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
                }
            }
        }
        itemsHeight -= headerHeight;
        if (pageContentView != null) {
            // The content view gets exactly the area below the header, with the height clamped at
            // 0 so a tall header cannot produce a negative size.
            pageContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, itemsHeight), MeasureSpec.EXACTLY));
        }

        // Must be set before measureItems, which uses it to pick template areas and which onLayout
        // reuses.
        landscape = width < itemsHeight;
        final int itemHoldersSize = itemHolders.size();

        // measure every item
        measureItems(width, itemsHeight, itemHolders, 0);

        int imageRightWidthSum = 0;
        int imageRightCount = 0;
        // Sums the measured image widths of image-right phone posts so they can share one width.
        for (int i = 0; i < itemHoldersSize; i++) {
            View v = itemHolders.get(i).getView();
            SectionPageTemplate.Area area = (SectionPageTemplate.Area) template.getAreas(landscape).get(i);
            if (isImageRightLayout(items.get(i), area, v)) {
                imageRightWidthSum += ((PostItemPhone) v).getImageWidth();
                imageRightCount++;
            }
        }

        // give all image-right posts the same image width
        if (imageRightCount > 1) {
            int targetImageWidth = imageRightWidthSum / imageRightCount;
            measureItems(width, itemsHeight, itemHolders, targetImageWidth);
        }

        if (dividerView != null) {
            dividerView.setSubViewsOrientation(landscape);
            // The divider covers the whole page height, including header and scrubber space, since
            // it is laid out at the origin.
            dividerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            dividerView.invalidate();
        }


        setMeasuredDimension(width, height);
    }

    /**
     * Image-right applies only to phone posts that fill the full width on pages with more than one
     * item in non-enumerated sections, using either image-right layout.
     */
    private boolean isImageRightLayout(FeedItem feedItem, SectionPageTemplate.Area area, View v) {
        if (feedItem == null || !(v instanceof PostItemPhone) || area.width != 1f || items.size() <= 1 || section.sectionData.enumerated) {
            return false;
        }
        PostItemPhone.Layout layout = ((PostItemPhone) v).getLayout();
        return layout != null && (layout == PostItemPhone.Layout.IMAGE_RIGHT_FULL_HEIGHT || layout == PostItemPhone.Layout.IMAGE_RIGHT);
    }

    /**
     * widthSpec and heightSpec are plain pixel sizes here, not MeasureSpecs. A nonzero
     * targetImageWidth marks the second pass, which measures only image-right items and leaves the
     * others as first measured.
     */
    private void measureItems(int widthSpec, int heightSpec, List<SectionViewHolder> itemHolders, int targetImageWidth) {
        final boolean reUseImageWidth = targetImageWidth != 0;
        final int itemHoldersSize = itemHolders.size();
        for (int i = 0; i < itemHoldersSize; i++) {
            View v = itemHolders.get(i).getView();
            final SectionPageTemplate.Area area = (SectionPageTemplate.Area) template.getAreas(landscape).get(i);
            FeedItem feedItem = items.get(i);
            if (reUseImageWidth && !isImageRightLayout(feedItem, area, v)) {
                continue;
            }
            // Example: on a 1080 × 1600 item area, an area of x 0.5, y 0.5, width 0.5 and height
            // 0.5 becomes 540 × 800 at offset 540, 800.
            int width = (int) (area.getWidth(landscape) * widthSpec);
            int height = (int) (area.getHeight(landscape) * heightSpec);
            int maxHeight = heightSpec;

            // full-bleed items at the top extend under the header
            if (fullBleed && area.getY(landscape) == 0f && headerView != null && headerView.getVisibility() != View.GONE) {
                height = height + headerView.getMeasuredHeight();
                maxHeight = heightSpec + headerView.getMeasuredHeight();
            }
            int x = (int) (area.getX(landscape) * widthSpec);
            int y = (int) (area.getY(landscape) * heightSpec);
            // Clamping keeps a rounded or oversized area inside the page; an area at x 0.6 with
            // width 0.5 on 1000 pixels is cut to 400 pixels.
            width = Math.min(widthSpec - x, width);
            height = Math.min(maxHeight - y, height);
            if (reUseImageWidth) {
                ((PostItemPhone) v).setImageWidth(targetImageWidth);
            }
            // Exact specs mean items always get precisely their area size.
            v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }


    /**
     * Mirrors onMeasure: the scrubber and header heights are removed and each item is placed at
     * its area's fractional x and y, offset below the header. Top-row full-bleed items start at y
     * 0, under the header. Measured sizes are reused, so onMeasure must have run with the same
     * landscape value.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        if (scrubber != null) {
            h -= scrubber.getMeasuredChildHeight();
        }
        int headerHeight = 0;
        if (headerView != null && headerView.getVisibility() != View.GONE) {
            headerHeight = headerView.getMeasuredHeight();
        }
        h -= headerHeight;
        final int itemHoldersSize = itemHolders.size();
        for (int i = 0; i < itemHoldersSize; i++) {
            View v = itemHolders.get(i).getView();
            final SectionPageTemplate.Area area = (SectionPageTemplate.Area) template.getAreas(landscape).get(i);
            final int x = (int) (area.getX(landscape) * w);
            final int y;
            if (fullBleed && area.getY(landscape) == 0f) {
                y = 0;
            } else {
                y = (int) (area.getY(landscape) * h) + headerHeight;
            }
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
        }
        // Layout order does not change drawing order; the header is drawn above items because
        // addItemHolder brought it to the front.
        if (headerView != null && headerView.getVisibility() != View.GONE) {
            headerView.layout(0, 0, w, headerView.getMeasuredHeight());
        }
        if (pageContentView != null) {
            pageContentView.layout(0, headerHeight, w, headerHeight + pageContentView.getMeasuredHeight());
        }
        if (dividerView != null) {
            // The divider is placed at the page origin at its full measured size, covering header
            // and items.
            dividerView.layout(0, 0, dividerView.getMeasuredWidth(), dividerView.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Sets the cover flags and clears the background and default background through
     * setHighlighted(false). It must run before updateHeader, which reads these flags when
     * building the profile header and toolbar.
     */
    final void applyCoverStyle() {
        // Clear the background and prevent the default one.
        hideToolbarTitle();
        headerOverlay = true;
        profileHeader = true;
        dividersSuppressed = true;
        fullBleed = false;
        setHighlighted(false);
    }

    void setIsImagePage(boolean isImagePage) {
        imagePage = isImagePage;
    }

    void setIsVideoPage(boolean isVideoPage) {
        videoPage = isVideoPage;
    }

    void setIsAudioPage(boolean isAudioPage) {
        audioPage = isAudioPage;
    }

    void setIsSectionTilePage(boolean isSectionTilePage) {
        this.sectionTilePage = isSectionTilePage;
    }

    /**
     * Resource 0 removes the background; either way defaultBackground is cleared, so the inverted
     * default header background is no longer applied. Returns its argument.
     */
    final boolean setHighlighted(boolean highlighted) {
        backgroundHighlighted = highlighted;
        defaultBackground = false;
        setBackgroundResource(highlighted ? R.color.highlighted : 0);
        return highlighted;
    }

    /**
     * A custom background colour also counts as highlighted, which makes updateHeader build an
     * inverted header.
     */
    void setHeaderBackground(int backgroundColor) {
        backgroundHighlighted = true;
        defaultBackground = false;
        setBackgroundColor(backgroundColor);
    }

    void setIsOpenedFromThirdParty(boolean isOpenedFromThirdParty) {
        openedFromThirdParty = isOpenedFromThirdParty;
    }

    /**
     * Bind recycled Views to items
     */
    public final void applyItems() {
        // section is assigned once in the constructor, so this only fails when the constructor
        // received null.
        if (section == null) {
            throw new IllegalStateException("Section must be set before applying items");
        }
        final int itemsSize = items.size();
        final int itemHoldersSize = itemHolders.size();
        // Binds item i to holder i. Items beyond the holder count are reported as a saved
        // exception with the items' JSON and both counts, and holders beyond the item count stay
        // unbound.
        for (int i = 0; i < itemsSize; i++) {
            FeedItem item;
            item = items.get(i);
            if (i < itemHoldersSize) {
                SectionViewHolder holder = itemHolders.get(i);
                holder.bind(section, item);
                // Pagebox holders also receive the group's pagebox after the item is bound.
                if (holder instanceof PageboxView) {
                    ((PageboxView) holder).setPagebox(group.pagebox);
                }
            } else {
                ExceptionHandler.saveException(new IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                        new FlCrashListener() {
                            @Override
                            public String getExtraInfo() {
                                return JsonSerializationWrapper.toJson(items) + "\n\n" + "number of items = " + itemsSize + "\n" + "number of itemViewHolders = " + itemHoldersSize;
                            }
                        });
            }
        }
        // Newly bound audio views are brought in line with any playback already running, reporting
        // playing before buffering.
        FLAudioManager audioManager = FLAudioManager.instance;
        if (audioManager != null && (audioManager.isPlaying() || audioManager.isBuffering())) {
            onAudioStateChanged(audioManager.isPlaying() ? FLAudioManager.AudioState.PLAYING : FLAudioManager.AudioState.BUFFERING, audioManager.getCurrentItem());
        }

        // Image, video and audio pages use the with-dividers size for both inner and edge padding;
        // other pages use the default inner padding and the full-bleed edge padding.
        if (imagePage || videoPage || audioPage) {
            applyItemPadding(getResources().getDimensionPixelSize(R.dimen.item_padding_default_with_dividers), getResources().getDimensionPixelSize(R.dimen.item_padding_default_with_dividers));
        } else {
            applyItemPadding(getResources().getDimensionPixelSize(R.dimen.item_padding_default), getResources().getDimensionPixelSize(R.dimen.item_padding_fullbleed));
        }
    }

    /**
     * Each audio view gets its update posted to the main thread through its own manager; other
     * item views are ignored.
     */
    public final void onAudioStateChanged(FLAudioManager.AudioState audioState, FeedItem item) {
        for (SectionViewHolder holder : itemHolders) {
            View itemView = holder.getView();
            if (itemView instanceof AudioView) {
                AudioView audioView = (AudioView) itemView;
                audioView.flipboardManager.runOnMainThread(new AudioViewPlayerStateRunnable(audioView, item, audioState));
            }
        }
    }

    /**
     * Shows or hides the title's drop-down icon depending on the section's sidebar.
     */
    public final void updateTitleIcon() {
        if (headerView != null && headerView.getToolbar() != null) {
            final View titleView = headerView.getToolbar().getTitleView();
            if (titleView != null) {
                final ImageView titleIcon = (ImageView) titleView.findViewById(R.id.section_title_drop_down_arrow);
                if (titleIcon != null) {
                    // The icon and the title background are set in the subscription callback once
                    // the sidebar result arrives; the icon shows only when the section has a
                    // sidebar, and the title background follows the toolbar's inverted state.
                    section.loadSidebar()
                            .map(new SectionHasSidebarFunc(section))
                            .subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean isUserSidebar) {
                                    titleIcon.setVisibility(isUserSidebar ? View.VISIBLE : View.GONE);
                                    if (isUserSidebar) {
                                        final int bg;
                                        final int normal = R.drawable.title_background;
                                        final int inverted = R.drawable.title_background_white;
                                        bg = headerView.getToolbar().isInverted() ? inverted : normal;
                                        titleView.setBackgroundResource(bg);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Gates display-item usage logging in onVisibilityChanged; here it always allows it.
     */
    public boolean shouldTrackUsage() {
        return true;
    }

    @Override
    public final void onVisibilityChanged(boolean visible, int screenOffset) {
        // The session tracker sees every visibility change, including off-screen offsets, before
        // any usage logic runs.
        sessionTracker.onVisibilityChanged(visible, screenOffset);

        // Usage is logged only when the page is visible at offset 0, meaning it is the current
        // page.
        if (visible && screenOffset == 0 && shouldTrackUsage()) {
            List<FeedItem> actualItems = new ArrayList<>(items.size());
            for (FeedItem wrapper : items) {
                // List items are replaced by the items they refer to, so display events name the
                // actual content.
                if (wrapper.isType("list")) {
                    actualItems.addAll(wrapper.referredByItems);
                } else {
                    actualItems.add(wrapper);
                }
            }
            // Display events are sent once per group, so flipping back to a page does not log them
            // again.
            if (!group.itemsDisplayLogged) {
                // getAndSet clears the flag, so load time is reported once per completed section
                // update, measured from the section's last view time.
                if (section.updateCompleted.getAndSet(false)) {
                    long diffTime = SystemClock.elapsedRealtime() - section.lastViewTime;
                    FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "cover_stories_load_time_to_content", null,
                            section.sectionData.remoteid, section.meta.partnerId, null, null, diffTime);

                    // Startup duration is reported once and then zeroed so later pages skip it.
                    if (FlipboardApplication.instance.startupDurationMs > 0) {
                        FlipboardUsageManager.submitTimedEvent(UsageEvent.EventAction.timing, "application_create", null,
                                section.sectionData.remoteid, section.meta.partnerId, null, null,
                                FlipboardApplication.instance.startupDurationMs);
                        FlipboardApplication.instance.startupDurationMs = 0;
                    }
                }
                // Display events are built and submitted on the computation scheduler, off the
                // caller's thread.
                Observable.just((Object) actualItems)
                        .subscribeOn(Schedulers.computation())
                        .subscribe(new Action1() {
                            @Override
                            public void call(Object o) {
                                List<FeedItem> feedItems = (List<FeedItem>) o;
                                for (FeedItem item : feedItems) {
                                    if (item != null) {
                                        FeedItem primaryItem = item.getPrimaryItem();
                                        FeedItem originalItem = primaryItem.getOriginal();
                                        if (originalItem == primaryItem) {
                                            originalItem = primaryItem;
                                        }

                                        Map<String, String> source = new ArrayMap<>();
                                        source.put("id", originalItem.id);
                                        source.put("serviceId", originalItem.service);

                                        UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.section)
                                                .set(CommonEventData.section_id, section.sectionData.remoteid)
                                                .set(CommonEventData.partner_id, section.meta.partnerId)
                                                .set(CommonEventData.server_properties, item.getAdditionalUsage())
                                                .set(CommonEventData.item_type, item.type)
                                                .set(CommonEventData.item_id, item.id)
                                                .set(CommonEventData.url, item.sourceURL)
                                                .set(CommonEventData.item_partner_id, item.getPartnerID())
                                                .set(CommonEventData.source, source)
                                                .set(CommonEventData.method, UsageHelper.getCommentaryCountType(item.getPrimaryItem()))
                                                .submit();

                                        if (itemDisplayedCounter != null) {
                                            itemDisplayedCounter.incrementAndGet();
                                        }
                                        if (item.isRateMe()) {
                                            // The persisted rate-me count is incremented before it
                                            // is reported; for example, a stored 2 is sent and
                                            // saved as 3.
                                            int count = FlipboardManager.instance.settingsPrefs.getInt("rate_me_shown_count", 0);
                                            ++count;
                                            UsageEvent appRateEnterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                                            appRateEnterEvent.set(CommonEventData.type, "rate_app");
                                            appRateEnterEvent.set(CommonEventData.number_items, count);
                                            appRateEnterEvent.submit();
                                            FlipboardManager.instance.settingsPrefs.edit().putInt("rate_me_shown_count", count).apply();
                                        }
                                    }
                                }
                            }
                        });
                // Set right after the work is scheduled, not after the events are submitted.
                group.itemsDisplayLogged = true;
            }

            // Unlike display events, ad display metrics are logged on every appearance at offset
            // 0.
            for (FeedItem item : actualItems) {
                if (item.metricValues != null && item.metricValues.display != null) {
                    FLAdManager.logAdMetricIfPresent(item.metricValues.display);
                }
            }
        }

        // The pagebox impression is logged each time the page is visible at offset 0, with the
        // count of visible pagebox items when it has any.
        if (screenOffset == 0 && visible && group.pageboxAdded && group.pagebox != null) {
            // log pagebox impression
            SidebarGroup pagebox = group.pagebox;
            SidebarGroup.RenderHints renderHints = pagebox.getPageboxHints();
            if (renderHints != null) {
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section);
                event.set(CommonEventData.section_id, section.sectionData.remoteid);
                event.set(CommonEventData.display_style, renderHints.type);
                event.set(CommonEventData.page_num, renderHints.pageIndex);
                event.set(CommonEventData.type, pagebox.usageType);
                if (pagebox.items != null) {
                    List<FeedItem> visiblefeedItems = FlipboardUtil.filterVisibleItems(pagebox.items);
                    event.set(CommonEventData.number_items, visiblefeedItems.size());
                }
                event.submit();
            }
        }

        ConfigSetting settings = FlipboardManager.instance.getConfigSettings();
        // The preload window depends on whether the network is metered; for example, with a window
        // of 2, visible pages at offsets −2 through 2 start downloading their items' content on
        // the computation scheduler.
        int windowSize = NetworkManager.instance.metered ? settings.PreloadItemContentWindowCellular : (int) settings.PreloadItemContentWindowWifi;
        if (Math.abs(screenOffset) <= windowSize && visible) {
            Observable.from(items).subscribeOn(Schedulers.computation()).subscribe(ItemUtil.downloadHandler);
        }
    }

    /**
     * Reports the viewed ad metric with the session length for franchise items that carry an ad,
     * except in ad groups.
     */
    @Override
    public final void onSessionEnded(long sessionDurationMs) {
        if (group.type != Group.Type.AD && group.franchiseMeta != null && group.franchiseMeta.item.flintAd != null) {
            AdNativeImpressionValues metricValues = group.franchiseMeta.item.flintAd.getMetricValues();
            if (metricValues != null && metricValues.viewed != null) {
                FLAdManager.logAdMetric(metricValues.viewed, sessionDurationMs);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters the title observer added in updateHeader and clears it, so the next
        // updateHeader creates a new one.
        if (sectionObserver != null) {
            section.removeObserver(sectionObserver);
            sectionObserver = null;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * As a single page, it reports no inner pages and ignores page-index changes.
     */
    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int i) {
    }

    @Override
    public void setNextViewIndex(int i) {
    }

    /**
     * Paints the page, then paints the scrubber's visible controls on top at their own offsets.
     * The parent must be a FlippingContainer, because its current index is read for the seek bar.
     */
    @Override
    public final void drawPage(Canvas canvas, int screenOffset) {
        draw(canvas);
        FlippingContainer parent = (FlippingContainer) getParent();
        if (scrubber != null) {
            SectionScrubber scrubber = (this.scrubber);
            int currentPageIndex = parent.currentIndex;
            // Drawing the scrubber's views must happen on the UI thread, which this check
            // enforces.
            FlipboardUtil.checkUiThread("SectionScrubber:drawForPage");
            if (scrubber.audioControls.getVisibility() == View.VISIBLE) {
                canvas.save();
                canvas.translate(scrubber.audioControls.getLeft(), scrubber.audioControls.getTop());
                scrubber.audioControls.draw(canvas);
                canvas.restore();
            }
            if (scrubber.leftLabel.getVisibility() != View.GONE) {
                canvas.save();
                canvas.translate(scrubber.leftLabel.getLeft(), scrubber.leftLabel.getTop());
                scrubber.leftLabel.draw(canvas);
                canvas.restore();
            }
            if (scrubber.rightLabel.getVisibility() != View.GONE) {
                canvas.save();
                canvas.translate(scrubber.rightLabel.getLeft(), scrubber.rightLabel.getTop());
                scrubber.rightLabel.draw(canvas);
                canvas.restore();
            }
            if (scrubber.rightControl.getVisibility() != View.GONE) {
                canvas.save();
                canvas.translate(scrubber.rightControl.getLeft(), scrubber.rightControl.getTop());
                scrubber.rightControl.draw(canvas);
                canvas.restore();
            }
            // draw the seek bar at this page's position, then restore the current one
            int pos = scrubber.position;
            // The seek bar is drawn at the container's current index, and the scrubber's own
            // position is restored right after, so the scrubber keeps its state.
            scrubber.setPosition(currentPageIndex);
            canvas.save();
            canvas.translate(scrubber.seekBar.getLeft(), scrubber.seekBar.getTop());
            scrubber.seekBar.draw(canvas);
            scrubber.setPosition(pos);
            canvas.restore();
        }
    }
}
