/*
 * Shows a content view beside an anchor view in a full-window popup, with a triangle pointing from
 * the content to the anchor. The popup covers the whole window, and its RootView does the real
 * placement. On each measure it finds the anchor's rectangle and picks the side with more room. It
 * sizes the content to fit that side, and then lays out the arrow and the content next to the
 * anchor. Once shown, the popup registers for back presses and app-backgrounding. dismiss undoes
 * the back-press registration, and the dismiss listener undoes the backgrounding one.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.util.FlipboardUtil;

/**
 * A popup window that shows its content next to an anchor view, with a triangle arrow
 * in between the anchor and the popup contents.
 */
public class FLPopoverWindow extends PopupWindow implements FlipboardActivity.OnBackPressedListener {
    public View contentView;

    /**
     * When set, touches on the anchor's rectangle dismiss the popup and then call this; when null,
     * those touches count as outside touches.
     */
    public OnAnchorClickListener anchorClickListener;


    /**
     * Interface used to listen for anchor click events when the popup overlays it
     */
    public interface OnAnchorClickListener {
        void onAnchorClick();
    }

    /**
     * The size of the triangle that is drawn between the anchor and the popup.
     */
    int triangleWidth = 40;
    /**
     * These defaults are what the arrow is built with; setTriangleSize is needed to change the
     * arrow after construction.
     */
    int triangleHeight = 20;



    public int orientation = 0; // 0 places the popup above or below the anchor, otherwise beside it
    /**
     * Read during measure, so changes apply at the next layout pass.
     */
    int arrowOffsetTop;
    int arrowOffsetBottom;
    int arrowOffsetSide;

    /**
     * Every placement is computed relative to this view, and its context is used to find the
     * activity for back-press registration.
     */
    View anchor;
    RootView rootView;
    public FLPopoverWindow(Context context, View anchor) {
        // Uses the popup_appsetup_ads layout as the default content.
        this(context, anchor, View.inflate(context, R.layout.popup_appsetup_ads, null));
    }
    public FLPopoverWindow(Context context, View anchor, View content) {
        super(context);
        setAnimationStyle(R.style.AppSetupTooltipAnimation);
        this.anchor = anchor;
        rootView = new RootView(context, content);
        contentView = this.contentView;
        setBackgroundDrawable(ResourcesCompat.getDrawable(anchor.getResources(), R.drawable.transparent_bg, null));
        // The popup spans the whole window so RootView can place the content anywhere and receive
        // touches outside it.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(rootView);
        setOutsideTouchable(true);
    }

    /**
     * The arrow's colours for the content above, below and beside the anchor. Every caller passes
     * colours, e.g. the content's background colour.
     */
    public final void setArrowOffsets(int top, int bottom, int side) {
        this.arrowOffsetTop = top;
        this.arrowOffsetBottom = bottom;
        this.arrowOffsetSide = side;
    }

    public final void setTriangleSize(int triangleWidth, int triangleHeight) {
        this.triangleWidth = triangleWidth;
        this.triangleHeight = triangleHeight;
        // Resizes the existing arrow view as well, because it was already created with the earlier
        // size.
        rootView.arrow.setSize(this.triangleWidth, this.triangleHeight);
    }

