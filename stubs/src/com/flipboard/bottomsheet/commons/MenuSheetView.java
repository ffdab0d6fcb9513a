// Stand-in for the maker's bottom sheet library (com.flipboard.bottomsheet.commons), written from
// its callers: a sheet that lists the visible items of a menu resource, under an optional title, and
// hands a tapped item to its click listener. Rows use the list item layout when one is set (its
// android:id/icon and android:id/title views are filled), else an icon and a title in a line.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuSheetView extends FrameLayout {
    public enum MenuType {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final Menu menu;
    private final List<MenuItem> items = new ArrayList<>();
    private final BaseAdapter adapter;
    private int listItemLayoutRes;

    public MenuSheetView(Context context, MenuType menuType, OnMenuItemClickListener listener) {
        this(context, menuType, null, listener);
    }

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, final OnMenuItemClickListener listener) {
        super(context);
        menu = new MenuBuilder(context);
        setBackgroundColor(Color.WHITE);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (8 * density));
            column.addView(titleView);
        }
        ListView list = new ListView(context);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public MenuItem getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return items.get(position).getItemId();
            }

            @Override
            public boolean isEnabled(int position) {
                return items.get(position).isEnabled();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return bindRow(getItem(position), convertView, parent);
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onMenuItemClick(items.get(position));
                }
            }
        });
        column.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListItemLayoutRes(int listItemLayoutRes) {
        this.listItemLayoutRes = listItemLayoutRes;
        adapter.notifyDataSetChanged();
    }

    public void inflateMenu(int menuRes) {
        new SupportMenuInflater(getContext()).inflate(menuRes, menu);
        updateMenu();
    }

    public Menu getMenu() {
        return menu;
    }

    /** Shows the changes made to the menu's items since the last update. */
    public void updateMenu() {
        items.clear();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private View bindRow(MenuItem item, View row, ViewGroup parent) {
        if (listItemLayoutRes != 0) {
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(listItemLayoutRes, parent, false);
            }
            View title = row.findViewById(android.R.id.title);
            View icon = row.findViewById(android.R.id.icon);
            if (title == null && row instanceof TextView) {
                title = row;
            }
            if (title instanceof TextView) {
                ((TextView) title).setText(item.getTitle());
            }
            if (icon instanceof ImageView) {
                ((ImageView) icon).setImageDrawable(item.getIcon());
            }
            return row;
        }
        TextView text = row instanceof TextView ? (TextView) row : new TextView(getContext());
        float density = getResources().getDisplayMetrics().density;
        text.setText(item.getTitle());
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setMinHeight((int) (48 * density));
        text.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        text.setCompoundDrawablePadding((int) (32 * density));
        text.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        return text;
    }
}
