package flipboard.gui.firstrun;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;

/**
 * One page of the first-launch category grid: square tiles, three to a row on phones and six on
 * tablets.
 */
public class SelectCategoriesGrid extends ViewGroup {
    /** Hides each tile's colour fill behind its picture */
    public boolean hideCategoryFill;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows a tile picked or not: its background, title colour and the picture named by the section. */
    public static void updateTileState(Context context, View tile, FLStaticTextView titleView, FirstRunSection section, boolean selected) {
        tile.setSelected(selected);
        titleView.setTextColorResource(selected ? R.color.white : R.color.black);
        String imageName = selected ? section.selectedImageName : section.maskImageName;
        int image = imageName == null ? 0 : context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        if (image != 0) {
            ((ImageView) tile.findViewById(R.id.category_fill)).setImageResource(image);
        }
    }

    private int columns() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 6 : 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = width / columns();
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        int rows = (getChildCount() + columns() - 1) / columns();
        setMeasuredDimension(width, resolveSize(rows * cell + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = (r - l) / columns();
        for (int i = 0; i < getChildCount(); i++) {
            int x = i % columns() * cell;
            int y = i / columns() * cell;
            getChildAt(i).layout(x, y, x + cell, y + cell);
        }
    }
}
