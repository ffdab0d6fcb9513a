package flipboard.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows its picture (android:src) at the full height of the view and pans slowly across it, to
 * the far side and on the next start back, for the first-launch cover.
 */
public class PanningImageView extends FrameLayout {
    /** Pixels moved per second */
    static final float PAN_SPEED = 20f;

    public final ImageView imageView;
    public boolean panning;

    public PanningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context, attrs);
        imageView.setId(NO_ID);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The picture may be wider than the view: that width is what is panned across
        measureChild(imageView, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Pans to the far side of the picture from where it is; cancelling the animation stops it. */
    public static void startPanning(final PanningImageView view) {
        final float range = view.imageView.getWidth() - view.getWidth();
        if (range <= 0) {
            return;
        }
        view.panning = true;
        final float target = view.imageView.getTranslationX() < -range / 2 ? 0 : -range;
        view.imageView.animate().translationX(target).setInterpolator(new LinearInterpolator())
                .setDuration((long) (Math.abs(target - view.imageView.getTranslationX()) * 1000 / PAN_SPEED))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.panning = false;
                    }
                });
    }
}
