// Stand-in for the maker's bottom sheet library (com.flipboard.bottomsheet.commons), written from
// its callers: a sheet with a grid of the activities that resolve an intent (those the filter lets
// through) plus the mixed-in entries, in the order of the sort method; a tapped entry goes to the
// pick listener.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IntentPickerSheetView extends FrameLayout {
    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    public static class ActivityInfo {
        public final Drawable icon;
        public final String label;
        public final ComponentName componentName;
        /** Free for the caller, e.g. the account an entry stands for. */
        public Object tag;

        public ActivityInfo(Drawable icon, String label, Context context, Class<?> cls) {
            this(icon, label, new ComponentName(context, cls));
        }

        ActivityInfo(Drawable icon, String label, ComponentName componentName) {
            this.icon = icon;
            this.label = label;
            this.componentName = componentName;
        }
    }

    private final Intent intent;
    private final List<ActivityInfo> shown = new ArrayList<>();
    private final BaseAdapter adapter;
    private Filter filter;
    private Comparator<ActivityInfo> sortMethod;
    private List<ActivityInfo> mixins = Collections.emptyList();

    public IntentPickerSheetView(Context context, Intent intent, final OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        setBackgroundColor(Color.WHITE);
        final float density = getResources().getDisplayMetrics().density;
        GridView grid = new GridView(context);
        grid.setNumColumns(4);
        grid.setPadding(0, (int) (16 * density), 0, (int) (16 * density));
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return shown.size();
            }

            @Override
            public ActivityInfo getItem(int position) {
                return shown.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                ActivityInfo info = getItem(position);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setMaxLines(2);
                cell.setPadding(0, (int) (8 * density), 0, (int) (8 * density));
                cell.setText(info.label);
                if (info.icon != null) {
                    info.icon.setBounds(0, 0, (int) (48 * density), (int) (48 * density));
                }
                cell.setCompoundDrawablePadding((int) (8 * density));
                cell.setCompoundDrawables(null, info.icon, null, null);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onIntentPicked(shown.get(position));
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Decides which resolved activities are offered; mixed-in entries are always offered. */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
    }

    /** Entries offered beside the resolved activities. */
    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = mixins;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        shown.clear();
        PackageManager pm = getContext().getPackageManager();
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            ActivityInfo info = new ActivityInfo(resolveInfo.loadIcon(pm), String.valueOf(resolveInfo.loadLabel(pm)),
                    new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            if (filter == null || filter.include(info)) {
                shown.add(info);
            }
        }
        shown.addAll(mixins);
        if (sortMethod != null) {
            Collections.sort(shown, sortMethod);
        }
        adapter.notifyDataSetChanged();
    }
}
