// Stand-in for the maker's bottom sheet library (com.flipboard.bottomsheet), written from its
// callers: a FrameLayout whose first child is its content. showWithSheetView slides a sheet view up
// from the bottom to its peek height; it expands on request or when dragged up, and is dismissed by
// a call, back, a tap outside the sheet or a drag down. The content is moved by a ViewTransformer
// and dimmed when asked; state and dismiss listeners are told.
package com.flipboard.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BottomSheetLayout extends FrameLayout {
    public enum State {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final long ANIMATION_DURATION = 300;
    private static final ViewTransformer NO_TRANSFORM = new BaseViewTransformer() {
        @Override
        public void transformView(float translation, float peekTranslation, BottomSheetLayout parent, View contentView) {
        }
    };

    // Copy-on-write, so listeners may remove themselves while they are told.
    private final List<OnSheetStateChangeListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<OnSheetDismissedListener> dismissListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> afterDismiss = new ArrayList<>();
    private final Paint dimPaint = new Paint();
    private final int touchSlop;
    private State state = State.HIDDEN;
    private View sheetView;
    private ViewTransformer viewTransformer = NO_TRANSFORM;
    private float peekSheetTranslation;
    private boolean shouldDimContentView;
    private float sheetTranslation;
    private ValueAnimator animator;
    private boolean dismissing;
    private float downY;
    private float downTranslation;
    private boolean downInSheet;
    private boolean dragging;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dimPaint.setColor(Color.BLACK);
    }

    /** Height at which a new sheet peeks; 0 or less means two thirds of this layout's height. */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
        invalidate();
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    /** A sheet already showing is dismissed first, then the new one is shown. */
    public void showWithSheetView(final View sheetView, final ViewTransformer viewTransformer) {
        if (state != State.HIDDEN) {
            dismissSheet(new Runnable() {
                @Override
                public void run() {
                    showWithSheetView(sheetView, viewTransformer);
                }
            });
            return;
        }
        this.viewTransformer = viewTransformer != null ? viewTransformer : NO_TRANSFORM;
        this.sheetView = sheetView;
        ViewGroup.LayoutParams params = sheetView.getLayoutParams();
        LayoutParams lp = params instanceof LayoutParams ? (LayoutParams) params
                : params != null ? new LayoutParams(params) : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (lp.gravity == -1) {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        sheetTranslation = 0;
        setState(State.PREPARING);
        addView(sheetView, lp);
        // Back reaches dispatchKeyEvent only along the focus path.
        if (findFocus() == null) {
            setFocusableInTouchMode(true);
            requestFocus();
        }
    }

    public void expandSheet() {
        if (sheetView != null && !dismissing && state != State.HIDDEN && state != State.PREPARING) {
            animateTo(maxTranslation(), State.EXPANDED, null);
        }
    }

    /** runAfterDismiss (may be null) runs once the sheet is gone and the listeners are told. */
    public void dismissSheet(Runnable runAfterDismiss) {
        if (state == State.HIDDEN || sheetView == null) {
            return;
        }
        if (runAfterDismiss != null) {
            afterDismiss.add(runAfterDismiss);
        }
        if (dismissing) {
            return;
        }
        dismissing = true;
        animateTo(0, null, new Runnable() {
            @Override
            public void run() {
                View sheet = sheetView;
                sheetView = null;
                dismissing = false;
                removeView(sheet);
                viewTransformer = NO_TRANSFORM;
                setState(State.HIDDEN);
                for (OnSheetDismissedListener listener : dismissListeners) {
                    listener.onDismissed(BottomSheetLayout.this);
                }
                List<Runnable> runs = new ArrayList<>(afterDismiss);
                afterDismiss.clear();
                for (Runnable run : runs) {
                    run.run();
                }
            }
        });
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissListeners.remove(listener);
    }

    private void setState(State state) {
        if (this.state != state) {
            this.state = state;
            for (OnSheetStateChangeListener listener : stateListeners) {
                listener.onSheetStateChanged(state);
            }
        }
    }

    private float maxTranslation() {
        return sheetView == null ? 0 : sheetView.getHeight();
    }

    private float peekTranslation() {
        float peek = peekSheetTranslation > 0 ? peekSheetTranslation : getHeight() * 2 / 3f;
        return Math.min(peek, maxTranslation());
    }

    private View contentView() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        return first == sheetView ? null : first;
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        if (sheetView != null) {
            sheetView.setTranslationY(sheetView.getHeight() - translation);
        }
        View content = contentView();
        if (content != null) {
            viewTransformer.transformView(translation, peekTranslation(), this, content);
        }
        invalidate();
    }

    private void animateTo(float target, final State endState, final Runnable onEnd) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(sheetTranslation, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetTranslation((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled) {
                    return;
                }
                animator = null;
                if (endState != null) {
                    setState(endState);
                }
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView == null || animator != null || dragging || dismissing) {
            return;
        }
        if (state == State.PREPARING) {
            setSheetTranslation(0);
            animateTo(peekTranslation(), State.PEEKED, null);
        } else {
            setSheetTranslation(state == State.EXPANDED ? maxTranslation() : peekTranslation());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (shouldDimContentView && sheetView != null && child == contentView()) {
            float alpha = viewTransformer.getDimAlpha(sheetTranslation, maxTranslation(), peekTranslation(), this);
            dimPaint.setAlpha((int) (255 * Math.max(0, Math.min(alpha, 1))));
            canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        }
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isSheetShowing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismissSheet(null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (sheetView == null || dismissing || state == State.HIDDEN || state == State.PREPARING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downTranslation = sheetTranslation;
                downInSheet = downY >= getHeight() - sheetTranslation;
                dragging = false;
                // A touch outside the sheet never reaches the content.
                return !downInSheet;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop && (dy < 0 ? state != State.EXPANDED : !canScrollUp(sheetView, ev.getX(), ev.getY()))) {
                    startDrag(ev);
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (sheetView == null || dismissing || state == State.HIDDEN || state == State.PREPARING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && downInSheet && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag(ev);
                }
                if (dragging) {
                    setSheetTranslation(Math.max(0, Math.min(downTranslation - (ev.getY() - downY), maxTranslation())));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle();
                } else if (!downInSheet && ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() < getHeight() - sheetTranslation) {
                    dismissSheet(null);
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        downY = ev.getY();
        downTranslation = sheetTranslation;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /** After a drag the sheet goes to the nearest of hidden, peeked and expanded. */
    private void settle() {
        float peek = peekTranslation();
        float max = maxTranslation();
        if (sheetTranslation < peek / 2) {
            dismissSheet(null);
        } else if (sheetTranslation > (peek + max) / 2) {
            animateTo(max, State.EXPANDED, null);
        } else {
            animateTo(peek, State.PEEKED, null);
        }
    }

    /** Whether a view under the given point (in this layout's coordinates) can scroll up itself. */
    private boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int[] origin = new int[2];
            int[] mine = new int[2];
            getLocationInWindow(mine);
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                child.getLocationInWindow(origin);
                float cx = x + mine[0] - origin[0];
                float cy = y + mine[1] - origin[1];
                if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()
                        && canScrollUp(child, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }
}
