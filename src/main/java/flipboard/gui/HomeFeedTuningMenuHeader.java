/*
 * Draws the tuning menu's header: a title above two half-width tiles, "more" on the left and
 * "less" on the right, with a vertical divider between them. A tile click flips that tile's
 * selection, styles both tiles and reports the old selection state to the tile listener. Clicks
 * are ignored while the parent's layout transition runs, which the transitioning flag tracks
 * through the listener built in every constructor. Colors and views come from the binder, and the
 * divider paint is supplied by the parent menu.
 */
package flipboard.gui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class HomeFeedTuningMenuHeader extends FLViewGroup {
    FLTextView titleView;
    View showLessTile;
    ImageView thumbDownIcon;
    FLTextView lessTextView;
    View showMoreTile;
    ImageView thumbUpIcon;
    FLTextView moreTextView;
    View showMoreTileContentContainer;
    View showLessContentContainer;

    int idleTextColor;
    int activeTextColor;
    int idleIconColor;
    int idleBackgroundColor;
    int inactiveIconColor;
    int lessActiveBackgroundColor;
    int moreActiveBackgroundColor;

    /**
     * Must be set before the first draw with the divider shown, because dispatchDraw passes it
     * straight to drawLine.
     */
    public Paint dividerPaint;
    HomeFeedTuningTileListener tileListener;
    /**
     * True while a tile is selected, so the divider disappears when one tile takes focus and
     * returns on reset.
     */
    boolean hideDivider;
    /**
     * Updated only by transitionListener; it has no effect unless the parent registers that
     * listener with its LayoutTransition.
     */
    boolean transitioning;

    private LayoutTransition.TransitionListener transitionListener;

    public HomeFeedTuningMenuHeader(Context context) {
        super(context);
        initTransitionListener();
    }

    public HomeFeedTuningMenuHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTransitionListener();
    }

    public HomeFeedTuningMenuHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTransitionListener();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    /**
     * Called from every constructor so getTransitionListener never returns null to the parent's
     * onFinishInflate.
     */
    private void initTransitionListener() {
        transitionListener = new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                transitioning = true;
            }

            @Override
            public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                transitioning = false;
            }
        };
    }

    public LayoutTransition.TransitionListener getTransitionListener() {
        return transitionListener;
    }

    public void setHomeFeedTuningTileListener(HomeFeedTuningTileListener _tileListener) {
        tileListener = _tileListener;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Each tile gets half the width; integer division drops the odd pixel, so a width of 1081
        // gives tiles of 540.
        int tileWidth = width / 2;
        measureChildView(showMoreTile, MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        measureChildView(showLessTile, MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

        // Ensure That Both Tiles Are Same Height
        int leftHeight = getHeightWithMargins(showLessTile);
        int rightHeight = getHeightWithMargins(showMoreTile);
        // If the tiles come out 120 and 136 high, both are measured again at exactly 136, so
        // backgrounds and the divider line up.
        if (leftHeight != rightHeight) {
            int max = Math.max(leftHeight, rightHeight);
            measureChildView(showLessTile, MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY));
            measureChildView(showMoreTile, MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY));
        }

        measureChildView(titleView, widthMeasureSpec, heightMeasureSpec);
        // Only one tile is counted, since the two sit side by side and now share a height.
        setMeasuredDimension(width, getTotalHeightWithMargins(showLessTile, titleView));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int xPos = getPaddingLeft();
        int maxWidth = r - l - getPaddingRight();
        int yPos = getPaddingTop();
        int h = layoutChildFromTop(titleView, yPos, xPos, maxWidth, Gravity.CENTER);
        yPos += h;
        // Both tiles use the same top edge; gravity places "more" at the left and "less" at the
        // right of the padded width.
        layoutChildFromTop(showMoreTile, yPos, xPos, maxWidth, Gravity.LEFT);
        layoutChildFromTop(showLessTile, yPos, xPos, maxWidth, Gravity.RIGHT);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (!hideDivider) {
            // Draw divider in middle
            int middleX = (getRight() - getLeft()) / 2;
            int startY = showLessTile.getTop() + showLessContentContainer.getTop();
            int endY = startY + Math.max(showLessContentContainer.getMeasuredHeight(), showMoreTileContentContainer.getMeasuredHeight());

            canvas.drawLine(middleX, startY, middleX, endY, dividerPaint);
        }
    }

    void onMoreSelected() {
        // A click during a parent layout transition is dropped entirely, without a style change or
        // a listener call.
        if (!transitioning) {
            boolean wasSelected = showMoreTile.isSelected();
            // Selecting a tile hides the divider; clicking the already-selected tile resets both
            // tiles and shows it again.
            hideDivider = !wasSelected;
            invalidate();
            if (wasSelected) {
                resetTiles();
            } else {
                styleTile(true, thumbUpIcon, moreTextView, showMoreTile, moreActiveBackgroundColor);
                styleTile(false, thumbDownIcon, lessTextView, showLessTile, idleBackgroundColor);
            }

            if (tileListener != null) {
                // The listener receives the state from before the click, not the new one.
                tileListener.onMoreTileToggled(wasSelected);
            }
        }
    }

    /**
     * Mirrors onMoreSelected with the tile roles swapped: "less" gets the less-active background
     * and "more" is styled as unselected.
     */
    void onLessSelected() {
        if (!transitioning) {
            boolean wasSelected = showLessTile.isSelected();
            hideDivider = !wasSelected;
            invalidate();
            if (wasSelected) {
                resetTiles();
            } else {
                styleTile(true, thumbDownIcon, lessTextView, showLessTile, lessActiveBackgroundColor);
                styleTile(false, thumbUpIcon, moreTextView, showMoreTile, idleBackgroundColor);
            }

            if (tileListener != null) {
                tileListener.onLessTileToggled(wasSelected);
            }
        }
    }

    /**
     * The selected tile gets its background plus the active color on icon and text. The other tile
     * is passed the idle background and the inactive color, so it looks dimmed rather than idle.
     */
    final void styleTile(boolean selected, ImageView icon, TextView text, View tile, int color) {
        tile.setSelected(selected);
        tile.setBackgroundColor(color);
        if (selected) {
            icon.setColorFilter(activeTextColor);
            text.setTextColor(activeTextColor);
        } else {
            icon.setColorFilter(inactiveIconColor);
            text.setTextColor(inactiveIconColor);
        }
    }

    /**
     * Returns both tiles to the idle look used before any selection, with idle background, idle
     * icon color and idle text color.
     */
    public final void resetTiles() {
        deselectTile(showLessTile, thumbDownIcon, lessTextView);
        deselectTile(showMoreTile, thumbUpIcon, moreTextView);
    }

    private void deselectTile(View tile, ImageView icon, TextView text) {
        tile.setSelected(false);
        tile.setBackgroundColor(idleBackgroundColor);
        icon.setColorFilter(idleIconColor);
        text.setTextColor(idleTextColor);
    }

    public interface HomeFeedTuningTileListener {
        void onMoreTileToggled(boolean selected);
        void onLessTileToggled(boolean selected);
    }
}
