/*
 * A hint panel with directions text on top and dismiss and try-now buttons below, one on the left
 * and one on the right. Each constructor inflates the layout into this view and binds it, so the
 * fields are ready as soon as construction ends. Measuring gives both buttons one common width.
 * The setters forward text and click listeners to the bound children.
 */
package flipboard.gui.hints;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.gui.FLViewGroup;
import flipboard.gui.IconButton;

public class HintContentView extends FLViewGroup {
    int backgroundColor;
    TextView directionsTextView;
    IconButton dismissButton;
    IconButton tryNowButton;

    public HintContentView(Context context) {
        super(context);
        init(context);
    }

    public HintContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HintContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflates with this view as root, so the layout's children become this view's children.
        LayoutInflater.from(context).inflate(2130903231, this);
        ButterKnife.bind(this);
        // Must follow bind, which is where backgroundColor gets its value; before that the field
        // is 0.
        setBackgroundColor(backgroundColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildView(directionsTextView, widthMeasureSpec, heightMeasureSpec);
        // First pass: each button may take at most half the available width.
        int halfWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.AT_MOST);
        measureChildView(dismissButton, halfWidthSpec, heightMeasureSpec);
        measureChildView(tryNowButton, halfWidthSpec, heightMeasureSpec);

        // Remeasure both buttons at one common width
        int buttonWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(getWidthWithMargins(directionsTextView) / 2, Math.max(getWidthWithMargins(dismissButton), getWidthWithMargins(tryNowButton))),
                MeasureSpec.EXACTLY);
        // Example: directions 600 wide with margins and buttons of 180 and 240 give max(300, 240)
        // = 300, so both buttons are remeasured at exactly 300.
        measureChildView(dismissButton, buttonWidthSpec, heightMeasureSpec);
        measureChildView(tryNowButton, buttonWidthSpec, heightMeasureSpec);

        // Width is the larger of the text and the two buttons side by side; height stacks the text
        // on the taller button.
        int desiredWidth = Math.max(getWidthWithMargins(directionsTextView), getWidthWithMargins(dismissButton) + getWidthWithMargins(tryNowButton));
        int desiredHeight = getHeightWithMargins(directionsTextView) + Math.max(getHeightWithMargins(dismissButton), getHeightWithMargins(tryNowButton));

        // resolveSize fits the desired size to the parent's spec, for example capping it under
        // AT_MOST.
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int parentLeft = getPaddingLeft();
        int parentTop = getPaddingTop();
        int parentRight = right - left - getPaddingRight();
        int parentBottom = bottom - top - getPaddingBottom();

        // Coordinates are relative to this view and inside its padding: the text goes against the
        // top, centered, and the buttons go against the bottom at opposite sides.
        layoutChildFromTop(directionsTextView, parentTop, parentLeft, parentRight, Gravity.CENTER_HORIZONTAL);
        layoutChildFromBottom(dismissButton, parentBottom, parentLeft, parentRight, Gravity.LEFT);
        layoutChildFromBottom(tryNowButton, parentBottom, parentLeft, parentRight, Gravity.RIGHT);
    }

    /**
     * Returns the value read at bind time.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setDirectionsText(CharSequence text) {
        directionsTextView.setText(text);
    }

    public void setOnDismissClickListener(View.OnClickListener dismissClickListener) {
        dismissButton.setOnClickListener(dismissClickListener);
    }

    public void setOnTryNowClickListener(View.OnClickListener tryNowClickListener) {
        tryNowButton.setOnClickListener(tryNowClickListener);
    }
}
