package flipboard.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows that a view is being touched: it dims while a finger is down on it and turns back when
 * the finger lifts or the gesture is cancelled.
 */
public class TouchFeedbackHelper {
    private final View view;

    public TouchFeedbackHelper(View view) {
        this.view = view;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.6f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
        }
    }
}
