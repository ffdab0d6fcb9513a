/*
 * Draws a pulsing dot over a view elsewhere on screen and opens a pop-over beside it to point out
 * a feature. show() picks the hint type from HintManager state and the current section,
 * setHintType builds the matching HintAnimator, and a posted runnable then places the dot and
 * starts the loop. Each time it repositions, the animator asks the HintTargetSelector for the
 * target view and turns that view's center into a translation of the dot. hide() or a tap in the
 * pop-over cancels the loop, and tapping through also marks the hint as shown with HintManager.
 */
package flipboard.gui.hints;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.gui.FLPopoverWindow;
import flipboard.gui.FLViewGroup;
import flipboard.model.HintState;
import flipboard.service.FlipboardManager;
import flipboard.service.HintManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;

public class HintOverlayView extends FLViewGroup {

    /**
     * Bound by the view binder in initViews; it is laid out over the whole padded area, so its
     * center is the overlay's center before translation.
     */
    View dotView;

    /**
     * The animator for the current hint type, or null when no hint is active; show()'s posted
     * runnable compares against it to detect a change.
     */
    HintAnimator animator;
    HintTargetSelector targetSelector;

    @HintState.HintType private String hintType;

    int layoutTop, layoutBottom;

    public HintOverlayView(Context context) {
        super(context);
        initViews(context);
    }

