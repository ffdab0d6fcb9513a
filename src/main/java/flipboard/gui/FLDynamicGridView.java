/*
 * Grid built on DynamicGridView that shows a caller's list through the ViewAdapter callbacks, with
 * an optional header in the first row and long-press reordering. The inner adapter puts one
 * placeholder object per column ahead of the items when a header is set. Position 0 shows the
 * header, the other first-row positions show invisible filler views sized to the header's height,
 * and later positions map to caller indexes by subtracting the column count. A long press records
 * the dragged position and item, each reorder updates the drop position, and the drop listener
 * reports the move in caller indexes and then clears the drag fields.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

public class FLDynamicGridView extends DynamicGridView {
    public int columns;
    boolean dragEnabled;
    ViewAdapter viewAdapter;
    public FLDynamicGridAdapter adapter;
    /**
     * Drag state set by the long-press listener and by reorderItems, reset to -1 and null after a
     * drop; dropItem is the item just before the drop slot, or null at the first item slot.
     */
    Object draggedItem;
    int dragPosition;
    Object dropItem;
    int dropPosition;
    private int horizontalSpacing;

    /**
     * Positions passed to getView and onItemMoved exclude the header row; the other callbacks
     * receive the item itself.
     */
    public interface ViewAdapter {
        int getViewTypeCount();
        void onItemMoved(int fromPosition, Object fromItem, int toPosition, Object toItem);
        int getItemViewType(Object item);
        View getView(int position, Object item, View convertView, ViewGroup parent);
        void onItemClick(Object item);
        boolean isDraggable(Object item);
    }

    public class FLDynamicGridAdapter extends BaseDynamicGridAdapter implements View.OnLayoutChangeListener {
        public View headerView;
        List<?> items;
        /**
         * Only filler views currently attached to the window are listed, kept up to date by their
         * attach and detach callbacks.
         */
        List<View> fillerViews;

        FLDynamicGridAdapter(Context context, int columns) {
            super(context, columns);
            fillerViews = new ArrayList<View>(columns);
        }

        class FillerView extends View {
            public FillerView(Context context) {
                super(context);
                setVisibility(View.INVISIBLE);
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                fillerViews.add(this);
            }

            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                fillerViews.remove(this);
            }
        }

        /**
         * Any layout change of the header resizes every attached filler, keeping the first row as
         * tall as the header.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (headerView != null) {
                for (View fillerView: fillerViews) {
                    updateFillerHeight(fillerView);
                }
            }
        }

        private void updateFillerHeight(View fillerView) {
            fillerView.setMinimumHeight(headerView.getHeight());
            // Below API 16 a layout pass is also requested explicitly after changing the minimum
            // height.
            if (Build.VERSION.SDK_INT < 16) {
                fillerView.requestLayout();
            }
        }

        /**
         * The caller's list is kept so setHeaderView can rebuild the cells; with a header and 3
         * columns, items [a, b] become [placeholder, placeholder, placeholder, a, b].
         */
        @Override
        public final void set(List<?> items) {
            this.items = items;
            List<Object> cells = new ArrayList<Object>(items.size() + columns);
            if (headerView != null) {
                for (int i = 0; i < columns; i++) {
                    cells.add(new Object()); // one placeholder item per column for the header row, which comes first
                }
            }
            cells.addAll(items);
            super.set(cells);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headerView == null;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header-row positions are disabled, so they ignore clicks and canReorder refuses
            // them.
            return headerView == null || position >= columns;
        }

        @Override
        public final boolean canReorder(int index) {
            return isEnabled(index) && viewAdapter != null && viewAdapter.isDraggable(getItem(index));
        }

        @Override
        public final void reorderItems(int originalPosition, int newPosition) {
            super.reorderItems(originalPosition, newPosition);
            setDropPosition(newPosition);
        }

        /**
         * The values -2 and -3 mark the header and filler views; getViewTypeCount adds 2 to the
         * ViewAdapter's count for these two types.
         */
        @Override
        public int getItemViewType(int position) {
            if (headerView != null) {
                if (position == 0) {
                    return -2;
                } else if (position < columns) {
                    return -3;
                }
            }
            return viewAdapter == null ? 0 : viewAdapter.getItemViewType(getItem(position));
        }

        @Override
        public int getViewTypeCount() {
            return (viewAdapter == null ? 0 : viewAdapter.getViewTypeCount()) + 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case -3: {
                    if (convertView == null) {
                        convertView = new FillerView(context);
                    }
                    updateFillerHeight(convertView);
                    break;
                }
                case -2: {
                    // The header gets the grid's inner width so it spans the row; a height of -2
                    // is WRAP_CONTENT, and as the third argument -2 is the view type, matching the
                    // header's type above.
                    int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                    if (headerView.getLayoutParams() != null) {
                        headerView.setLayoutParams(new AbsListView.LayoutParams(width, headerView.getLayoutParams().height, -2));
                    } else {
                        headerView.setLayoutParams(new AbsListView.LayoutParams(width, -2, -2));
                    }
                    convertView = headerView;
                    break;
                }
                default: {
                    int actualPosition = position;
                    if (headerView != null) {
                        // With a header and 3 columns, grid position 5 becomes caller index 2.
                        actualPosition -= columns;
                    }
                    convertView = viewAdapter.getView(actualPosition, getItem(position), convertView, parent);
                    break;
                }
            }
            return convertView;
        }
    }

    public FLDynamicGridView(Context context) {
        super(context);
        init(context, null);
    }

    public FLDynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FLDynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setSelector(2130838009);
        setDrawSelectorOnTop(true);

        // Spacing falls back to this dimension; styled attributes 0 to 3 hold horizontal spacing,
        // vertical spacing, column count and drag flag.
        int spacing = getResources().getDimensionPixelSize(2131689803);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLDynamicGridView);
            horizontalSpacing = a.getDimensionPixelOffset(0, spacing);
            int verticalSpacing = a.getDimensionPixelOffset(1, spacing);
            columns = a.getInt(2, 3);
            dragEnabled = a.getBoolean(3, false);
            a.recycle();
            spacing = verticalSpacing;
        } else {
            horizontalSpacing = spacing;
            columns = 3;
            dragEnabled = false;
        }
        super.setHorizontalSpacing(horizontalSpacing);
        super.setVerticalSpacing(spacing);

        super.setNumColumns(columns);

        adapter = new FLDynamicGridAdapter(context, columns);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabled header-row positions are not reported to the ViewAdapter.
                if (adapter.isEnabled(position)) {
                    viewAdapter.onItemClick(adapter.getItem(position));
                }
            }
        });

        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The drop position starts at the pressed position, so a drop without any move
                // reports the same position as source and target.
                if (dragEnabled && adapter.canReorder(position)) {
                    dragPosition = position;
                    draggedItem = adapter.getItem(position);
                    setDropPosition(position);
                    if (editModeEnabled) {
                        requestDisallowInterceptTouchEvent(true);
                        if (position != -1) {
                            startDragAtPosition(position);
                        }
                        // editMode stays set until the drop listener clears it. That listener only
                        // reports a move while editMode is set.
                        editMode = true;
                    }
                    // Returning true consumes the long press, so it does not also count as a
                    // click.
                    return true;
                }
                return false;
            }
        });
        setOnDropListener(new OnDropListener() {
            @Override
            public final void onActionDrop() {
                if (editMode) {
                    editMode = false;
                    requestDisallowInterceptTouchEvent(false);
                    if (viewAdapter != null) {
                        if (adapter.headerView != null) {
                            // Subtracting the header row converts to caller indexes: with 3
                            // columns, a drag from 4 to 6 is reported as 1 to 3.
                            viewAdapter.onItemMoved(dragPosition - columns, draggedItem, dropPosition - columns, dropItem);
                        } else {
                            viewAdapter.onItemMoved(dragPosition, draggedItem, dropPosition, dropItem);
                        }
                    }
                    dragPosition = -1;
                    draggedItem = null;
                    dropPosition = -1;
                    dropItem = null;
                }
            }
        });
    }

    /**
     * The first item slot, 0 or the column count, has no item before it, so dropItem is null;
     * otherwise it is the item one position earlier, such as position 4 for a drop at 5.
     */
    final void setDropPosition(int position) {
        dropPosition = position;
        if (position == (adapter.headerView == null ? 0 : columns)) {
            dropItem = null;
        } else {
            dropItem = adapter.getItem(dropPosition - 1);
        }
    }

    @Override
    public void setNumColumns(final int columns) {
        // Only a real change acts; the adapter is null until init creates it, so earlier calls
        // only store the count.
        if (columns != this.columns) {
            super.setNumColumns(columns);
            this.columns = columns;
            if (adapter != null) {
                // Above API 17 the adapter is updated at once; otherwise the update is posted to
                // run later on the view's message queue.
                if (Build.VERSION.SDK_INT > 17) {
                    setColumnCountAndAdapter(columns);
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setColumnCountAndAdapter(columns);
                        }
                    });
                }
            }
        }
    }

    /**
     * The new count is pushed into the adapter and the adapter is set again so the grid rebuilds
     * with it.
     */
    void setColumnCountAndAdapter(int columns) {
        adapter.columnCount = columns;
        adapter.notifyDataSetChanged();
        setAdapter(adapter);
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        // Setting the adapter again rebuilds the grid with the new spacing.
        if (horizontalSpacing != this.horizontalSpacing) {
            super.setHorizontalSpacing(horizontalSpacing);
            this.horizontalSpacing = horizontalSpacing;
            if (adapter != null) {
                setAdapter(adapter);
            }
        }
    }

    @Override
    @TargetApi(17)
    public int getLayoutDirection() {
        // Always reports direction 0, the left-to-right value.
        return 0;
    }

    public void setViewAdapter(ViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    /**
     * The layout listener moves from the old header to the new one, and existing items are set
     * again so the header placeholders are added.
     */
    public void setHeaderView(View headerView) {
        if (adapter.headerView != null) {
            adapter.headerView.removeOnLayoutChangeListener(adapter);
        }
        adapter.headerView = headerView;
        headerView.addOnLayoutChangeListener(adapter);
        if (adapter.items != null) {
            adapter.set(adapter.items);
        }
    }

    public void setItems(List<?> items) {
        adapter.set(items);
    }

    /**
     * Below API 16 the width is computed by hand: a measured width of 320 with spacing 10 and 3
     * columns gives (320 - 20) / 3 = 100.
     */
    @TargetApi(16)
    public int getColumnWidthSafe() {
        if (Build.VERSION.SDK_INT >= 16) {
            return getColumnWidth();
        } else {
            int totalPadding = horizontalSpacing * (columns - 1);
            return (getMeasuredWidth() - totalPadding) / columns;
        }
    }
}