    public final void show() {
        FlipboardUtil.logBreadcrumb("FLPopoverWindow:show");
        // With MATCH_PARENT size and offset 0,0, the popup covers the window; RootView does the
        // actual positioning.
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
        this.setFocusable(true);

        // Let the activity close the popover on back press
        Context context = AndroidUtil.findActivity(anchor.getContext());
        // Only a FlipboardActivity accepts back-press listeners; any other context shows the popup
        // without back-press handling.
        if (context instanceof FlipboardActivity) {
            ((FlipboardActivity) context).addOnBackPressedListener(this);
        }
        // Dismiss the popover when the app goes to the background
        final Observer observer = new Observer() {
            @Override
            public final void onNotify(final Object observable, final Object data, final Object tag) {
                final AppStateHelper.Message message = (AppStateHelper.Message) data;
                final Activity activity = (Activity) tag;
                // The tag is cast to Activity; the popup is dismissed on backgrounding unless that
                // activity is already finishing.
                if (message == AppStateHelper.Message.BACKGROUNDED && !activity.isFinishing()) {
                    dismiss();
                }
            }
        };
        AppStateHelper.getInstance().addObserver(observer);
        // This replaces any dismiss listener set earlier on this PopupWindow, and it is the only
        // place the app-state observer is removed.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                AppStateHelper.getInstance().removeObserver(observer);
            }
        });
    }

    @Override
    public void dismiss() {
        // Dismissing from outside also unregisters from the activity's back-press listeners.
        dismissPopover(true);
    }

    private void dismissPopover(boolean removeOnBackPressedListener) {
        FlipboardUtil.logBreadcrumb("FLPopoverWindow:dismiss");
        this.setFocusable(false);
        super.dismiss();
        if (removeOnBackPressedListener) {
            Context context = AndroidUtil.findActivity(anchor.getContext());
            if (context instanceof FlipboardActivity) {
                ((FlipboardActivity) context).removeOnBackPressedListener(this);
            }
        }
    }

    @Override
    public String toString() {
        // Gives the simple class name, for example "FLPopoverWindow".
        String className = getClass().getName();
        return className.substring(className.lastIndexOf('.') + 1);
    }

    @Override
    public final boolean handleBackPress() {
        // Returns true only if the popup was showing, so a back press is consumed only when it
        // actually closed the popup; the listener registration is left in place here.
        boolean dismissed = this.isShowing();
        if (dismissed) {
            dismissPopover(false);
        }
        return dismissed;
    }

    /**
     * Root container holding the content view and the arrow pointing at the anchor.
     */
    class RootView extends FrameLayout {
        TriangleView arrow;
        /**
         * Reused on every measure to avoid allocations; anchorRect is written in onMeasure and
         * read by onTouchEvent and onLayout, so a measure pass must come before either is
         * meaningful.
         */
        private int[] anchorLocation;
        private Rect anchorRect;

        /**
         * Chosen in onMeasure and read in onLayout, so both passes agree on the side.
         */
        private boolean anchorAbove;
        private boolean anchorLeft;
        RootView(Context context, View contentView) {
            super(context);

            FLPopoverWindow.this.contentView = contentView;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.addView(FLPopoverWindow.this.contentView, params);
            arrow = new TriangleView(context);
            arrow.setSize(triangleWidth, triangleHeight);
            this.addView(arrow);

            anchorLocation = new int[2];
            anchorRect = new Rect();

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean eventHandled = true;
            // Every event inside the anchor rectangle is consumed, but only ACTION_UP dismisses
            // and notifies, so a press and release on the anchor fires the listener once.
            if (anchorClickListener != null && AndroidUtil.isEventInRect(event, anchorRect)) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                    anchorClickListener.onAnchorClick();
                }
            } else if (isOutsideTouchable() && !AndroidUtil.isEventInView(event, contentView)) {
                // dismiss the popup window when touched outside
                dismiss();
            } else {
                // Touches inside the content fall through, so the content's own views handle them.
                eventHandled = false;
            }

            return eventHandled;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            arrow.measure(widthMeasureSpec, heightMeasureSpec);

            // The anchor's position relative to this root view, which fills the window, gives the
            // coordinate space used for layout.
            AndroidUtil.getRelativeLocation(anchor, this, anchorLocation);
            anchorRect.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchor.getWidth(), anchorLocation[1] + anchor.getHeight());
            int popupOuterWidthSize = MeasureSpec.getSize(widthMeasureSpec);
            int popupOuterHeightSize = MeasureSpec.getSize(heightMeasureSpec);

            int contentWidth;
            int contentHeight;
            if (orientation == 0) {
                // The content goes on the side with more room: for a height of 1000 and an anchor
                // with top 700 and height 100, the centre 750 is at least 500, so the content goes
                // above. With a 20px arrow and a 50px status bar, it gets at most 700 - 20 - 50 =
                // 630px.
                anchorAbove = ((anchorRect.top + anchor.getHeight() / 2) >= (popupOuterHeightSize / 2));
                if (anchorAbove) {
                    contentHeight = anchorRect.top - arrow.getMeasuredHeight() - AndroidUtil.getStatusBarHeight(getContext());
                    arrow.setRotation(180);
                    arrow.setColor(arrowOffsetTop);
                } else {
                    // Below the anchor, the room is whatever remains under the anchor's bottom
                    // after the arrow.
                    contentHeight = popupOuterHeightSize - anchorRect.bottom - arrow.getMeasuredHeight();
                    arrow.setRotation(0);
                    arrow.setColor(arrowOffsetBottom);
                }

                // Width is capped by the adImageWidth dimension, or by the popup width if that is
                // smaller.
                contentWidth = Math.min(popupOuterWidthSize, getResources().getDimensionPixelSize(R.dimen.adImageWidth));
            } else {
                // Same rule horizontally: an anchor centred in the right half puts the content to
                // its left.
                anchorLeft = (anchorRect.left + anchor.getWidth() / 2) >= (popupOuterWidthSize / 2);
                if (anchorLeft) {
                    contentWidth = anchorRect.left - arrow.getMeasuredWidth();
                    arrow.setRotation(90);
                } else {
                    contentWidth = popupOuterWidthSize - anchorRect.right - arrow.getMeasuredWidth();
                    arrow.setRotation(270);
                }
                arrow.setColor(arrowOffsetSide);
                final int offset = AndroidUtil.getStatusBarHeight(getContext());
                // Height in side placement leaves out the status bar height and is capped by the
                // same adImageWidth dimension.
                contentHeight = Math.min(popupOuterHeightSize - offset, getResources().getDimensionPixelSize(R.dimen.adImageWidth));
            }

            // AT_MOST lets the content be smaller than the available room; that room can be
            // negative if the anchor leaves no space.
            contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));

            setMeasuredDimension(popupOuterWidthSize, popupOuterHeightSize);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int arrowLeft;
            int arrowTop;
            int contentLeft;
            int contentTop;
            if (orientation == 0) {
                // The arrow is centred on the anchor's width, pointing at it from the side chosen
                // in onMeasure.
                arrowLeft = anchorRect.left + (anchor.getMeasuredWidth() - arrow.getMeasuredWidth()) / 2;
                if (anchorAbove) {
                    arrowTop = anchorRect.top - arrow.getMeasuredHeight();
                } else {
                    arrowTop = anchorRect.bottom;
                }

                // The content is centred on the anchor and then clamped with r - l minus the
                // content width, the largest left edge at which it still fits horizontally.
                contentLeft = JavaUtil.clamp(anchorRect.left + (anchor.getMeasuredWidth() - contentView.getMeasuredWidth()) / 2, r - l - contentView.getMeasuredWidth());
                if (anchorAbove) {
                    // Above the anchor, the content sits on top of the arrow, which in turn sits
                    // on the anchor's top edge.
                    contentTop = anchorRect.top - contentView.getMeasuredHeight() - arrow.getMeasuredHeight();
                } else {
                    contentTop = anchorRect.bottom + arrow.getMeasuredHeight();
                }
            } else {
                if (anchorLeft) {
                    arrowLeft = anchorRect.left - arrow.getMeasuredWidth();
                } else {
                    arrowLeft = anchorRect.right;
                }
                arrowTop = anchorRect.top + (anchor.getMeasuredHeight() - arrow.getMeasuredHeight()) / 2;
                if (anchorLeft) {
                    contentLeft = anchorRect.left - contentView.getMeasuredWidth() - arrow.getMeasuredWidth();
                } else {
                    contentLeft = anchorRect.right + arrow.getMeasuredWidth();
                }
                // The vertical counterpart: centred on the anchor, with b - t minus the content
                // height as the clamp bound.
                contentTop = JavaUtil.clamp(anchorRect.top + (anchor.getMeasuredHeight() - contentView.getMeasuredHeight()) / 2, b - t - contentView.getMeasuredHeight());
            }

            arrow.layout(arrowLeft, arrowTop, arrowLeft + arrow.getMeasuredWidth(), arrowTop + arrow.getMeasuredHeight());
            contentView.layout(contentLeft, contentTop, contentLeft + contentView.getMeasuredWidth(), contentTop + contentView.getMeasuredHeight());
        }
    }
}
