/*
 * A selectable magazine tile that binds its views after inflation and feeds every touch to a
 * TouchFeedbackHelper. When selected, it shows a check mark and copies the state into its
 * Magazine.
 */
package flipboard.gui.firstrun;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.gui.FLMediaView;
import flipboard.model.Magazine;
import flipboard.util.TouchFeedbackHelper;

/**
 * A cell in a horizontally scrolling {@link TopicPickerMagazineRow}.
 */
public class TopicPickerMagazineTile extends FrameLayout {
    FLMediaView backgroundImageView;
    View backgroundImageMaskView;
    TextView titleView;
    View checkedView;

    int selectedColor;
    int unselectedColor;
    private TouchFeedbackHelper touchFeedbackHelper;
    /**
     * Model shown by the tile; setSelected writes into it when it is set and leaves it alone when
     * it is null.
     */
    Magazine magazine;

    public TopicPickerMagazineTile(Context context) {
        super(context);
    }

    public TopicPickerMagazineTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopicPickerMagazineTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TopicPickerMagazineTile(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Created only after inflation, so a touch arriving before onFinishInflate would find it
        // null.
        this.touchFeedbackHelper = new TouchFeedbackHelper(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        this.touchFeedbackHelper.onTouchEvent(motionEvent);
        // The helper only observes the event; returning super's result keeps normal click
        // handling, which includes the row's tile click listener.
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Keeps the model's isSelected in step with the view, so the choice outlives this view.
        if (magazine != null)
            magazine.isSelected = selected;
        // checkedView must already be bound, so this must not run before onFinishInflate.
        checkedView.setVisibility(selected ? VISIBLE : GONE);
    }
}
