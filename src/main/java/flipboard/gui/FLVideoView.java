package flipboard.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * The platform's video view, sized to the video's aspect ratio within the screen, reporting taps.
 */
public class FLVideoView extends VideoView {
    public interface TouchEventCallback {
        void onTap();
    }

    private final TouchEventCallback callback;

    public FLVideoView(Context context, TouchEventCallback callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * Fits a width x height video into the screen: full width in portrait (1) and on square
     * screens (3), full height in landscape (2), keeping the video's aspect ratio.
     */
    public void setVideoDimensions(int width, int height, int displayMode) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int w;
        int h;
        if (displayMode == 2) {
            h = screenHeight;
            w = width * screenHeight / height;
            if (w > screenWidth) {
                w = screenWidth;
                h = height * screenWidth / width;
            }
        } else {
            w = screenWidth;
            h = height * screenWidth / width;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = w;
            params.height = h;
            setLayoutParams(params);
        }
        getHolder().setFixedSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && callback != null) {
            callback.onTap();
        }
        return true;
    }
}
