package flipboard.app.flipping;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Draws the running flips (TileFlips) of a FlipTransitionViews over its pages, each turning a
 * screenshot, and runs the waiting tasks once the last flip is done. Hold the lock while wiring
 * several flips together so none is drawn half set up.
 */
public class FlipRenderer implements TimeAnimator.TimeListener {
    /** Time one flip takes, in ms. */
    static final float FLIP_DURATION = 250;

    /** The surface the flips are drawn on, above the pages. */
    public final Surface glSurfaceView;
    private final List<TileFlip> flips = new ArrayList<>();
    private final List<Runnable> whenDone = new ArrayList<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final TimeAnimator animator = new TimeAnimator();

    FlipRenderer(Context context) {
        glSurfaceView = new Surface(context);
        animator.setTimeListener(this);
    }

    public void lock(String reason) {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void addFlip(TileFlip flip) {
        lock.lock();
        try {
            flips.add(flip);
        } finally {
            lock.unlock();
        }
        glSurfaceView.setVisibility(View.VISIBLE);
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    /** Runs task when no flip is left, at once when none is running. */
    public void runWhenDone(Runnable task) {
        lock.lock();
        boolean idle = flips.isEmpty();
        if (!idle) {
            whenDone.add(task);
        }
        lock.unlock();
        if (idle) {
            task.run();
        }
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        float step = deltaTime / FLIP_DURATION;
        List<Runnable> tasks = null;
        lock.lock();
        try {
            // A chained flip starts when the flip before it is done
            for (TileFlip flip : flips) {
                if (!flip.chained || flip.previousFlip == null || flip.previousFlip.isDone()) {
                    flip.setPosition(Math.min(1, flip.position + step));
                }
            }
            for (int i = flips.size() - 1; i >= 0; i--) {
                if (flips.get(i).isDone()) {
                    flips.remove(i).release();
                }
            }
            if (flips.isEmpty()) {
                tasks = new ArrayList<>(whenDone);
                whenDone.clear();
            }
        } finally {
            lock.unlock();
        }
        glSurfaceView.invalidate();
        if (tasks != null) {
            animator.cancel();
            glSurfaceView.setVisibility(View.GONE);
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    public class Surface extends View {
        private final int[] location = new int[2];

        Surface(Context context) {
            super(context);
            setVisibility(GONE);
        }

        public void requestRender() {
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            getLocationOnScreen(location);
            lock.lock();
            try {
                for (TileFlip flip : flips) {
                    flip.draw(canvas, location[0], location[1]);
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
