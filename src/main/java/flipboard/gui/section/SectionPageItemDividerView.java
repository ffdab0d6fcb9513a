/*
 * Draws thin divider lines between the item views of a section page. Each view holder at index i
 * is paired with template area i for the current orientation. A vertical line is drawn at the
 * view's right edge when the area stops short of the right side (normalized right below 1). A
 * horizontal line is drawn at its bottom edge when the area stops short of the bottom. template,
 * items, skipMedia and viewHolders must be set by code in this package before onDraw runs.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import flipboard.app.FlipboardApplication;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;

import java.util.List;

public class SectionPageItemDividerView extends View {
    SectionPageTemplate template;
    List<FeedItem> items;
    boolean skipMedia;
    List<SectionViewHolder> viewHolders;
    private Paint dividerPaint;
    private boolean subViewsVertical;

    public SectionPageItemDividerView(Context context) {
        super(context);
        initPaint();
    }

    public SectionPageItemDividerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SectionPageItemDividerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        this.dividerPaint = new Paint();
        this.dividerPaint.setColor(getResources().getColor(2131820777));
        this.dividerPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a hairline, one pixel wide at any scale.
        this.dividerPaint.setStrokeWidth(0.0f);
    }

    protected void setSubViewsOrientation(boolean subViewsVertical) {
        this.subViewsVertical = subViewsVertical;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int s2 = getResources().getDimensionPixelSize(2131689556);
        // The holder index also indexes the template's areas, so the template needs at least as
        // many areas as there are holders.
        for (int i = 0; i < this.viewHolders.size(); i++) {
            SectionPageTemplate.Area area = (SectionPageTemplate.Area) this.template.getAreas(this.subViewsVertical).get(i);
            View v = ((SectionViewHolder) this.viewHolders.get(i)).getView();
            // This test depends only on the first item, so on phones with several items it skips
            // every view at once when skipMedia is set or the first item is an image or video.
            if (this.items != null && this.items.size() > 1) {
                FeedItem item = (FeedItem) this.items.get(0);
                if (FlipboardApplication.instance.isPhoneMode() && (this.skipMedia || (item.isImage() || item.isVideo()))) {
                    continue;
                }
            }
            float top = area.getY(this.subViewsVertical);
            float left = area.getX(this.subViewsVertical);
            // Rounding to three decimals lets float sums count as the edge: left 0.5 plus width
            // 0.4999996 gives 0.9999996, which rounds to 1.0, so no right divider is drawn.
            float right = roundToPrecision(left + area.getWidth(this.subViewsVertical));
            int vLeft = v.getLeft();
            int vRight = v.getRight();
            int vTop = v.getTop();
            float bottom = roundToPrecision(top + area.getHeight(this.subViewsVertical));
            int vBottom = v.getBottom();
            if (right < 1.0f) {
                canvas.drawLine((float) vRight, (float) vTop, (float) vRight, (float) vBottom, this.dividerPaint);
            }
            if (bottom < 1.0f) {
                // The horizontal line is inset by s2 at a side where the area touches the page
                // edge. For example, left 0 makes it start at vLeft + s2.
                int xOffset = (left > 0.0f ? 0 : s2) + vLeft;
                int xMax = vRight - (right < 1.0f ? 0 : s2);
                canvas.drawLine((float) xOffset, (float) vBottom, (float) xMax, (float) vBottom, this.dividerPaint);
            }
        }
    }

    private static float roundToPrecision(float x) {
        int m = (int) Math.pow(10.0d, 3);
        return ((float) Math.round(((float) m) * x)) / ((float) m);
    }
}
