/*
 * Wraps another section item view as a native ad. It shows a header with a promoted label and a
 * caret, the wrapped view in a container, and an optional call-to-action button below.
 * setChildView must run after inflation and before measuring or bind, since both use childHolder.
 * bind hands the item the ad refers to to the child, while this view logs ad clicks, updates Moat
 * tracking on each visibility change and logs a viewed metric when the view session ends. In
 * compact mode the header overlays the content; otherwise it takes its own row above the
 * container.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.moat.analytics.mobile.NativeDisplayTracker;

import flipboard.app.R;
import flipboard.app.flipping.FLViewIntf;
import flipboard.gui.FLButton;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.FeedItem;
import flipboard.service.FLAdManager;
import flipboard.service.Section;
import flipboard.toolbox.JavaUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.MoatHelper;
import flipboard.util.ViewSessionTracker;

public class NativeAdItemView extends FLViewGroup implements View.OnClickListener, FLViewIntf, SectionViewHolder, ViewSessionTracker.Callbacks {
    /**
     * Fed by onVisibilityChanged; calls back onSessionEnded with a duration.
     */
    private final ViewSessionTracker sessionTracker = new ViewSessionTracker(this);
    SectionViewHolder childHolder;
    View promotedCaretWrapper;
    FLChameleonImageView promotedCaret;
    FLTextView promotedTextView;
    FLButton callToActionButton;
    ViewGroup container;
    private Section section;
    FeedItem item;
    /**
     * Set in onMeasure and read in onLayout to decide whether the header takes its own row.
     */
    private boolean isCompact;
    private NativeDisplayTracker displayTracker;
    /**
     * Elapsed-realtime time of the last visibility change while bound. It is 0 until the first
     * change, so the first reported duration is 0.
     */
    private long viewStartTime;

    public NativeAdItemView(Context context) {
        super(context);
    }

    public NativeAdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills the view fields through the binder before the caret's color is set.
        ButterKnife.bind(this);
        promotedCaret.setDefaultColorResource(R.color.mui_text_caption);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        measureChildView(callToActionButton, widthMeasureSpec, heightMeasureSpec);
        measureChildView(promotedTextView, widthMeasureSpec, heightMeasureSpec);
        measureChildView(promotedCaretWrapper, widthMeasureSpec, heightMeasureSpec);

        // The header is as tall as the taller of the caret wrapper and the promoted text, margins
        // included.
        int headerHeight = Math.max(getHeightWithMargins(promotedCaretWrapper), getHeightWithMargins(promotedTextView));

        int overlayBottomHeight = getHeightWithMargins(callToActionButton);

        // The child holder's isActionDisabled, passed the header height, chooses compact mode;
        // compact mode also switches the header to colors for a dark photo.
        isCompact = childHolder.isActionDisabled(headerHeight);
        int caretColorResource;
        if (!isCompact) {
            caretColorResource = R.color.mui_text_caption;
            // Outside compact mode the header height is reserved as well. With a 48 px button and
            // a 32 px header, the container is measured with 80 px already used.
            overlayBottomHeight += headerHeight;
        } else {
            caretColorResource = R.color.navbar_icon_overlay_on_dark_photo;
        }
        int caretColor = getResources().getColor(caretColorResource);
        promotedTextView.setTextColor(caretColor);
        promotedCaret.setDefaultColor(caretColor);

        measureChildWithMargins(container, widthMeasureSpec, 0, heightMeasureSpec, overlayBottomHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();

        int y = getPaddingTop();
        // The caret is placed at the right edge and the promoted text at the left, both starting
        // at the top padding.
        int caretHeight = layoutChildFromTop(promotedCaretWrapper, y, right - getWidthWithMargins(promotedCaretWrapper), right, Gravity.CENTER);
        int textHeight = layoutChildFromTop(promotedTextView, y, left, getWidthWithMargins(promotedTextView), Gravity.CENTER);
        // in compact mode the header is drawn over the content
        if (!isCompact) {
            y += Math.max(caretHeight, textHeight);
        }
        // The container starts below the header, or at the top when compact. The button goes right
        // under it, using the container height that layoutChildFromTop returns.
        y = layoutChildFromTop(container, y, left, right, Gravity.CENTER) + y;
        layoutChildFromTop(callToActionButton, y, left, right, Gravity.CENTER);
    }

    public void setChildView(SectionViewHolder holder) {
        this.childHolder = holder;
        container.addView(childHolder.getView());
    }

    @Override
    public final void bind(final Section section, FeedItem item) {
        this.section = section;
        this.item = item;
        // The child shows the item this ad refers to, not the ad item itself.
        childHolder.bind(section, item.refersTo);
        if (item.facebookNativeAd != null) {
            // When a Facebook native ad is attached, this whole view is registered for its
            // interaction handling.
            item.facebookNativeAd.registerViewForInteraction(this);
        }

        String callToActionText = item.refersTo.getCallToActionText();
        // The button is shown only for non-empty call-to-action text and is GONE otherwise.
        if (!JavaUtil.isEmpty(callToActionText)) {
            callToActionButton.setText(callToActionText);
            callToActionButton.setVisibility(VISIBLE);
        } else {
            callToActionButton.setVisibility(GONE);
        }

        // Marks the item so its caret icon is hidden. The caret wrapper here opens the tuning
        // popover for the referred item, anchored on the caret.
        item.hideCaretIcon = true;
        promotedCaretWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipboardUtil.showTuningPopover(section, item.refersTo, NativeAdItemView.this.promotedCaret, "layout");
            }
        });
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int index) {
        // Action views and their listeners come from the wrapped child.
        return childHolder.getActionView(index);
    }

    @Override
    public final void setOnActionClickListener(int index, View.OnClickListener listener) {
        childHolder.setOnActionClickListener(index, listener);
    }

    @Override
    public final boolean isActionDisabled(int index) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Reached from the call-to-action button's listener. It logs the ad's click value and
        // tracking URLs, so item.flintAd must be set by then.
        FLAdManager.logAdClick(item.flintAd.click_value, item.flintAd.click_tracking_urls);
        FLAdManager.log.info("native google ad clicked");
    }

    @Override
    public final void onVisibilityChanged(boolean isVisible, int visibility) {
        sessionTracker.onVisibilityChanged(isVisible, visibility);
        if (item != null) {
            long viewDuration = 0;
            // Fully visible means visible with a visibility of 0, which is View.VISIBLE.
            boolean isFullyVisible = (isVisible && visibility == 0);

            // The duration covers the time since the previous visibility change: a previous change
            // at 10000 ms and this one at 12500 ms gives 2500.
            if (this.viewStartTime != 0) {
                viewDuration = SystemClock.elapsedRealtime() - this.viewStartTime;
            }

            // The returned tracker is kept for the next call, and the start time is reset so each
            // report covers one interval.
            displayTracker = MoatHelper.updateMoatTracker(this, displayTracker, item.flintAd, isFullyVisible, this.section, viewDuration, "layout");
            this.viewStartTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final void onSessionEnded(long durationMillis) {
        AdNativeImpressionValues adMetricValues = item.getAdMetricValues();
        // Logged only when the item has ad metric values that include a viewed entry.
        if (adMetricValues != null && adMetricValues.viewed != null) {
            FLAdManager.logAdMetric(adMetricValues.viewed, durationMillis);
        }
    }
}
