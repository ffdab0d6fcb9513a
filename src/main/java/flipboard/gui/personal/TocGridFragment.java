/*
 * Shows the user's sections as a draggable grid with pull-to-refresh. A synthetic topic-picker
 * tile can be appended, and a remove target lets the user delete or reorder sections by dragging.
 * onCreateView wires the grid, the swipe layout and the remove button, then registers for user
 * changes until onDestroyView. Scrolling, user notifications and pulls all call refreshSections,
 * which queues an update request for sections near the visible range that are unloaded or stale.
 * Drags are reported through TocViewAdapter.onItemMoved. That method uses overRemoveTarget, which
 * the touch listener keeps current, to decide between removing and moving a section in the user's
 * list.
 */
package flipboard.gui.personal;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;

import flipboard.activities.ContentDrawerActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.gui.FLDynamicGridView;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

public class TocGridFragment extends FlipboardPageFragment implements SwipeRefreshLayout.OnRefreshListener, Observer {
    FLDynamicGridView gridView;
    SwipeRefreshLayout swipeRefresh;
    ImageButton removeButton;

    /**
     * Read once in onCreate. It controls both whether showSections appends the picker tile and
     * whether the adapter reports a second view type.
     */
    boolean showTopicPicker;
    /**
     * True while an edit-mode touch is over the remove button's area. onItemMoved reads it to
     * choose between removing and moving, then resets it after a removal.
     */
    boolean overRemoveTarget;

    /**
     * firstVisible and visibleCount are the last values from onScroll. refreshSections uses them
     * to bound which sections it refreshes.
     */
    int firstVisible;
    int visibleCount;

