/*
 * Snapshot of a touch event's time, raw screen position and multi-touch state, plus static slop
 * thresholds computed on first use. Each new instance registers itself as FlipboardManager's
 * current touchInfo, replacing the previous one.
 */
package flipboard.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.service.FlipboardManager;

public class TouchInfo {
    public final boolean isPrimary;
    public final boolean isSecondary;
    public final long eventTime;
    public boolean moved;
    public float rawX;
    public float rawY;
    public float startX;
    public float startY;
    public boolean isMultiTouch;
    public int pointerId;
    final Context context;
    public boolean scrolled;

    public static int flingSlop;
    public static int dragSlop;
    public static float density;

    public TouchInfo(MotionEvent e, boolean isPrimary, boolean isSecondary) {
        this.isPrimary = isPrimary;
        this.isSecondary = isSecondary;
        this.eventTime = e.getEventTime();
        FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
        this.context = flipboardManager.appContext;
        this.rawX = e.getRawX();
        this.rawY = e.getRawY();
        flipboardManager.touchInfo = this;
        this.isMultiTouch = e.getPointerCount() > 1;
        // The slops are computed only while flingSlop is 0. For example, a scaled touch slop of 8
        // gives flingSlop 40 and dragSlop 24. If the platform reports 0, the values are computed
        // again for every instance.
        if (flingSlop == 0) {
            ViewConfiguration vc = ViewConfiguration.get(context);
            int touchSlop = vc.getScaledTouchSlop();
            flingSlop = touchSlop * 5;
            dragSlop = touchSlop * 3;
            density = context.getResources().getDisplayMetrics().density;
        }
    }
}
