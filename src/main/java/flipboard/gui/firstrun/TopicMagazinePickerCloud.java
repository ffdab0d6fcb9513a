/*
 * A vertical RecyclerView that lists pickable topics as rows of up to four tags, horizontally
 * scrolling rows of magazine tiles, and header rows, all read from the rows of a shared
 * PickerList. rebuildRows passes topicInfo to the PickerList, clears its collections when the
 * topic info changed, adds the initial topics and the topic tranches in order, then attaches the
 * adapter. pickerList and topicInfo must therefore be set first, either by loadTopics or by a
 * caller setting topicInfo. Clicks on tags and tiles toggle entries in the PickerList's selection
 * maps, and binding rows records which topic and magazine ids were shown.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.gui.TopicTagView;
import flipboard.gui.recyclerutil.FooterRecyclerViewAdapter;
import flipboard.model.FirstLaunchPublisherMagazines;
import flipboard.model.FirstLaunchTopicInfo;
import flipboard.model.Magazine;
import flipboard.model.TopicInfo;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.RecycleBin;
import flipboard.util.Load;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopicMagazinePickerCloud extends RecyclerView {
    public PickerList pickerList;
    /**
     * Told after every topic tag toggle; when null, toggles happen without notice.
     */
    OnSelectedTopicsChangedListener selectionListener;
    /* Extra touch area around each topic tag, in pixels */
    int touchPadding;
    public TopicPickerListAdapter adapter;
    /**
     * Kept here instead of being passed to the View base class, so dispatchTouchEvent can hand it
     * every event without letting it consume any.
     */
    private View.OnTouchListener touchListener;
    /** The topics to show, loaded locally or from the server */
    public FirstLaunchTopicInfo topicInfo;
    public boolean showMagazines;

    public interface OnSelectedTopicsChangedListener {
        void onSelectedTopicsChanged();
    }

    /*
        Row of up to four topic tags
     */
    class TopicRowViewHolder extends RecyclerView.ViewHolder {
        TopicTagView topicTextView1;
        TopicTagView topicTextView2;
        TopicTagView topicTextView3;
        TopicTagView topicTextView4;

        /**
         * Scratch rectangle reused by each posted expandTouchArea run of this holder.
         */
        final Rect hitRect = new Rect();

        public TopicRowViewHolder(View row, View.OnClickListener tagClickListener) {
            super(row);
            // Must run first: it fills the four tag fields through the view binder, and the
            // listener and flag lines below would otherwise meet null fields.
            ButterKnife.bind(this, row);
            topicTextView1.setOnClickListener(tagClickListener);
            topicTextView1.touchFeedbackEnabled = true;
            topicTextView2.setOnClickListener(tagClickListener);
            topicTextView2.touchFeedbackEnabled = true;
            topicTextView3.setOnClickListener(tagClickListener);
            topicTextView3.touchFeedbackEnabled = true;
            topicTextView4.setOnClickListener(tagClickListener);
            topicTextView4.touchFeedbackEnabled = true;
            // picked topics show as picked, as in the board's topic picker
            topicTextView1.selectable = true;
            topicTextView2.selectable = true;
            topicTextView3.selectable = true;
            topicTextView4.selectable = true;

            // clear the click listener on the containing recyclerview, each of the topic tags handles its own clicks
            TopicMagazinePickerCloud.this.setOnClickListener(null);
        }

        /**
         * Enlarges the tag's tappable area by padding pixels on every side by putting a
         * TouchDelegate on the tag's parent; for example a tag at (10,10)-(90,40) with padding 8
         * becomes (2,2)-(98,48). The work is posted to the parent, so the hit rect is read on a
         * later pass of the message queue rather than during binding.
         */
        final void expandTouchArea(final View tagView, final int padding) {
            final View container = (View) tagView.getParent();
            container.post(new Runnable() {
                @Override
                public void run() {
                    tagView.getHitRect(hitRect);
                    hitRect.top -= padding;
                    hitRect.bottom += padding;
                    hitRect.left -= padding;
                    hitRect.right += padding;
                    container.setTouchDelegate(new TouchDelegate(hitRect, tagView));
                }
            });
        }
    }

    class MagazineRowViewHolder extends RecyclerView.ViewHolder {
        /* Row containing a horizontally scrolling list of magazine tiles */
        TopicPickerMagazineRow magazineRow;

        public MagazineRowViewHolder(TopicPickerMagazineRow magazineRow) {
            super(magazineRow);
            this.magazineRow = magazineRow;
            magazineRow.setOnMagazineTileClickListener(new TopicPickerMagazineRow.OnMagazineTileClickListener() {
                @Override
                public final void onMagazineTileClick(TopicPickerMagazineTile sender, Magazine magazine) {
                    /* Magazine tile clicked - toggle between selected/unselected states */
                    boolean selected;
                    // Selection is keyed by remoteid, so two Magazine objects sharing an id count
                    // as one entry and a second click on either removes it.
                    if (pickerList.selectedMagazines.containsKey(magazine.remoteid)) {
                        pickerList.selectedMagazines.remove(magazine.remoteid);
                        selected = false;
                    } else {
                        pickerList.selectedMagazines.put(magazine.remoteid, magazine);
                        selected = true;
                    }
                    sender.setSelected(selected);
                }
            });
        }
    }

    class HeaderRowViewHolder extends RecyclerView.ViewHolder {

        TextView titleTextView;
        TextView subtitleTextView;

        public HeaderRowViewHolder(View row) {
            super(row);
            ButterKnife.bind(this, row);
            // shouldShowSubtitle is read only here, when the holder is created; header rows are
            // not changed on bind, so later changes to the flag reach only holders created
            // afterwards.
            titleTextView.setText(getResources().getString(2131428307));
            int subTitleId = shouldShowSubtitle ? 2131428309 : 2131428308;
            subtitleTextView.setText(getResources().getString(subTitleId));
        }
    }

    /**
     * Shows the picker's item rows: topic rows, magazine rows and header rows, followed by a footer.
     */
    public class TopicPickerListAdapter extends FooterRecyclerViewAdapter<RecyclerView.ViewHolder> {

        // Click listener for topic tags
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's tag is the TopicInfo set in onBindRegularViewHolder; the click
                // toggles it in selectedTopics by remoteid, mirrors the change in
                // selectedTopicQueue and, while search results are shown, in selectedSearchTopics.
                TopicInfo toggledTopic = (TopicInfo) v.getTag();
                boolean selected;
                if (pickerList.selectedTopics.containsKey(toggledTopic.remoteid)) {
                    TopicInfo removed = pickerList.selectedTopics.remove(toggledTopic.remoteid);
                    // The stored entry can be a different object with the same remoteid, such as
                    // an initial topic, so its flag is cleared too, not only the clicked one's.
                    if (removed != null) {
                        removed.isSelected = false;
                    }
                    if (pickerList.displayState == PickerList.DisplayState.SEARCH_RESULTS) {
                        pickerList.selectedSearchTopics.remove(toggledTopic);
                    }
                    pickerList.selectedTopicQueue.remove(toggledTopic);
                    selected = false;
                } else {
                    pickerList.selectedTopics.put(toggledTopic.remoteid, toggledTopic);
                    if (pickerList.displayState == PickerList.DisplayState.SEARCH_RESULTS) {
                        pickerList.selectedSearchTopics.add(toggledTopic);
                    }
                    pickerList.selectedTopicQueue.offer(toggledTopic);
                    selected = true;
                }
                toggledTopic.isSelected = selected;
                // The listener runs before the view's own selected state is updated below.
                if (selectionListener != null)
                    selectionListener.onSelectedTopicsChanged();
                v.setSelected(toggledTopic.isSelected);
            }
        };

        TopicPickerListAdapter() {
        }

        @Override
        public final int getRegularItemCount() {
            // Row count and view types both read pickerList.getRows(), so they reflect rows the
            // PickerList adds as soon as they are added.
            return pickerList.getRows().size();
        }

        @Override
        public final int getRegularItemViewType(int position) {
            /* Magazine rows use a special view holder */
            return ((PickerList.ItemRow) pickerList.getRows().get(position)).getViewType();
        }


        @Override
        public final RecyclerView.ViewHolder onCreateRegularViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder = null;
            // View types 0, 1 and 2 build topic, magazine and header holders, the values each
            // row's getViewType returns.
            if (viewType == 0) {
                View topicRow = LayoutInflater.from(parent.getContext()).inflate(2130903462, parent, false);
                viewHolder = new TopicRowViewHolder(topicRow, clickListener);
            } else if (viewType == 1) {
                TopicPickerMagazineRow magazineRow = (TopicPickerMagazineRow) LayoutInflater.from(parent.getContext()).inflate(2130903466, parent, false);
                viewHolder = new MagazineRowViewHolder(magazineRow);
            } else if (viewType == 2) {
                View headerRow = LayoutInflater.from(parent.getContext()).inflate(2130903465, parent, false);
                viewHolder = new HeaderRowViewHolder(headerRow);
            }
            return viewHolder;
        }

        @Override
        public final void onBindRegularViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int rowIndex) {
            int viewType = getRegularItemViewType(rowIndex);
            if (viewType == 0) {

                TopicRowViewHolder viewHolder = (TopicRowViewHolder) recyclerViewHolder;
                PickerList.TopicRow row = (PickerList.TopicRow) pickerList.getRows().get(rowIndex);

                // Holders are reused, so all four tags are hidden first; a row with two topics
                // then shows tags 1 and 2 while tags 3 and 4, possibly filled by an earlier row,
                // stay hidden.
                viewHolder.topicTextView1.setVisibility(GONE);
                viewHolder.topicTextView2.setVisibility(GONE);
                viewHolder.topicTextView3.setVisibility(GONE);
                viewHolder.topicTextView4.setVisibility(GONE);

                List<TopicInfo> topics = row.topics;
                // Every topic in the row is added to shownTopicIds, while only positions 0 to 3
                // get a tag.
                for (int tagPosition = 0, count = topics.size(); tagPosition < count; tagPosition++) {
                    TopicInfo topicInfo = topics.get(tagPosition);
                    shownTopicIds.add(topicInfo.remoteid);
                    if (tagPosition == 0)  {
                        // The TopicInfo is stored as the view's tag so the single shared
                        // clickListener can tell which topic was tapped.
                        viewHolder.topicTextView1.setTag(topicInfo);
                        viewHolder.topicTextView1.setTopic(topicInfo.title);
                        viewHolder.topicTextView1.setSelected(topicInfo.isSelected);
                        viewHolder.topicTextView1.setVisibility(VISIBLE);
                        viewHolder.expandTouchArea(viewHolder.topicTextView1, touchPadding);
                    }
                    else if (tagPosition == 1)  {
                        viewHolder.topicTextView2.setTag(topicInfo);
                        viewHolder.topicTextView2.setTopic(topicInfo.title);
                        viewHolder.topicTextView2.setSelected(topicInfo.isSelected);
                        viewHolder.topicTextView2.setVisibility(VISIBLE);
                        viewHolder.expandTouchArea(viewHolder.topicTextView2, touchPadding);
                    }
                    else if (tagPosition == 2)  {
                        viewHolder.topicTextView3.setTag(topicInfo);
                        viewHolder.topicTextView3.setTopic(topicInfo.title);
                        viewHolder.topicTextView3.setSelected(topicInfo.isSelected);
                        viewHolder.topicTextView3.setVisibility(VISIBLE);
                        viewHolder.expandTouchArea(viewHolder.topicTextView3, touchPadding);
                    }
                    else if (tagPosition == 3)  {
                        viewHolder.topicTextView4.setTag(topicInfo);
                        viewHolder.topicTextView4.setTopic(topicInfo.title);
                        viewHolder.topicTextView4.setSelected(topicInfo.isSelected);
                        viewHolder.topicTextView4.setVisibility(VISIBLE);
                    }
                }
            }
            else if (viewType == 1){
                MagazineRowViewHolder  viewHolder = (MagazineRowViewHolder) recyclerViewHolder;
                PickerList.MagazineRow magazineRow = (PickerList.MagazineRow) pickerList.getRows().get(rowIndex);
                // Ids are added on every bind; the set ignores repeats, so getShownMagazinesCount
                // counts distinct magazines.
                for (Magazine magazine : magazineRow.magazines) {
                    shownMagazineIds.add(magazine.remoteid);
                }

                TopicPickerMagazineRow rowView = viewHolder.magazineRow;
                // The row view keeps a reference to the model row it shows, replaced on each bind.
                rowView.magazineRow = magazineRow;
                rowView.setLoading(magazineRow.loading);
                if (!TextUtils.isEmpty(magazineRow.title)) {
                    rowView.magazineRowHeaderText.setText(magazineRow.title);
                    rowView.magazineRowHeaderContainer.setVisibility(VISIBLE);
                } else {
                    rowView.magazineRowHeaderContainer.setVisibility(GONE);
                }

                // Return the previous tiles to the recycler before adding the new ones
                while (rowView.magazineRowContainer.getChildCount() > 0) {
                    View child = rowView.magazineRowContainer.getChildAt(0);
                    rowView.magazineRowContainer.removeViewAt(0);
                    viewRecycler.recycle("recycle_type_magazine_tile", child);
                }

                int tileCount = magazineRow.magazines.size();
                for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                    // Tiles come from the shared viewRecycler first and are inflated only when it
                    // returns none.
                    TopicPickerMagazineTile tile = (TopicPickerMagazineTile) viewRecycler.obtain("recycle_type_magazine_tile",
                            TopicPickerMagazineTile.class);
                    if (tile == null) {
                        tile = (TopicPickerMagazineTile) LayoutInflater.from(rowView.getContext())
                                .inflate(2130903467, rowView.magazineRowContainer, false);
                    }
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tile.getLayoutParams();
                    // The first tile gets edgeMargin on the left and later tiles get tileSpacing;
                    // only the last gets edgeMargin on the right. With three tiles: left margins
                    // edgeMargin, tileSpacing, tileSpacing and right margins 0, 0, edgeMargin; a
                    // single tile gets edgeMargin on both sides.
                    layoutParams.leftMargin = tileIndex == 0 ? rowView.edgeMargin : rowView.tileSpacing;
                    layoutParams.rightMargin = tileIndex == tileCount - 1 ? rowView.edgeMargin : 0;

                    Magazine magazine = magazineRow.magazines.get(tileIndex);
                    boolean hideTitle = magazineRow.isPublisherRow;
                    tile.magazine = magazine;
                    tile.backgroundImageView.reset();
                    if (magazine.image != null) {
                        int[] dominantColors = magazine.image.getDominantColors();
                        // The placeholder is the image's first dominant color, or the tile's
                        // unselectedColor when the image lists none.
                        ColorDrawable placeholder = new ColorDrawable(dominantColors.length > 0 ? dominantColors[0]
                                : tile.unselectedColor);
                        // A later load into the same view replaces an earlier one, so the large
                        // image comes last.
                        Load.newLoader(tile.getContext()).load(magazine.image.getSmallestAvailableUrl()).intoMediaView(tile.backgroundImageView);
                        Load.newLoader(tile.getContext()).placeholder(placeholder).load(magazine.image.getLargestAvailableUrl()).intoMediaView(tile.backgroundImageView);
                    }
                    // Publisher rows show no title and no mask background; other rows tint the
                    // mask with selectedColor and show the magazine title.
                    if (hideTitle) {
                        tile.backgroundImageMaskView.setBackgroundResource(0);
                        tile.titleView.setText(null);
                    } else {
                        tile.backgroundImageMaskView.setBackgroundColor(tile.selectedColor);
                        tile.titleView.setText(magazine.title);
                    }
                    tile.setSelected(magazine.isSelected);
                    // Each bind sets a new listener tied to this row view and magazine, replacing
                    // the one from the tile's previous use.
                    tile.setOnClickListener(new TopicPickerMagazineRowTileClickListener(rowView, magazine));
                    rowView.magazineRowContainer.addView(tile);
                }
                // Restores the row's horizontal offset saved in the model row while keeping the
                // current vertical scroll.
                rowView.scrollView.scrollTo(magazineRow.scrollPosition, rowView.scrollView.getScrollY());
            }
            
            // Near the end of the list, ask the model to load the next batch of rows.
            if (rowIndex == getItemCount() - 5 || rowIndex == getItemCount() - 1) {
                // With getItemCount() of 20, binding index 15 or 19 triggers this; posting means
                // rows are added after this bind returns, not during it.
                TopicMagazinePickerCloud.this
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                pickerList.loadMoreRows();
                            }
                        });
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            // Invisible list footer
            View footer = new View(parent.getContext());
            // A plain View whose height comes from a dimension resource and whose holder needs no
            // binding.
            footer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    parent.getResources().getDimensionPixelSize(2131689954)));
            return new RecyclerView.ViewHolder(footer) {};
        }
        @Override
        public final void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
            super.onViewAttachedToWindow(viewHolder);
            // Every holder attached to the window, the footer included, also posts a loadMoreRows
            // request, so the PickerList can get repeated calls and must cope with them.
            TopicMagazinePickerCloud.this.post(new Runnable() {
                @Override
                public void run() {
                    pickerList.loadMoreRows();
                }
            });
        }
    }

    public TopicMagazinePickerCloud(Context context) {
        super(context);
        setup(context);
    }

    public TopicMagazinePickerCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public TopicMagazinePickerCloud(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * All three constructors run this, so touchPadding, the vertical LinearLayoutManager and the
     * adapter exist before any rows are built; the adapter is attached only later, in rebuildRows.
     */
    private void setup(Context context) {
        this.touchPadding = context.getResources().getDimensionPixelSize(2131689846);
        this.setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        setOverScrollMode(OVER_SCROLL_NEVER);
        adapter = new TopicPickerListAdapter();
    }

    public boolean shouldShowSubtitle = false;

    /**
     * Topics placed first and marked selected by rebuildRows; they are also removed from topicInfo
     * so they are listed only once.
     */
    public List<TopicInfo> initialTopics;

    /**
     * Reads the first-launch topic info from the shared manager instance, then rebuilds the rows;
     * on IOException topicInfo is left null.
     */
    public final void loadTopics() {
        topicInfo = null;
        try {
            topicInfo = FlipboardManager.instance.getFirstLaunchTopicInfo();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        rebuildRows();
    }

    public void setOnSelectedTopicsChangedListener(OnSelectedTopicsChangedListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * The stored listener sees each event first and its return value is ignored, so it can watch
     * touches without stopping scrolling or clicks.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null)
            this.touchListener.onTouch(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The PickerList is refilled only when topicInfo is a different object from the one it holds;
     * otherwise only the adapter is attached again. Its row and queue collections are cleared only
     * when it held earlier topic info, while selectedTopics and selectedMagazines are kept across
     * rebuilds.
     */
    public final void rebuildRows() {
        if (pickerList.topicInfo != topicInfo) {
            if (pickerList.topicInfo != null) {
                pickerList.topicRows.clear();
                pickerList.magazineRows.clear();
                pickerList.topicQueue.clear();
                pickerList.followedSectionIds.clear();
                pickerList.thirdTrancheTopics.clear();
                pickerList.selectedTopicQueue.clear();
                pickerList.hierarchyTopics.clear();
            }
            pickerList.topicInfo = topicInfo;
            // Initial topics are removed from topicInfo before the tranches are added below, so
            // each appears once, at the front.
            topicInfo.removeTopics(initialTopics);
            topicInfo.removeTopics(null);
            // The followed section ids are collected before prepareTopics and before the publisher
            // filter below reads them.
            for (Section section : FlipboardManager.instance.user.sections) {
                pickerList.followedSectionIds.add(section.sectionData.remoteid);
            }
            pickerList.prepareTopics();
            // In PUBLISHERS mode the top magazine row comes from a JSON asset; the row is kept
            // only when at least one of its magazines is not already followed.
            if (pickerList.topMagazineRowDisplay == PickerList.TopMagazineRowDisplay.PUBLISHERS) {
                FirstLaunchPublisherMagazines publisherMagazines = FlipboardManager.loadAssetJson(FlipboardManager.instance.appContext,
                        "first_launch_publisher_magazines.json", FirstLaunchPublisherMagazines.class);
                if (publisherMagazines != null) {
                    PickerList.MagazineRow publisherRow = new PickerList.MagazineRow();
                    publisherRow.isPublisherRow = true;
                    // Only offer publisher magazines the user doesn't already follow
                    for (Magazine magazine : publisherMagazines.magazines) {
                        if (!pickerList.followedSectionIds.contains(magazine.remoteid)) {
                            publisherRow.magazines.add(magazine);
                        }
                    }
                    if (!publisherRow.magazines.isEmpty()) {
                        pickerList.publisherMagazineRow = publisherRow;
                    }
                }
            } else {
                PickerList.TopMagazineRowDisplay display = PickerList.TopMagazineRowDisplay.PRESELECTED;
            }
            pickerList.prepareRows();
            // Topics are added in this order: initial topics, marked selected and put in
            // selectedTopics, then the always-first tranche, then the second tranche in random
            // order. The third tranche and the hierarchy are only stored in the PickerList, not
            // added here.
            if (initialTopics != null) {
                for (TopicInfo topic : initialTopics) {
                    topic.isSelected = true;
                    pickerList.selectedTopics.put(topic.remoteid, topic);
                }
                pickerList.addTopics(initialTopics);
            }
            if (topicInfo.alwaysFirstTrancheTopics != null) {
                pickerList.addTopics(topicInfo.alwaysFirstTrancheTopics);
            }
            if (topicInfo.secondTrancheTopics != null) {
                // The copy is shuffled so topicInfo's own list keeps its order.
                ArrayList shuffledTopics = new ArrayList<>(topicInfo.secondTrancheTopics);
                Collections.shuffle(shuffledTopics);
                pickerList.addTopics(shuffledTopics);
            }
            if (topicInfo.thirdTrancheTopics != null) {
                pickerList.thirdTrancheTopics.addAll(topicInfo.thirdTrancheTopics);
            }
            if (topicInfo.topicHierarchy != null) {
                // The hierarchy is flattened one level, each parent followed by its children, and
                // the combined list is then shuffled.
                for (TopicInfo topic : topicInfo.topicHierarchy) {
                    pickerList.hierarchyTopics.add(topic);
                    if (topic.children != null && !topic.children.isEmpty()) {
                        pickerList.hierarchyTopics.addAll(topic.children);
                    }
                }
                Collections.shuffle(pickerList.hierarchyTopics);
            }
        }
        pickerList.adapter = adapter;
        setAdapter(adapter);
    }

    public final void hideAll() {
        pickerList.setDisplayState(PickerList.DisplayState.HIDE_ALL);
    }

    /**
     * Returns the PickerList's map itself, so callers see later toggles.
     */
    public Map<String, TopicInfo> getSelectedTopics() {
        return pickerList.selectedTopics;
    }

    public Map<String, Magazine> getSelectedMagazines() {
        return pickerList.selectedMagazines;
    }

    /**
     * Counts distinct topic ids bound so far, including rows already scrolled past.
     */
    public int getShownTopicsCount() {
        return shownTopicIds.size();
    }

    public int getShownMagazinesCount() {
        return shownMagazineIds.size();
    }

    public int getSearchResultsSelectedCount() {
        return pickerList.searchSelectedIds.size();
    }
    
    /**
     * Pool of magazine tiles shared by all magazine rows under the key recycle_type_magazine_tile;
     * tiles removed from a row being rebound go here and are reused by the next bind.
     */
    RecycleBin<String> viewRecycler = new RecycleBin<>(1, 25);
    /** Ids of the topics and magazines shown to the user */
    final Set<String> shownTopicIds = new HashSet<>();
    final Set<String> shownMagazineIds = new HashSet<>();
}
