package flipboard.gui;

import android.view.View;

import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.app.FlipboardApplication;
import flipboard.toolbox.AndroidUtil;

/**
 * On phones, scales and shifts the content behind a bottom sheet as the sheet opens. Tablets are
 * left unchanged.
 */
public class DefaultViewTransformer extends BaseViewTransformer {
    public final void transformView(float translation, float visibleHeight, BottomSheetLayout parent, View view) {
        if (!FlipboardApplication.instance.isTablet) {
            // Progress is capped at 1, so scale runs from 1.0 when closed down to 0.9. For
            // example, progress 0.5 gives 0.95.
            float progress = Math.min(translation / visibleHeight, 1.0f);
            float scale = 1.0f - progress + (0.9f * progress);
            view.setScaleX(scale);
            view.setScaleY(scale);
            // At either end position the dim background is cleared and the layer type drops to
            // NONE. In between, the view uses a HARDWARE layer while it animates.
            if (translation == 0.0f || translation == ((float) parent.getHeight())) {
                parent.setBackgroundColor(0);
                AndroidUtil.setLayerType(view, View.LAYER_TYPE_NONE);
            } else {
                parent.setBackgroundColor(view.getResources().getColor(2131820655));
                AndroidUtil.setLayerType(view, View.LAYER_TYPE_HARDWARE);
            }
            // This lifts the view by half of the height lost to scaling, then adds up to 20dp
            // downward. Example: height 1000, progress 1 and density 2 give -50 + 40, which is
            // -10px.
            view.setTranslationY((((-(1.0f - scale)) * ((float) view.getHeight())) / 2.0f) + ((20.0f * progress) * view.getContext().getResources().getDisplayMetrics().density));
        }
    }
}
