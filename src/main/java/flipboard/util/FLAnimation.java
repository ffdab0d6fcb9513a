package flipboard.util;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import flipboard.service.FlipboardManager;

import java.util.ArrayList;

/**
 * Simple animations driven by a shared animator thread that applies their progress on the main thread.
 *
 * Starting an animation cancels the running animations of the same class on the same target.
 */
public abstract class FLAnimation {
    static final Rect emptyRect = new Rect();
    Object target;
    final int duration;
    long startTime;
    boolean running;

    /**
     * A single thread, started when the class loads, drives every animation.
     */
    static AnimatorThread animatorThread = new AnimatorThread();

    /**
     * Creates an animation that can be in turn be started with the "start" method.
     * @param duration Duration in ms.
     */
    FLAnimation(Object target, int duration) {
        this.target = target;
        this.duration = duration;
    }

    /**
     * Cancels earlier animations of the same class and target, then queues this one. Subclass
     * constructors call this last because onStart reads their fields.
     */
    public final void start() {
        onStart();
        animatorThread.addAnimation(this);
    }

    protected void onStart() {
        FLAnimation.animatorThread.cancelFor(this);
    }

    /**
     * The only essential method a subclass of Animation has to implement. Apply the effects of this animation
     * at the given progress.
     * @param progress 0 to 1.0 (0% is start, 100% finish)
     */
    abstract void applyProgress(float progress);

    public interface Scaleable {
        float getScale();
        void setScale(float scale);
    }

    /**
     * Animate a View moving to a new position on screen (but starting at its existing pos on screen).
     */
    static public class Move extends FLAnimation {
        final View view;
        final Rect startRect;
        final Rect endRect;
        final Rect padding;
        final int scaledWidth, scaledHeight;
        final Runnable onEnd;

        /**
         * Create and start a new animation on a view, the view must already be laid out on-screen (because it starts where it is currently on screen)
         * You might need to provide Rect padding in case your view is scaled at 1x and then grows to 2 or 3x, in that case you have to specify
         * the difference in the padding (your scaled view will be invalidated for redraw to account for sizes larger than than "endRect" specifies)
         * @param onEnd Run this after animation completes. Must be short and always run fast.
         */
        public Move(View view, int durationInMS, Rect endRect, Rect padding, Runnable onEnd) {
            super(view, durationInMS);
            this.view = view;
            // A null padding is replaced by the shared emptyRect, which must therefore never be
            // modified.
            this.padding = padding == null ? emptyRect : padding;
            this.onEnd = onEnd;
            this.endRect = endRect;

            startRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

            // A non-zero scaledWidth marks a Scaleable view for applyProgress. A Scaleable view
            // with zero width is treated as unscaled.
            if (view instanceof Scaleable) {
                scaledWidth = startRect.right - startRect.left;
                scaledHeight = startRect.bottom - startRect.top;
            } else {
                scaledWidth = scaledHeight = 0;
            }

            start();
        }

        @Override
        protected final void onStart() {
            super.onStart();

            // do an instant transition of the view into its final destination
            view.layout(endRect.left, endRect.top, endRect.right, endRect.bottom);

            // now push it back in position by using an Android view translation.
            final Animation anim = new TranslateAnimation(startRect.left - endRect.left, 0, startRect.top - endRect.top, 0);
            anim.setDuration(duration);
            view.startAnimation(anim);

            // give it time to finish and then clear/end/remove the android view animation
            FlipboardManager.sharedInstance.postDelayedAfter(duration, new Runnable() {
                @Override
                public void run() {
                    // The view animation is cleared only if it is still this one, leaving a newer
                    // animation running. onEnd runs after the duration even if this move was
                    // cancelled.
                    if (view.getAnimation() == anim)
                        view.clearAnimation();
                    if (onEnd != null)
                        onEnd.run();
                }
            });
        }

