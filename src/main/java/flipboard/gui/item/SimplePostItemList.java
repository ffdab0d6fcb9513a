/*
 * Builds a vertical column of post rows sized to fill the screen, tagged as the partner end card
 * in row clicks and usage events. create() assembles the view in a fixed order: container,
 * inflated layout with toolbar, binding, rows, then items. bindItems() maps items onto the fixed
 * set of SimplePostItemView rows, moves the first item with an image to the top row in large mode,
 * and hides surplus rows. onMeasure() recomputes how many rows fit the real height and rebinds
 * when that count changes. An overlay view draws dividers under the visible rows.
 */
package flipboard.gui.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.app.flipping.FLViewIntf;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.FlipboardUtil;

import java.util.ArrayList;
import java.util.List;

public class SimplePostItemList extends FrameLayout implements FLViewIntf {

    /**
     * Filled by the view binder from dimension resources. itemHeight is the divisor for every
     * capacity calculation, so binding has to happen before addItemViews() or onMeasure() runs.
     */
    int itemHeight;
    int reservedSpace;
    /**
     * Number of rows that fit. After a measure this can exceed itemViews.size(), because rows are
     * created only once in addItemViews(); bindItems() loops over the real rows.
     */
    private int itemCapacity;
    /**
     * Rows currently showing an item, min(itemCapacity, items.size()). The divider overlay also
     * reads it to know how many lines to draw.
     */
    int visibleCount;
    private LinearLayout container;
    final List<SimplePostItemView> itemViews = new ArrayList<>(5);
    private final List<FeedItem> items = new ArrayList<>(5);

    FLToolbar toolbar;
    Section section;
    String partnerId;
    private FeedItem feedItem;

    public SimplePostItemList(Context context) {
        super(context);
    }

    public SimplePostItemList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimplePostItemList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static SimplePostItemList create(Context context, CharSequence title, List<FeedItem> items, Section section, FeedItem feedItem, String partnerId) {
        SimplePostItemList postList = new SimplePostItemList(context);
        // Added as the first child, so it is drawn before the container and the inflated layout.
        postList.addView(postList.new DividerOverlayView(context));
        postList.container = new LinearLayout(context);
        postList.container.setOrientation(LinearLayout.VERTICAL);
        postList.addView(postList.container);
        LayoutInflater.from(context).inflate(2130903426, postList);
        // Binding must come before addItemViews(), which needs reservedSpace and itemHeight. It
        // also has to follow the inflate so the toolbar can be found.
        ButterKnife.bind(postList);
        postList.addItemViews(context);
        postList.section = section;
        postList.partnerId = partnerId;
        postList.setTitle(title);
        // setItems() binds into the rows, so addItemViews() must already have run.
        postList.setItems(items);
        postList.feedItem = feedItem;
        postList.setBackgroundResource(2131820559);

        // Commentary is fetched for the primary items, the same objects each row observes, so
        // counts that arrive later update the rows.
        List<FeedItem> feedItems = new ArrayList<>(items.size());
        for (FeedItem item : items) {
            feedItems.add(item.getPrimaryItem());
        }
        FlipboardManager.sharedInstance.fetchCommentary(feedItems);
        return postList;
    }