    public TocGridFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTopicPicker = FlipboardManager.instance.isTopicLocaleSupported();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(inflater.getContext(), 2130903444, null);
        removeButton = (ImageButton) view.findViewById(2131887121);
        gridView = (FLDynamicGridView) view.findViewById(2131887120);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(2131886945);
        swipeRefresh.setColorSchemeResources(2131820568);
        swipeRefresh.setOnRefreshListener(this);
        gridView.setViewAdapter(new TocViewAdapter());

        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public final void onDragStarted() {
                // The button is shifted left by its own width and then slides back to 0 over 225
                // ms, so it appears to enter from the left edge.
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setTranslationX(-removeButton.getWidth());
                removeButton.animate().translationX(0f).setDuration(225);
            }
        });
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (gridView.editMode) {
                    boolean wasOverRemove = overRemoveTarget;
                    // The touch counts as over the target when it is left of the button's right
                    // edge and between its top and bottom. The icon is swapped only when this
                    // state flips.
                    overRemoveTarget = (e.getX() < removeButton.getRight() &&
                            e.getY() > removeButton.getTop() &&
                            e.getY() < removeButton.getBottom());
                    if (wasOverRemove != overRemoveTarget) {
                        if (overRemoveTarget) {
                            removeButton.setImageResource(2130837783);
                        } else {
                            removeButton.setImageResource(2130837782);
                        }
                    }
                }
                // Returning false leaves the event to the grid, so dragging continues while the
                // target is tracked.
                return false;
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    refreshSections(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int oldVisibleCount = visibleCount;
                firstVisible = firstVisibleItem;
                visibleCount = visibleItemCount;
                // A change from 0 to some visible items happens when the grid first lays out its
                // rows. It triggers the first refresh without waiting for a scroll to end.
                if (oldVisibleCount == 0 && visibleItemCount > 0) {
                    refreshSections(false);
                }
            }
        });

        showSections(FlipboardManager.instance.getUser().getSections());

        FlipboardManager.instance.getUser().addObserver(this);
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        FlipboardManager.instance.getUser().removeObserver(this);
    }

    @Override
    public final void setResumed(boolean resumed) {
        super.setResumed(resumed);
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
                .set(UsageEvent.CommonEventData.type, "all")
                .submit();
    }

    @Override
    public final void onNotify(final Object observable, Object message, Object arg) {
        // The observable is cast to User, so this observer expects to be registered only on a
        // User, as onCreateView does.
        final User user = (User) observable;
        if ((User.Message) message == User.Message.SECTIONS_CHANGED) {
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showSections(user.getSections());
                    refreshSections(false);
                }
            });
        }
    }

    class TocViewAdapter implements FLDynamicGridView.ViewAdapter {
        /**
         * Placeholder resources cycled by position. For example, position 5 uses index 5 % 4 = 1.
         */
        public final int[] tileColors = new int[]{
                2130838068,
                2130838069,
                2130838071,
                2130838070
        };

        @Override
        public final int getViewTypeCount() {
            return showTopicPicker ? 2 : 1;
        }

        /**
         * Type 1 marks the synthetic topic-picker item, matched by its remoteid. Without the
         * picker every item is type 0.
         */
        @Override
        public final int getItemViewType(Object item) {
            if (!showTopicPicker) {
                return 0;
            }
            Section section = (Section) item;
            int type = section.getSectionData().remoteid != null && section.getSectionData().remoteid.equals("synthetic/topicPicker") ? 1 : 0;
            return type;
        }

        @Override
        public final View getView(int position, Object item, View view, ViewGroup parent) {
            Section section = (Section) item;
            int type = getItemViewType(item);
            if (type == 1) {
                if (view == null) {
                    view = View.inflate(getActivity(), 2130903309, null);
                }
            } else {
                TocGridTile tile;
                if (view == null) {
                    tile = (TocGridTile) View.inflate(getActivity(), 2130903310, null);
                } else {
                    tile = (TocGridTile) view;
                    // clear stuff out before reusing
                    tile.image.reset();
                }

                tile.placeholderResId = tileColors[position % tileColors.length];
                tile.setSection(section);
                view = tile;
            }
            return view;
        }

        @Override
        public final void onItemClick(Object item) {
            if (getActivity() == null) {
                return;
            }
            Section section = (Section) item;
            if (section.getSectionData().remoteid != null && section.getSectionData().remoteid.equals("synthetic/topicPicker")) {
                ActivityUtil.openInAppPicker(getActivity(), true, "toc_all");
            } else {
                // Sections open through ActivityUtil in TAB style and through the drawer activity
                // in TOC style. Any other style does nothing.
                FlipboardManager.RootScreenStyle rootStyle = FlipboardManager.getRootScreenStyle();
                if (rootStyle == FlipboardManager.RootScreenStyle.TAB) {
                    ActivityUtil.openSection(getActivity(), section, "toc");
                } else if (rootStyle == FlipboardManager.RootScreenStyle.TOC) {
                    ((ContentDrawerActivity) getActivity()).openSection(section, "contentGuide");
                }
            }

        }

        @Override
        public final void onItemMoved(final int fromPosition, final Object item, final int toPosition, Object replaced) {
            // The remove button slides back out right away and is hidden 1000 ms later, after the
            // animation has had time to run.
            removeButton.animate().translationX(-removeButton.getWidth()).setDuration(225);
            FlipboardManager.instance.postDelayedAfter(1000, new Runnable() {
                @Override
                public void run() {
                    removeButton.setVisibility(View.INVISIBLE);
                }
            });
            if (overRemoveTarget) {
                User user = FlipboardManager.instance.getUser();
                // The +1 turns a grid position into an index in the user's sections, which counts
                // the first section that showSections leaves out when it is cover stories. The
                // bound check avoids an out-of-range index.
                if (fromPosition + 1 < user.getSections().size()) {
                    user.removeSection(user.getSections().get(fromPosition + 1), true, true, null);
                }
                overRemoveTarget = false;
            } else {
                FlipboardManager.instance.getUser().moveSection(fromPosition + 1, toPosition + 1, false);
            }
        }

        /**
         * Only type 0 tiles can be dragged, so the topic-picker tile stays in place.
         */
        @Override
        public final boolean isDraggable(Object item) {
            return getItemViewType(item) == 0;
        }
    }

    /**
     * Works on a copy so the user's list isn't changed. The picker is added last, so it always
     * follows the real sections.
     */
    final void showSections(List<Section> sections) {
        List<Section> combined = new ArrayList<Section>(sections);
        Section section = combined.get(0);
        if (section != null && section.isCoverStories()) {
            combined.remove(0);
        }
        if (showTopicPicker) {
            Section topicPicker = new Section("synthetic/topicPicker", null, null, null, true);
            topicPicker.getSectionData().userid = FlipboardManager.instance.getUser().uid;
            combined.add(topicPicker);
        }
        gridView.setItems(combined);
    }

    /**
     * Example: with firstVisible 5, visibleCount 6 and 20 sections, startIndex is max(3, 1) = 3
     * and endIndex is min(3 + 6 + 2, 20) = 11. Indices 3 to 10 are then checked. force is passed
     * to the update request, and priority 2 is set before sections are added.
     */
    final void refreshSections(boolean force) {
        Flap.UpdateRequest updateRequest = FlipboardManager.instance.newUpdateRequest(FlipboardManager.instance.getUser(), force);
        updateRequest.setPriority(2);

        List<Section> sections = new ArrayList<Section>(FlipboardManager.instance.getUser().getSections());
        int startIndex = Math.max(firstVisible - 2, 1); // Don't attempt to refresh the cover stories section
        int endIndex = Math.min(startIndex + visibleCount + 2, sections.size());
        Log.forName("toc").info(String.format("Attempting to refresh sections %s to %s", startIndex, endIndex - 1));
        long now = SystemClock.elapsedRealtime();
        for (int i = startIndex; i < endIndex; i++) {
            Section section = sections.get(i);
            long dt = now - section.lastLoadTime;
            // Only sections not loaded in this run (0) or for more than 10 minutes (600000 ms) are refreshed.
            if (section.lastLoadTime == 0 || dt > 10 * 60 * 1000) {
                Log.forName("toc").info(String.format("Refreshing %s: %s", i, section.getDisplayTitle()));
                updateRequest.addSection(section, null, null);
            }
        }
        // The fragment is captured in a final local so the delayed runnable can reach
        // swipeRefresh.
        final TocGridFragment fragment = this;
        // After 800 ms, if swipeRefresh is still refreshing, the spinner is switched off on the main thread.
        FlipboardManager.instance.postDelayedAfter(800, new Runnable() {
            @Override
            public void run() {
                if (fragment.swipeRefresh.isRefreshing()) {
                    FlipboardManager.instance.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.swipeRefresh.setRefreshing(false);
                        }
                    });
                }
            }
        });
        // The request is submitted even when no section passed the staleness check.
        updateRequest.submit();
    }

    /**
     * Zeroing every lastLoadTime makes each section in range pass the check in refreshSections,
     * and force is true for this pull.
     */
    @Override
    public final void onRefresh() {
        for (Section section : FlipboardManager.instance.getUser().getSections()) {
            section.lastLoadTime = 0L;
        }
        refreshSections(true);
    }

}