        @Override
        final protected void applyProgress(float progress) {
            // With start left 10, end left 110 and progress 0.5, x is 60.
            int x = startRect.left + (int)((endRect.left - startRect.left) * progress),
                    y = startRect.top + (int)((endRect.top - startRect.top) * progress);

            // invalidate the area around the view's current position through its parent. note we let views with Scaleable have larger
            // invalidation areas than the current view size because they are being zoomed.
            final View parent = (View) view.getParent();
            if (parent != null) {
                if (scaledWidth > 0) {
                    // when the view is scaled up, include the scaled size in the invalidated area.
                    float scale = ((Scaleable) view).getScale();
                    if (scale > 1) {
                        // The +0.5f rounds to the nearest pixel. With scaledWidth 100 and scale
                        // 1.5, dw is 150, added beyond both sides.
                        int dw = (int) (scaledWidth * scale + 0.5f),
                                dh = (int) (scaledHeight * scale + 0.5f);
                        parent.invalidate(x - padding.left - dw, y - padding.top - dh,
                                x + scaledWidth + padding.right + dw, y + scaledHeight + padding.bottom + dh);
                        return;
                    }
                }

                parent.invalidate(x - padding.left, y - padding.top, x + view.getWidth() + padding.right, y + view.getHeight() + padding.bottom);
            }
        }
    }

    static public class Scale extends FLAnimation {
        final Scaleable target;
        final float startScale, endScale;

        public Scale(Scaleable target, float endScale, int durationInMS) {
            super(target, durationInMS);
            this.target = target;
            startScale = target.getScale();
            this.endScale = endScale;
            start();
        }

        @Override
        protected final void applyProgress(float progress) {
            target.setScale(startScale + (endScale - startScale) * progress);
        }
    }

    /**
     * A thread that is woken up when an animation has been added to its animations list, and that asks
     * the UI thread to apply the progress of the running animations until they are finished.
     */
    static class AnimatorThread extends Thread {
        final ArrayList<FLAnimation> animations = new ArrayList<FLAnimation>();

        AnimatorThread() {
            super("FLAnimatorThread");
            this.start();
        }

        /**
         * removes all animations that match both in class and in .target
         * so that only one animation per object and type can exist at the same time!
         */
        final synchronized void cancelFor(FLAnimation anim) {
            // Iterates backwards so remove(i) does not skip the next element.
            for (int i = animations.size() - 1; i >= 0; i--) {
                FLAnimation old = animations.get(i);
                if (old.target == anim.target && old.getClass() == anim.getClass())
                    animations.remove(i);
            }
        }

        final synchronized void addAnimation(FLAnimation anim) {
            // running is never reset, so an instance can be started only once.
            if (anim.running)
                throw new IllegalStateException("animation " + anim + " already running");
            anim.running = true;
            anim.startTime = System.currentTimeMillis();
            animations.add(anim);
            // Wakes run() from its wait() when the list was empty.
            this.notify(); // wake up in case we are sleeping.
        }

        @Override
        public void run() {
            long lastFrame = System.currentTimeMillis();
            try {
                for (;;) {
                    final long now = lastFrame;
                    FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = animations.size()-1; i>=0; i--) {
                                FLAnimation anim = animations.get(i);
                                // A duration of 0 finishes at once. With duration 300 and 150 ms
                                // elapsed, progress is 0.5.
                                float progress = anim.duration == 0 ? 1f : ((float)(now-anim.startTime))/anim.duration;

                                // snap to the end when nearly done so that the final state is fully applied
                                if (progress > 0.98f) progress = 1f;

                                try {
                                    anim.applyProgress(progress);
                                } catch (Throwable t) {
                                    Log.mainLog.error("error in animation: %-E", t);
                                    // A failing animation is forced to finish and removed instead
                                    // of throwing on every frame.
                                    progress = 1f;
                                }

                                if (progress >= 1f)
                                    animations.remove(i);
                            }
                        }
                    });

                    try {
                        synchronized (this) {
                            // With nothing to run, the thread sleeps until addAnimation notifies.
                            if (animations.size() == 0) {
                                this.wait();
                                lastFrame = System.currentTimeMillis();
                            } else {
                                // 1000/30 is 33 in integer division, about 30.3 frames per second.
                                long waitUntil = lastFrame + 1000/30; // render at 30 fps
                                lastFrame = System.currentTimeMillis();
                                if (waitUntil > lastFrame)
                                    this.wait(waitUntil - lastFrame);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread for good, and later animations are never
                        // run.
                        return;
                    }
                }
            } finally {
                Log.mainLog.debug("animator thread exiting!");
            }
        }
    }
}
