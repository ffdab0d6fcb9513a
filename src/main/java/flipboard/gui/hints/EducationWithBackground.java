package flipboard.gui.hints;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/* Lays out a background view with a square main view centered at the bottom */
public class EducationWithBackground extends ViewGroup {
	/**
	 * Both fields are set by the binder in onFinishInflate and are required by measure and layout.
	 */
	View background;
	View main;

	public EducationWithBackground(Context context) {
		super(context);
	}

	public EducationWithBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EducationWithBackground(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Lets children draw into the padding area.
		setClipToPadding(false);
		ButterKnife.bind(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int targetWidth = MeasureSpec.getSize(widthMeasureSpec);
		int targetHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Measure background
		background.measure(widthMeasureSpec, heightMeasureSpec);
		// Measure main view to the desired size, constrained  by the target maximum.
		int smallerDimensionSpec = MeasureSpec.makeMeasureSpec(
				Math.min(targetWidth - getPaddingLeft() - getPaddingRight(),
						getResources().getDimensionPixelSize(2131689806)),
				MeasureSpec.EXACTLY);
		main.measure(smallerDimensionSpec, smallerDimensionSpec);
		setMeasuredDimension(targetWidth, targetHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int parentWidth = right - left;
		int parentHeight = bottom - top;
		// Position the background at the top left with its measured size
		background.layout(0, 0, background.getMeasuredWidth(), background.getMeasuredHeight());
		// Position main, centered horizontally and anchored to the bottom
		int mainBottom = parentHeight - getPaddingBottom();
		int mainLeft = (parentWidth - main.getMeasuredWidth()) / 2;
		main.layout(mainLeft,
				mainBottom - main.getMeasuredHeight(),
				mainLeft + main.getMeasuredWidth(),
				mainBottom);
	}
}
