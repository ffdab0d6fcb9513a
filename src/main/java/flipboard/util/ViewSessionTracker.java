/*
 * Times how long a view stays visible and reports each finished stretch through
 * Callbacks.onSessionEnded, in milliseconds of elapsed realtime.
 */
package flipboard.util;

import android.os.SystemClock;
import android.view.View;

import flipboard.app.flipping.FLViewIntf;

public class ViewSessionTracker implements FLViewIntf {
    private final Callbacks callbacks;
    private boolean active = false;
    private long sessionStartTime = 0;

    public ViewSessionTracker(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void onVisibilityChanged(boolean attachedToWindow, int windowVisibility) {
        // Visible means attached and VISIBLE. The start time is set only on a hidden-to-visible
        // change, so repeated visible calls keep the original start.
        boolean isVisible = attachedToWindow && windowVisibility == View.VISIBLE;
        if (!this.active && isVisible) {
            this.sessionStartTime = SystemClock.elapsedRealtime();
        } else if (this.active && !isVisible) {
            this.callbacks.onSessionEnded(SystemClock.elapsedRealtime() - this.sessionStartTime);
            this.sessionStartTime = 0;
        }
        this.active = isVisible;
    }

    public interface Callbacks {
        void onSessionEnded(long sessionDurationMs);
    }
}
