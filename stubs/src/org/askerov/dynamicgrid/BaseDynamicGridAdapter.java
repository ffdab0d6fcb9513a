// Stand-in for the DynamicGrid library (org.askerov.dynamicgrid), written from its callers: the
// adapter of a DynamicGridView. It holds the items in grid order with stable ids, so a dragged cell
// keeps its id while it moves, and reorders them when the grid asks.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    protected final Context context;
    public int columnCount;
    private final List<Object> items = new ArrayList<>();
    private final Map<Object, Long> ids = new IdentityHashMap<>();
    private long nextId;

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
    }

    /** Replaces all items. */
    public void set(List<?> items) {
        this.items.clear();
        ids.clear();
        for (Object item : items) {
            add(item);
        }
        notifyDataSetChanged();
    }

    public void add(Object item) {
        items.add(item);
        ids.put(item, nextId++);
        notifyDataSetChanged();
    }

    /** Whether the item at this position may be dragged. */
    public boolean canReorder(int position) {
        return true;
    }

    /** Moves the item at originalPosition to newPosition; the items between shift by one. */
    public void reorderItems(int originalPosition, int newPosition) {
        if (newPosition < items.size()) {
            items.add(newPosition, items.remove(originalPosition));
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= items.size()) {
            return -1;
        }
        Long id = ids.get(items.get(position));
        return id == null ? -1 : id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
