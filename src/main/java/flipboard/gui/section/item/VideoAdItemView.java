/*
 * Shows one promoted video ad as a section cell: a label on top, a video frame with a poster-image
 * fallback, and a block of title, description and call-to-action text. onFinishInflate binds the
 * child fields and subscribes to the video's state events, which switch the progress bar and play
 * button. bind must come after that, because it reads those fields. bind takes a FeedItem, decides
 * vertical or square layout, attaches an already downloaded video file or shows the poster, and
 * wires the click handlers. onMeasure and onLayout size and place the three children from that
 * vertical flag. Visibility and session callbacks report viewability timing plus loop and view
 * metrics for the ad.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.moat.analytics.mobile.NativeDisplayTracker;

import flipboard.app.flipping.FLViewIntf;
import flipboard.gui.FLFlippableVideoView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.FeedItem;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.Download;
import flipboard.util.Load;
import flipboard.util.MoatHelper;
import flipboard.util.VideoUtil;
import flipboard.util.ViewSessionTracker;

import java.io.File;

public class VideoAdItemView extends FLViewGroup implements FLViewIntf, SectionViewHolder, ViewSessionTracker.Callbacks {

    /**
     * These fields are null until ButterKnife.bind runs in onFinishInflate, so measuring or
     * binding before inflation finishes would fail.
     */
    FLTextView promotedLabel;
    FrameLayout videoFrame;
    LinearLayout videoText;
    ImageView playButton;
    FLFlippableVideoView videoView;
    ProgressBar progressBar;
    FLMediaView fallbackImage;
    FLTextView title;
    FLTextView description;
    FLTextView callToActionView;

    /**
     * Set by bind. The click listeners read these fields at click time rather than capturing
     * values, so they always act on the most recently bound item.
     */
    Section section;
    FeedItem item;

    /**
     * Every visibility change is forwarded to this tracker, with this view as its callbacks.
     */
    private final ViewSessionTracker sessionTracker = new ViewSessionTracker(this);

    /**
     * Elapsed-realtime milliseconds of the last Moat update. It stays 0 until the first update and
     * is used to measure the gap between reports.
     */
    private long lastTrackedTime;
    /**
     * Each MoatHelper.updateMoatTracker call returns the tracker to pass back in on the next call.
     */
    private NativeDisplayTracker moatTracker;

    /**
     * Set in bind from the item's videoInfo, then read by measuring, layout and applyColors.
     */
    private boolean vertical;
    private boolean blend = false;

    public VideoAdItemView(Context context) {
        this(context, null);
    }

    public VideoAdItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoAdItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes are used whatever the spec mode is, and the view always claims the full parent
        // size at the end.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec);
        int usedHeight = promotedLabel.getMeasuredHeight();

        int availableHeight = parentHeight - usedHeight;
        // Example: a 1000x1600 parent with a 100px label gives 1500 available and an initial frame
        // height of 1200. Since 1000 is not more than 1200, the ad is not landscape, and the frame
        // becomes 1000x1000. For a 1400x1000 parent, the available height is 900 and the frame is
        // 720, so the ad is landscape with a 720x720 frame.
        int videoFrameHeight = (int) (availableHeight * .8);
        int videoFrameWidth;
        boolean landscape;
        // A vertical video fills the whole view, label height included, and always uses the
        // non-landscape text sizes.
        if (vertical) {
            landscape = false;
            videoFrameHeight = parentHeight;
            videoFrameWidth = parentWidth;
        } else {
            landscape = parentWidth > videoFrameHeight;
            if (!landscape) {
                videoFrameHeight = parentWidth;
            }
            videoFrameWidth = videoFrameHeight;
        }

        int frameWidthMeasureSpec = MeasureSpec.makeMeasureSpec(videoFrameWidth, MeasureSpec.EXACTLY);
        int frameHeightMeasureSpec = MeasureSpec.makeMeasureSpec(videoFrameHeight, MeasureSpec.EXACTLY);
        measureChildView(videoFrame, frameWidthMeasureSpec, frameHeightMeasureSpec);

        int textHeight = availableHeight;

        // In vertical mode the text overlays the video, so the frame's height is not subtracted.
        if (!vertical) {
            textHeight -= videoFrame.getMeasuredHeight();
        }

        int titleTextSize;
        int bodyTextSize;
        int textPadding;
        int textVerticalPadding;
        Resources res = getResources();
        if (landscape) {
            titleTextSize = res.getDimensionPixelSize(2131689963);
            bodyTextSize = res.getDimensionPixelSize(2131689959);
            textPadding = res.getDimensionPixelSize(2131689961);
            textVerticalPadding = res.getDimensionPixelSize(2131689965);
        } else {
            titleTextSize = res.getDimensionPixelSize(2131689962);
            bodyTextSize = res.getDimensionPixelSize(2131689958);
            textPadding = res.getDimensionPixelSize(2131689960);
            textVerticalPadding = res.getDimensionPixelSize(2131689964);
        }

        title.applyTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        description.applyTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        callToActionView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        videoText.setPadding(textPadding, textVerticalPadding, textPadding, textVerticalPadding);
        // UNSPECIFIED lets the text block take its natural height, so textHeight acts only as a
        // hint.
        int textHeightMeasureSpec = MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.UNSPECIFIED);
        measureChildView(videoText, widthMeasureSpec, textHeightMeasureSpec);

        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int leftPadding = getPaddingLeft();
        int rightPadding = viewWidth - getPaddingRight();
        layoutChildFromTop(promotedLabel, 0, leftPadding, rightPadding, Gravity.NO_GRAVITY);
        // The frame is centred across the full width, ignoring padding, just under the label.
        layoutChildFromTop(videoFrame, promotedLabel.getBottom(), 0, viewWidth, Gravity.CENTER);

        if (vertical) {
            int viewHeight = bottom - top;
            // The bottom edge of the text block sits a fixed dimension above the view's bottom.
            layoutChildFromBottom(videoText, viewHeight - getResources().getDimensionPixelSize(2131689557), leftPadding, rightPadding, Gravity.CENTER_VERTICAL);
            // vertical videos fill the whole view, with the text laid over their bottom
            layoutChildFromTop(videoFrame, 0, 0, viewWidth, Gravity.CENTER);
        } else {
            // The text starts at the frame's bottom, so the frame has to be laid out before this
            // line.
            layoutChildFromTop(videoText, videoFrame.getBottom(), leftPadding, rightPadding, Gravity.CENTER_VERTICAL);
            layoutChildFromTop(videoFrame, promotedLabel.getBottom(), 0, viewWidth, Gravity.CENTER);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The fields must be bound before applyColors and the subscription below touch them.
        ButterKnife.bind(this);

        // item is still null here unless bind has already run, in which case applyColors returns
        // without doing anything.
        applyColors();

        // OR-ing keeps the existing paint flags and adds the underline.
        callToActionView.setPaintFlags(callToActionView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        videoView.getVideoStateObservable()
                .subscribe(new SubscriberAdapter<FLFlippableVideoView.VideoStateEvent>() {
                    @Override
                    public void onNext(FLFlippableVideoView.VideoStateEvent videoStateEvent) {
                        // Preparing shows the spinner. Any settled state shows the play button and
                        // hides the spinner. Error logs a usage event and switches to the poster
                        // image.
                        switch (videoStateEvent.message) {
                            case Preparing:
                                progressBar.setVisibility(VISIBLE);
                                break;

                            case Playing:
                            case Paused:
                            case Stopped:
                                playButton.setVisibility(VISIBLE);
                                progressBar.setVisibility(GONE);
                                break;

                            case Error:
                                FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "promoted_video_mediaplayer_error");
                                showFallbackImage();

                            default:
                                return;
                        }
                    }
                });
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.section = section;
        this.item = item;

        // A missing videoInfo counts as not vertical.
        this.vertical = (this.item.videoInfo != null && this.item.videoInfo.vertical);
        videoView.setCropToFit(!vertical);
        if (vertical) {
            videoView.setForeground(getResources().getDrawable(2131820776));
        }

        // bind does not download anything: the video is used only if its temp file already exists.
        // Each failure path logs its own usage event before showing the poster.
        if (this.item.posterImage != null && this.item.posterImage.getVideoURL() != null) {
            File downloadFile = Download.getTempFile(this.item.posterImage.getVideoURL());
            if (downloadFile.exists()) {
                videoView.setVideoFile(downloadFile);
            } else {
                FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "promoted_video_download_unavailable_while_showing");
                showFallbackImage();
            }
        } else {
            FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "promoted_video_null_while_showing");
            showFallbackImage();
        }

        // A tap on the video logs the click and plays the video ad only when videoInfo exists;
        // otherwise the tap does nothing.
        videoFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoAdItemView.this.item.videoInfo != null) {
                    FLAdManager.logAdClick(VideoAdItemView.this.item.videoInfo.clickValue, VideoAdItemView.this.item.videoInfo.clickTrackingUrls);
                    VideoUtil.playVideoAd(getContext(), VideoAdItemView.this.item.videoInfo);
                }
            }
        });

        // One listener is shared by the whole cell and the text block. It logs the ad click and
        // then opens the ad's link.
        OnClickListener openClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                FLAdManager.logAdClick(VideoAdItemView.this.item.clickValue, VideoAdItemView.this.item.clickTrackingUrls);
                FLAdManager.openAdLink(getContext(), VideoAdItemView.this.section, VideoAdItemView.this.item.flintAd, VideoAdItemView.this.item.sourceURL);
            }
        };
        setOnClickListener(openClickListener);
        videoText.setOnClickListener(openClickListener);

        // Runs again now that item and vertical are set, since the call during inflation returned
        // early.
        applyColors();

        title.setText(item.title);
        description.setText(item.description);
        // A null or empty call-to-action text hides the view entirely.
        if (!TextUtils.isEmpty(item.callToActionText)) {
            callToActionView.setVisibility(VISIBLE);
            callToActionView.setText(item.callToActionText);
        } else {
            callToActionView.setVisibility(GONE);
        }

        setTag(item);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The cell has no action views: lookups return null, no action is disabled, and listener
     * registration is ignored.
     */
    @Override
    public final View getActionView(int i) {
        return null;
    }

    @Override
    public final boolean isActionDisabled(int i) {
        return false;
    }

    @Override
    public final void setOnActionClickListener(int i, OnClickListener onClickListener) {

    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    /**
     * The colours are reapplied at once, but nothing changes until an item is bound.
     */
    public void setBlend(boolean blend) {
        this.blend = blend;
        applyColors();
    }

    /**
     * Requires item to be set. With no poster image, the fallback view is shown without an image.
     * The video view and spinner are hidden, and the play button stays visible.
     */
    final void showFallbackImage() {
        if (item.posterImage != null) {
            Load.newLoader(getContext()).load(item.posterImage.getMediumURL()).intoMediaView(fallbackImage);
        }
        fallbackImage.setVisibility(VISIBLE);
        playButton.setVisibility(VISIBLE);
        videoView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    @SuppressWarnings("deprecation")
    private void applyColors() {
        if (item == null || title == null || description == null) {
            return;
        }

        int textColor;
        int backgroundColor;
        // Blend colours apply only to non-vertical items; vertical items always use the item's own
        // colours and the serif title font.
        if (blend && !vertical) {
            Resources res = getResources();
            textColor = res.getColor(2131820849);
            backgroundColor = res.getColor(2131820559);
            title.setTypeface(FlipboardManager.sharedInstance.boldTypeface);
        } else {
            textColor = ColorFilterUtil.parseColor(item.textColor);
            backgroundColor = ColorFilterUtil.parseColor(item.backgroundColor);
            title.setTypeface(FlipboardManager.sharedInstance.boldSerifTypeface);
        }

        title.setTextColor(textColor);
        description.setTextColor(textColor);
        callToActionView.setTextColor(textColor);
        promotedLabel.setTextColor(textColor);
        setBackgroundColor(backgroundColor);
    }

    @Override
    public final void onVisibilityChanged(boolean visible, int unobstructedViewPercentage) {
        sessionTracker.onVisibilityChanged(visible, unobstructedViewPercentage);
        if (item != null) {
            // This is true only when the view is visible and the percentage is exactly 0.
            boolean visibleForMoat = visible && unobstructedViewPercentage == 0;
            long timeToReport = 0;
            // The first report sends 0. Later reports send the milliseconds since the previous
            // one: for example, a previous report at 10000 and now at 12500 gives 2500.
            if (lastTrackedTime != 0) {
                timeToReport = SystemClock.elapsedRealtime() - lastTrackedTime;
            }
            moatTracker = MoatHelper.updateMoatTracker(this, moatTracker,
                    item.flintAd, visibleForMoat, section, timeToReport, "layout");
            // The timestamp is updated after every report, whether visible or not.
            lastTrackedTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final void onSessionEnded(long duration) {
        if (item != null) {
            // The loops metric is logged only when the whole metric chain exists and the video,
            // not the poster, is showing.
            boolean hasLoop = item.videoInfo != null
                    && item.videoInfo.metric_values != null
                    && item.videoInfo.metric_values.loops != null;
            if (hasLoop && videoView.getVisibility() == VISIBLE) {
                // The reported value is the loop count plus one, so a count of 2 reports 3. The
                // count is then reset so the next session starts from zero.
                FLAdManager.logAdMetric(item.videoInfo.metric_values.loops, videoView.getLoopCount() + 1);
                videoView.loopCount = 0;
            }

            // The viewed metric carries the session duration and is logged independently of the
            // loops metric.
            AdNativeImpressionValues metricValues = item.getAdMetricValues();
            if (metricValues != null && metricValues.viewed != null) {
                FLAdManager.logAdMetric(metricValues.viewed, duration);
            }
        }
    }
}
