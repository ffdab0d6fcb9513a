package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.widget.TextView;

import flipboard.service.Section;

/**
 * The cover stories tile that fills the first page of the tablet table of contents. Under the
 * title it names where the current cover story comes from. It cannot be lifted or deleted.
 */
public class CoverStoryTileContainerTablet extends TileContainer {
    private final TextView provenanceView;

    public CoverStoryTileContainerTablet(Context context, Section section) {
        super(context, section);
        provenanceView = new TextView(context);
        provenanceView.setTextColor(Color.WHITE);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        provenanceView.setPadding(padding, padding, padding, padding);
        // drawn over the tiles added later
        ViewCompat.setZ(provenanceView, 1);
        addView(provenanceView);
    }

    public TextView getCoverStoryProvenanceView() {
        return provenanceView;
    }

    @Override
    public boolean isDragEnabled() {
        return false;
    }

    @Override
    void getCurrentTOCItem() {
        super.getCurrentTOCItem();
        if (provenanceView != null) {
            provenanceView.setText(tocItem == null ? null : tocItem.sourceDomain != null ? tocItem.sourceDomain : tocItem.getAuthorDisplayName());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        provenanceView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // bottom left, over the tile
        provenanceView.layout(0, b - t - provenanceView.getMeasuredHeight(), provenanceView.getMeasuredWidth(), b - t);
    }
}