    private void addItemViews(Context context) {
        // Example: screen height 1920, status bar 72, reservedSpace 168, itemHeight 240 gives
        // (1920-72-168)/240 = 7 rows. Integer division drops any partial row.
        itemCapacity = (AndroidUtil.getScreenHeight() - AndroidUtil.getStatusBarHeight(context) - reservedSpace) / itemHeight;
        for (int i = 0; i < itemCapacity; i++) {
            SimplePostItemView itemView = new SimplePostItemView(context);
            // The first row has weight 1 and zero height, so it absorbs whatever height the
            // fixed-height rows leave. It is also the row bindItems() puts in large-image mode.
            if (i == 0) {
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            } else {
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight, 0));
            }
            container.addView(itemView);
            itemViews.add(itemView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (height > 0) {
            int oldItemCapacity = itemCapacity;
            // Uses the measured height instead of the screen estimate. For example, height 1500
            // with reservedSpace 168 and itemHeight 240 gives 1332/240 = 5.
            itemCapacity = (height - reservedSpace) / itemHeight;
            // Rebinding only when the count changes avoids redoing every row on each measure pass.
            if (itemCapacity != oldItemCapacity) {
                bindItems();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    public void setItems(List<FeedItem> items) {
        FlipboardUtil.checkUiThread("SimplePostItemList:setItems");
        this.items.clear();
        this.items.addAll(items);
        bindItems();
    }

    private void bindItems() {
        visibleCount = Math.min(itemCapacity, items.size());
        int itemViewCount = itemViews.size();

        // The first view shows the first item with an image in large mode
        int longAndLargeImageIndex = 0;
        for (int i = 0; i < itemViewCount - 1 && i < items.size(); i++) {
            if (items.get(i).hasImage()) {
                longAndLargeImageIndex = i;
                break;
            }
        }
        for (int i = 0; i < itemViewCount; i++) {
            SimplePostItemView itemView = itemViews.get(i);
            if (i < visibleCount) {
                FeedItem item;
                int imageMode = 0;
                // The top row and the row at the found index swap items. With items [A, B, C]
                // where only C has an image, row 0 shows C large, row 1 shows B, and row 2 shows
                // A. When the index is 0, only this branch applies and no swap happens.
                if (i == 0) {
                    item = items.get(longAndLargeImageIndex);
                    imageMode = 1;
                } else if (i == longAndLargeImageIndex) {
                    item = items.get(0);
                } else {
                    item = items.get(i);
                }
                itemView.setImageMode(imageMode);
                itemView.bindItem(section, item);
                // Every visible row gets the same navigation source and partner id, which the row
                // click listener later reads.
                itemView.setFrom("partner_end_card");
                itemView.setPartnerId(partnerId);
                itemView.setVisibility(View.VISIBLE);
            } else {
                // Rows beyond visibleCount are kept but GONE, so a later capacity change can reuse
                // them without rebuilding.
                itemView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads visibleCount and itemViews from the enclosing list, so its lines follow the current
     * binding.
     */
    private class DividerOverlayView extends View {
        private final Paint dividerPaint = new Paint();

        public DividerOverlayView(Context context) {
            super(context);
            dividerPaint.setColor(getResources().getColor(2131820838));
            dividerPaint.setStyle(Paint.Style.FILL);
            // A 1dp stroke converted to pixels, which gives the thickness of each divider line.
            dividerPaint.setStrokeWidth(AndroidUtil.dpToPx(1f, context));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = SimplePostItemList.this.getWidth();
            // Draws under every visible row except the last, and skips large-image rows. For
            // example, with visibleCount 4 the loop covers rows 0 to 2, row 0 is skipped, and
            // lines appear under rows 1 and 2.
            for (int i = 0, count = Math.min(visibleCount, itemViews.size()) - 1; i < count; i++) {
                SimplePostItemView itemView = itemViews.get(i);
                if (itemView.getImageMode() == 1) {
                    continue;
                }
                int bottom = itemView.getBottom();
                canvas.drawLine(0, bottom, width, bottom, dividerPaint);
            }
        }
    }

    @Override
    public final void onVisibilityChanged(boolean firstLaunch, int gridPositionOnPage) {
        // Logs the display event only on first launch, and only when the list is at grid position
        // 0.
        if (firstLaunch && gridPositionOnPage == 0) {
            UsageHelper.buildItemEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display,
                    section, feedItem, null)
                    .set(UsageEvent.CommonEventData.type, "partner_end_card")
                    .set(UsageEvent.CommonEventData.nav_from, partnerId)
                    .submit();
        }
    }
}
