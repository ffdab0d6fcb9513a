/*
 * Lays a full-screen layer over an activity's content and places one hint view beside an anchor
 * view inside it. show records both views and attaches the layer. Measuring caps the hint's width
 * and keeps its height within half the layer less the anchor's share. Layout puts the hint below
 * the anchor when the anchor sits in the top half, and above it otherwise. fadeOutAndRemove fades
 * the layer and then detaches it.
 */
package flipboard.gui.hints;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

public class EducationHintView extends ViewGroup {
    private final int padding;
    private View anchorView;
    private View hintView;

    public EducationHintView(Context context) {
        super(context);
        // Gap in pixels kept at the layer's sides and between the hint and the anchor.
        this.padding = context.getResources().getDimensionPixelSize(2131689556);
    }

    public final void show(Activity activity, View anchorView, View hintView) {
        this.anchorView = anchorView;
        this.hintView = hintView;
        // anchorView and hintView are set before the layer is attached, because the measure and
        // layout that follow attachment dereference both.
        addView(hintView);
        // -1 is MATCH_PARENT in both directions, so the layer covers the activity's content area.
        activity.addContentView(this, new ViewGroup.LayoutParams(-1, -1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int inputWidth = MeasureSpec.getSize(widthMeasureSpec);
        int inputHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(inputWidth, inputHeight);
        // Example: a 1080 width, 40 padding and a 600 cap give an AT_MOST width of min(1000, 600)
        // = 600.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.min(inputWidth - padding * 2, getResources().getDimensionPixelSize(2131689805)),
                MeasureSpec.AT_MOST);
        // Example: a 1920 height, 40 padding and a 100-pixel anchor give 960 - 80 - 50 = 830 as
        // the hint's height limit. The anchor's height comes from its own last measure, not from
        // this layer.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(
                inputHeight / 2 - padding * 2 - anchorView.getMeasuredHeight() / 2,
                MeasureSpec.AT_MOST);
        hintView.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int containerWidth = right - left;
        int containerHeight = bottom - top;
        int[] anchorViewTopLeft = AndroidUtil.getLocationOnScreen(anchorView);
        int hintViewTop;
        // Place the hint below the anchor if the anchor is in the top half, otherwise above it
        if (anchorViewTopLeft[1] < containerHeight / 2) {
            // Example: layer 1920 high, anchor top at 300 and 100 high, padding 40: 300 < 960, so
            // the hint top is 300 + 100 + 40 = 440.
            hintViewTop = anchorViewTopLeft[1] + anchorView.getMeasuredHeight() + padding;
        } else {
            hintViewTop = anchorViewTopLeft[1] - padding - hintView.getMeasuredHeight();
        }
        // Centered horizontally, whatever the anchor's x position.
        int hintViewLeft = (containerWidth - hintView.getMeasuredWidth()) / 2;
        hintView.layout(hintViewLeft,
                hintViewTop,
                hintViewLeft + hintView.getMeasuredWidth(),
                hintViewTop + hintView.getMeasuredHeight());
    }

    public final void fadeOutAndRemove() {
        EducationHintView.this.animate().alpha(0f).setDuration(300).start();
        // Removal is timed to the 300 ms fade. The null parent check stops a second call, or an
        // earlier removal elsewhere, from throwing.
        FlipboardManager.sharedInstance.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) EducationHintView.this.getParent();
                if (parent != null) {
                    parent.removeView(EducationHintView.this);
                }
            }
        }, 300L);
    }
}
