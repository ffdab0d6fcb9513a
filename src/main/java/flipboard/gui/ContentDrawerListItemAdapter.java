package flipboard.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.ContentDrawerListItem;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a content drawer list: headers (item types 0 and 9) as titles, every other item with its
 * icon, name and description. While startLoading is in force a busy row ends the list.
 */
public class ContentDrawerListItemAdapter extends BaseAdapter {
    final FlipboardActivity activity;
    List<ContentDrawerListItem> items = new ArrayList<>();
    boolean loading;

    public ContentDrawerListItemAdapter(FlipboardActivity activity) {
        this.activity = activity;
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = new ArrayList<ContentDrawerListItem>(items);
        notifyDataSetChanged();
    }

    public void addItem(ContentDrawerListItem item) {
        insertItem(items.size(), item);
    }

    public void insertItem(int index, ContentDrawerListItem item) {
        items.add(index, item);
        notifyDataSetChanged();
    }

    public void removeItem(ContentDrawerListItem item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public ContentDrawerListItem getListItem(int position) {
        return items.get(position);
    }

    public void startLoading() {
        loading = true;
        notifyDataSetChanged();
    }

    public void finishLoading() {
        loading = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= items.size()) {
            return 2;
        }
        int type = items.get(position).getItemType();
        return type == 0 || type == 9 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 1 && !items.get(position).isDisabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == 2) {
            return convertView != null ? convertView : new FLBusyView(activity);
        }
        View view = convertView != null ? convertView : View.inflate(activity, type == 0 ? R.layout.content_drawer_header_row : R.layout.content_drawer_row, null);
        ContentDrawerListItem item = items.get(position);
        ((TextView) view.findViewById(R.id.content_drawer_row_title)).setText(item.getName());
        if (type == 1) {
            TextView description = (TextView) view.findViewById(R.id.content_drawer_row_description);
            description.setText(item.getDescription());
            description.setVisibility(item.getDescription() == null ? View.GONE : View.VISIBLE);
            ImageView icon = (ImageView) view.findViewById(R.id.content_drawer_row_image);
            if (item.getIcon() != null && !item.hideImageURL()) {
                Load.newLoader(activity).load(item.getIcon()).into(icon);
            } else {
                icon.setImageDrawable(null);
            }
            view.setVisibility(item.isInvisible() ? View.INVISIBLE : View.VISIBLE);
        }
        return view;
    }
}
