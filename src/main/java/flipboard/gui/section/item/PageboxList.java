package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;

import java.util.List;

/**
 * A pagebox shown as its title over one row per item; a row opens its section or its article.
 * The layout decides how the rows are arranged (a list, a grid, a carousel).
 */
public class PageboxList extends LinearLayout implements PageboxView {
    public TextView titleView;
    ViewGroup rowsView;
    Section section;
    FeedItem item;

    public PageboxList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.item_title);
        rowsView = (ViewGroup) findViewById(R.id.item_list);
    }

    /** Views that show the rows of an item rather than of a pagebox get no pagebox. */
    @Override
    public void setPagebox(SidebarGroup pagebox) {
        if (pagebox != null) {
            PostItemTablet.setText(titleView, pagebox.title);
            setRows(pagebox.items);
        }
    }

    /** One row per item of items, null meaning none. */
    final void setRows(List<FeedItem> items) {
        rowsView.removeAllViews();
        if (items == null) {
            return;
        }
        for (final FeedItem rowItem : items) {
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.pagebox_row, rowsView, false);
            row.setText(rowItem.isSection() && rowItem.section != null ? rowItem.section.title : ItemDisplayUtil.getTitleText(rowItem));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rowItem.isSection()) {
                        ActivityUtil.openSection(getContext(), new Section(rowItem), "pagebox");
                    } else {
                        ActivityUtil.openArticle(getContext(), rowItem, section, "pagebox");
                    }
                }
            });
            rowsView.addView(row);
        }
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.section = section;
        this.item = item;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isFullBleed() {
        return false;
    }
}
