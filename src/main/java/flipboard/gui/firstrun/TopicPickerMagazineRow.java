/*
 * Shows either a loading spinner or a horizontally scrolling content area for one
 * PickerList.MagazineRow, and passes tile clicks to a single listener. It also writes the user's
 * scroll offset back into that row object. onFinishInflate binds the children and wires the scroll
 * listener, so every other method needs inflation to have finished.
 * TopicPickerMagazineRowTileClickListener reads onMagazineTileClickListener from this row when a
 * click happens.
 */
package flipboard.gui.firstrun;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.gui.CustomHorizontalScrollView;
import flipboard.model.Magazine;
import flipboard.toolbox.ColorFilterUtil;

/**
 * A horizontally scrolling row of {@link TopicPickerMagazineTile} views.
 */
public class TopicPickerMagazineRow extends FrameLayout {
    /**
     * Data for the row now shown; while it is null, scroll changes are not recorded anywhere.
     */
    PickerList.MagazineRow magazineRow;
    /**
     * Margin at the row's ends and gap between tiles in pixels, read from dimension resources by
     * the generated binder.
     */
    int edgeMargin;
    int tileSpacing;
    TextView magazineRowHeaderText;
    LinearLayout magazineRowContainer;
    CustomHorizontalScrollView scrollView;
    View magazineRowHeaderContainer;
    View contentContainer;
    ProgressBar loadingIndicator;
    OnMagazineTileClickListener onMagazineTileClickListener;

    public TopicPickerMagazineRow(Context context) {
        super(context);
    }

    public TopicPickerMagazineRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopicPickerMagazineRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TopicPickerMagazineRow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must come first: the next two lines dereference loadingIndicator and scrollView,
        // which stay null until bind fills them.
        ButterKnife.bind(this);
        // Tints the spinner's indeterminate drawable through a color filter built from a color
        // resource.
        loadingIndicator.getIndeterminateDrawable().setColorFilter(ColorFilterUtil.createColorFilter(getContext(), 2131820568));
        scrollView.setOnScrollChangedListener(new CustomHorizontalScrollView.OnScrollChangedListener() {
            @Override
            public final void onScrollPositionChanged(int x) {
                // Remember the scroll position on the bound row
                if (magazineRow != null) {
                    magazineRow.scrollPosition = x;
                }
            }
        });
    }

    /**
     * After each call exactly one of the spinner and the content container is visible. GONE rather
     * than INVISIBLE means the hidden one takes no layout space.
     */
    void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingIndicator.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            loadingIndicator.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing null makes tile clicks do nothing, since the tile click listener checks for null
     * before calling.
     */
    public void setOnMagazineTileClickListener(OnMagazineTileClickListener onMagazineTileClickListener) {
        this.onMagazineTileClickListener = onMagazineTileClickListener;
    }

    /**
     * Receives the clicked tile and the magazine that the tile's click listener was created with.
     */
    public interface OnMagazineTileClickListener {
        void onMagazineTileClick(TopicPickerMagazineTile tile, Magazine magazine);
    }
}
