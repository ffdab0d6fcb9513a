package flipboard.flip;

import android.animation.ObjectAnimator;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v4.view.ViewCompat;
import android.util.Property;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds one page of a FlipView and draws it turned by its progress. The page is split at its
 * middle: the first half (top, or left) lies still, the second half turns over it. A page is
 * covered by the page above it (the one whose nextPage it is) as far as that page is turned,
 * which is kept in maxProgress: once the page above is turned past halfway, its back shows the
 * first half of this page coming down.
 */
class PageWrapper extends FrameLayout {
	private static final Property<PageWrapper, Float> PROGRESS = new Property<PageWrapper, Float>(Float.class, "progress") {
		@Override
		public Float get(PageWrapper page) {
			return page.progress;
		}

		@Override
		public void set(PageWrapper page, Float value) {
			page.setProgress(value);
		}
	};

	final View view;
	final ObjectAnimator animator = ObjectAnimator.ofFloat(this, PROGRESS, 0);
	float progress;
	float maxProgress = Utils.MAX_PROGRESS;
	boolean progressInitialized;
	PageWrapper nextPage;
	int fallbackBackgroundColor;
	private FlipView.Orientation orientation = FlipView.Orientation.VERTICAL;
	private final Camera camera = new Camera();
	private final Matrix matrix = new Matrix();

	PageWrapper(View view) {
		super(view.getContext());
		this.view = view;
		addView(view);
	}

	/**
	 * A page cannot turn further than the page above it; the page below may then turn as far.
	 */
	public void setProgress(float progress) {
		this.progress = Math.min(progress, maxProgress);
		if (nextPage != null) {
			nextPage.maxProgress = this.progress;
			nextPage.invalidate();
		}
		invalidate();
	}

	void setOrientation(FlipView.Orientation orientation) {
		this.orientation = orientation;
		invalidate();
	}

	boolean canScroll() {
		return orientation == FlipView.Orientation.VERTICAL
			? ViewCompat.canScrollVertically(view, -1) || ViewCompat.canScrollVertically(view, 1)
			: ViewCompat.canScrollHorizontally(view, -1) || ViewCompat.canScrollHorizontally(view, 1);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (progress >= Utils.MAX_PROGRESS) {
			// Turned over completely: the pages above show its back
			return;
		}
		float half = Utils.MAX_PROGRESS / 2;
		if (maxProgress >= Utils.MAX_PROGRESS) {
			drawHalf(canvas, true, 0);
		} else if (maxProgress > half) {
			drawHalf(canvas, true, Utils.MAX_PROGRESS - maxProgress);
		}
		if (progress < half) {
			drawHalf(canvas, false, progress);
		}
	}

	/**
	 * Draws one half of the page turned by angle (radians) about the middle line.
	 */
	private void drawHalf(Canvas canvas, boolean firstHalf, float angle) {
		boolean vertical = orientation == FlipView.Orientation.VERTICAL;
		int w = getWidth(), h = getHeight();
		int save = canvas.save();
		if (angle > 0) {
			float degrees = (float) Math.toDegrees(angle) * (firstHalf ? -1 : 1);
			camera.save();
			if (vertical) {
				camera.rotateX(degrees);
			} else {
				camera.rotateY(-degrees);
			}
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-w / 2f, -h / 2f);
			matrix.postTranslate(w / 2f, h / 2f);
			canvas.concat(matrix);
		}
		if (vertical) {
			canvas.clipRect(0, firstHalf ? 0 : h / 2, w, firstHalf ? h / 2 : h);
		} else {
			canvas.clipRect(firstHalf ? 0 : w / 2, 0, firstHalf ? w / 2 : w, h);
		}
		canvas.drawColor(fallbackBackgroundColor);
		super.dispatchDraw(canvas);
		canvas.restoreToCount(save);
	}
}
