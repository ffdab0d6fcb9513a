package flipboard.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.SearchResultItem;

/**
 * Rows of search results handed in by the caller; a loading item shows a spinner. The filter
 * keeps the rows as they are, since the caller searched already.
 */
class SearchListAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final List<SearchResultItem> items = new ArrayList<>();

    SearchListAdapter(Context context) {
        this.context = context;
    }

    void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    void addItem(SearchResultItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    void addItems(List<SearchResultItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SearchResultItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return SearchResultItem.FEED_TYPE_LOADING.equals(getItem(position).feedType) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            return convertView != null ? convertView : new ProgressBar(context);
        }
        TextView view = convertView != null ? (TextView) convertView : new TextView(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(getItem(position).title);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