    public HintOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HintOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Ends with setHintType(null) so a new view starts with no hint type and no animator until
     * show() picks one.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(2130903233, this);
        ButterKnife.bind(this);
        setHintType(null);
    }

    /**
     * A null type clears both fields. The same type as the current one keeps the existing animator
     * and its running state. A type outside the two cases below still sets hintType but leaves the
     * animator null, so show() then does nothing visible. For example, "hint_nyt_sections" builds
     * a popover animator with the translated "Hint-nyt" text and orientation 0.
     */
    public void setHintType(@HintState.HintType String hintType) {
        HintAnimator animator = null;
        CharSequence directionText;
        if (hintType == null) {
            this.hintType = null;
            this.animator = null;
        } else if (!hintType.equals(this.hintType)) {
            switch (hintType) {
                case "hint_item_flips":
                    directionText = getContext().getString(2131427737);
                    animator = new PopoverHintAnimator(hintType, directionText, 1);
                    break;
                case "hint_nyt_sections":
                    directionText = FlipboardManager.sharedInstance.translateDynamicString("Hint-nyt");
                    animator = new PopoverHintAnimator(hintType, directionText, 0);
                    break;
            }
            this.hintType = hintType;
            this.animator = animator;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The overlay always takes the full size offered by both specs, whatever the mode, so it
        // can cover the area it is placed in.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChildView(dotView, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = right - left - getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = bottom - top - getPaddingBottom();
        dotView.layout(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // After a layout pass the dot's base center may have moved, so the anchor is recomputed
        // before reposition() translates the dot from that center to the target.
        if (animator != null) {
            layoutTop = paddingTop;
            layoutBottom = paddingBottom;
            animator.updateAnchor(dotView);
            animator.reposition();
        }
    }

    /**
     * The flip hint has priority; the NYT sections hint is considered only when the flip hint is
     * not due, the section's remote id starts with "nytimes", and that hint has not been shown
     * before.
     */
    public final void show(HintTargetSelector targetSelector, Section section) {
        this.targetSelector = targetSelector;
        String hintType = null;
        HintManager hm = HintManager.getInstance();

        if (hm.shouldShowFlipHint()) {
            hintType = "hint_item_flips";
        } else {
            boolean shouldShowNytSections = section != null
                    && section.sectionData.remoteid.startsWith("nytimes")
                    && !hm.hintState.isHintAlreadyShown("hint_nyt_sections");
            if (shouldShowNytSections) {
                hintType = "hint_nyt_sections";
            }
        }

        setHintType(hintType);

        if (animator != null) {
            setVisibility(VISIBLE);
            final HintAnimator posted = animator;
            // The start is posted so it runs after the pending layout. If hide() or a new hint
            // type ran in between, the animator field or the visibility no longer matches and the
            // run is dropped.
            post(new Runnable() {
                @Override
                public void run() {
                    if (animator != posted || getVisibility() != VISIBLE) {
                        return;
                    }
                    posted.updateAnchor(dotView);
                    posted.reposition();
                    posted.start();
                }
            });
        }
    }

    /**
     * reposition() after cancel() leaves the dot at scale 1 and alpha 0, so the next show() starts
     * from an invisible dot.
     */
    public final void hide() {
        if (animator != null) {
            animator.cancel();
            animator.reposition();
        }
        setVisibility(GONE);
    }

    /**
     * The operations the overlay needs from an animator: updateAnchor before reposition, then
     * start; cancel stops the loop.
     */
    static abstract class HintAnimator {
        abstract void start();
        abstract void updateAnchor(View anchor);
        abstract void cancel();
        abstract void reposition();
    }

    class PopoverHintAnimator extends HintAnimator {
        @HintState.HintType final String hintType;
        final CharSequence directionsText;
        final int direction;
        /**
         * Center of the dot's laid-out bounds, in the overlay's coordinates, as set by
         * updateAnchor.
         */
        private int centerX, centerY;
        /**
         * Reused buffer for the target's position relative to the overlay, filled by
         * AndroidUtil.getRelativeLocation.
         */
        private int[] targetLocation = new int[2];

        FLPopoverWindow popover;
        View target;

        PopoverHintAnimator(@HintState.HintType String hintType, CharSequence directionsText, int direction) {
            this.hintType = hintType;
            this.directionsText = directionsText;
            this.direction = direction;
        }

        @Override
        final void updateAnchor(View anchor) {
            // Midpoint of the anchor's bounds; for left 0 and right 1080 this gives centerX 540.
            centerX = anchor.getLeft() + (anchor.getRight() - anchor.getLeft()) / 2;
            centerY = anchor.getTop() + (anchor.getBottom() - anchor.getTop()) / 2;
        }

        @Override
        final void start() {
            // Nothing animates unless a target view exists right now; when one does, the first
            // pulse waits 3000 ms.
            if (targetSelector != null && targetSelector.findTarget(hintType) != null) {
                animateIn(3000);
            }
        }

        @Override
        final void cancel() {
            // Without the listener, the cancelled animation's end does not start the next one
            dotView.animate().setListener(null).cancel();
            if (popover != null) {
                popover.dismiss();
                popover = null;
            }
            target = null;
        }

        @Override
        final void reposition() {
            placeAtTarget();
        }

        /**
         * Translation is the target center minus the dot center. For a dot centered at 540 and a
         * target at relative x 100 with width 200, the target center is 200 and translationX is
         * -340. With no selector or no target, the translation is 0 and the dot stays at its base
         * center. Scale and alpha are reset so each pulse starts from an invisible full-size dot.
         */
        final void placeAtTarget() {
            int targetCenterX = centerX;
            int targetCenterY = centerY;

            if (targetSelector != null) {
                target = targetSelector.findTarget(hintType);

                if (target != null) {
                    AndroidUtil.getRelativeLocation(target, HintOverlayView.this, targetLocation);
                    targetCenterX = targetLocation[0] + target.getWidth() / 2;
                    targetCenterY = targetLocation[1] + target.getHeight() / 2;
                }
            }

            dotView.setTranslationX(targetCenterX - centerX);
            dotView.setTranslationY(targetCenterY - centerY);

            dotView.setScaleX(1);
            dotView.setScaleY(1);
            dotView.setAlpha(0);
        }

        /**
         * One pulse: after startDelay the dot shrinks to 0.6 and fades in to 0.75 over 320 ms. Its
         * end opens the pop-over once, then, after 320 ms, shrinks the dot to 0.4 over 150 ms,
         * grows it back to 1 while fading it out over 380 ms, then resets its position and calls
         * animateIn(1500). The loop repeats until cancel() removes the listener.
         */
        final void animateIn(long startDelay) {
            dotView.animate()
                    .scaleX(0.6f)
                    .scaleY(0.6f)
                    .alpha(0.75f)
                    .setDuration(320)
                    .setStartDelay(startDelay)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            final PopoverHintAnimator self = PopoverHintAnimator.this;
                            // Show the pop-over if it isn't showing yet.
                            if (self.popover == null) {
                                // The pop-over is built once per animator and kept in popover
                                // until cancel() dismisses it, so later pulses only animate the
                                // dot.
                                HintContentView hcv = new HintContentView(getOuterView().getContext());
                                hcv.setDirectionsText(directionsText);

                                hcv.setOnDismissClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Dismissing counts as seeing the hint, so it is marked
                                        // shown before the overlay hides.
                                        HintManager.getInstance().markHintShown(hintType);
                                        getOuterView().hide();
                                    }
                                });

                                hcv.setOnTryNowClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        performAction();
                                    }
                                });

                                // Anchored to the target found by the last placeAtTarget, with the
                                // orientation chosen in setHintType.
                                self.popover = new FLPopoverWindow(getOuterView().getContext(), target, hcv);
                                self.popover.orientation = direction;
                                self.popover.setTriangleSize(
                                        getOuterView().getResources().getDimensionPixelSize(2131689560),
                                        getOuterView().getResources().getDimensionPixelSize(2131689561)
                                );
                                int color = hcv.getBackgroundColor();
                                // All three arrow parts take the content view's background color,
                                // so the arrow matches the pop-over's body.
                                self.popover.setArrowOffsets(color, color, color);
                                // With outside touches off, only the content buttons and the
                                // anchor click listener act on the pop-over.
                                self.popover.setOutsideTouchable(false);
                                self.popover.anchorClickListener = new FLPopoverWindow.OnAnchorClickListener() {
                                    @Override
                                    public final void onAnchorClick() {
                                        self.performAction();
                                    }
                                };
                                self.popover.show();
                            }

                            // Play a quick zoom in -> zoom out animation once the pop-over is shown.
                            dotView.animate()
                                    .scaleX(0.4f)
                                    .scaleY(0.4f)
                                    .setDuration(150)
                                    .setStartDelay(320)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            dotView.animate()
                                                    .scaleX(1)
                                                    .scaleY(1)
                                                    .alpha(0)
                                                    .setDuration(380)
                                                    .setStartDelay(0)
                                                    .setListener(new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animator) {
                                                            placeAtTarget();
                                                            animateIn(1500);
                                                        }
                                                    });
                                        }
                                    });
                        }
                    });
        }

        /**
         * Passes the tap through to the real target view, marks the hint shown and hides the
         * overlay; if no target is known, nothing happens.
         */
        final void performAction() {
            if (target != null) {
                target.performClick();
                HintManager.getInstance().markHintShown(hintType);
                hide();
            }
        }

        /**
         * Lets the anonymous listeners reach the overlay, since inside them this refers to the
         * listener.
         */
        final HintOverlayView getOuterView() {
            return HintOverlayView.this;
        }
    }

    /**
     * Supplies the view a given hint type should point at; a null result means there is nothing to
     * point at and no pulse starts.
     */
    public interface HintTargetSelector {
        View findTarget(@HintState.HintType String hintType);
    }
}
