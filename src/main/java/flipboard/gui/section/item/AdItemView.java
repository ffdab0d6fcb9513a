/*
 * Displays one ad inside a section page. bindAdAsset stores the ad asset, tracking id and ad-level
 * click-tracking URLs, then bind records the item and sets up the button group. updateAssetDisplay
 * picks the best asset for the current size, maps its hot spots to screen rectangles, and shows
 * either the asset's URL image in mediaView or its drawable in an extra ImageView. A tap released
 * inside a hot-spot rectangle plays the video ad or opens the spot's link, logging the click.
 * Visibility changes go to a ViewSessionTracker, whose session end logs the viewed metric, and to
 * the tracker managed by MoatHelper together with the dwell time. adAsset has to be set by
 * bindAdAsset before updateAssetDisplay runs with a nonzero size, because it is dereferenced
 * there.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.app.R;
import com.moat.analytics.mobile.NativeDisplayTracker;

import flipboard.app.flipping.FLViewIntf;
import flipboard.app.flipping.FlipUtil;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.FeedItem;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Load;
import flipboard.util.MoatHelper;
import flipboard.util.VideoUtil;
import flipboard.util.ViewSessionTracker;

import java.util.List;
import java.util.Map;

public class AdItemView extends FrameLayout implements FLViewIntf, SectionViewHolder, ViewSessionTracker.Callbacks {
    /**
     * Shared by all instances; draw uses it only to paint the hot-spot rectangles over the ad when
     * FLAdManager.showHitRectsForAds() is true.
     */
    private static final Paint highlightPaint;

    static {
        highlightPaint = new Paint(1);
        highlightPaint.setColor(-16711936);
        highlightPaint.setAlpha(100);
        highlightPaint.setStrokeWidth(2.0f);
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    FeedItem item;
    FLMediaView mediaView;
    ImageView drawableImageView;
    private AdButtonGroup buttonGroup;
    private String trackingId;
    private NativeDisplayTracker moatTracker;
    /**
     * Elapsed-realtime value taken at the previous onVisibilityChanged call; it is zero until the
     * first call, so the first dwell duration reported is zero.
     */
    private long lastTrackTime;
    private FLAdManager.AdAsset adAsset;
    Ad.Asset asset;
    private Ad ad;
    private Ad.ButtonInfo buttonInfo;
    private Ad.VideoInfo videoInfo;
    /**
     * Keys are on-screen rectangles for the chosen asset at the size seen when it was chosen,
     * values the hot spots they came from; null when the asset has no hot spots. It is rebuilt
     * only when a different asset object is picked.
     */
    private Map<RectF, Ad.HotSpot> hotSpots;
    private List<String> clickTrackingUrls;
    private Section section;
    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        // A ViewGroup skips its own draw by default; clearing that flag lets draw run so the
        // hot-spot overlay can be painted.
        setWillNotDraw(false);
    }

    /**
     * Must run before the view is laid out with a nonzero size, since updateAssetDisplay reads
     * adAsset. The ad-level click-tracking URLs stored here are the fallback for hot spots that
     * carry no list of their own.
     */
    public final void bindAdAsset(FLAdManager.AdAsset adAsset, String trackingId) {
        this.trackingId = trackingId;
        this.adAsset = adAsset;
        this.clickTrackingUrls = adAsset.ad.click_tracking_urls;
    }

    /**
     * videoInfo is read only by touch handling for video-capable hot spots; updateAssetDisplay may
     * later replace ad, but it never changes videoInfo.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = (FLMediaView) findViewById(R.id.image);
        buttonGroup = (AdButtonGroup) findViewById(R.id.ad_button_group);
        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), 2130838066, null));
        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FlipUtil.setFlipState(AdItemView.this.mediaView, true, 1);
            }
        });
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        setTag(item);
        // Runs before the button group is set up because buttonInfo is only filled in here; a
        // fresh view with no size yet keeps buttonInfo null and the group hidden.
        updateAssetDisplay();
        if (buttonInfo != null) {
            buttonGroup.bind(section, buttonInfo, this.clickTrackingUrls);
            buttonGroup.setVideoInfo(ad);
            buttonGroup.setVisibility(View.VISIBLE);
        } else {
            buttonGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the view has a positive width and height. Each call re-picks the asset,
     * but the ad, button info and hot-spot map are replaced only when the pick returns a different
     * object. The image is reloaded on every call that has an asset.
     */
    final void updateAssetDisplay() {
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            // The pick is written back into the shared adAsset, so its holder sees the asset
            // chosen for this size.
            adAsset.asset = adAsset.ad.getBestAssetToDisplay(width, height, true);
            if (this.asset != adAsset.asset) {
                asset = adAsset.asset;
                ad = adAsset.ad;
                buttonInfo = adAsset.ad.getButtonInfo();
                if (asset.hot_spots != null) {
                    // The asset's scale factor for this size turns each hot spot's asset
                    // coordinates into a view-space rectangle.
                    float scaleFactor = asset.getScaleFactor(width, height);
                    hotSpots = new ArrayMap<>(asset.hot_spots.size());
                    for (Ad.HotSpot hotSpot : asset.hot_spots) {
                        hotSpots.put(asset.getHotspotScreenRectF(hotSpot, scaleFactor, width, height), hotSpot);
                    }
                } else {
                    hotSpots = null;
                }
            }
            // A URL takes precedence over a drawable; an asset with neither leaves the current
            // image untouched.
            if (this.asset != null) {
                if (this.asset.url != null) {
                    Load.newLoader(getContext()).load(asset.url).intoMediaView(mediaView);
                } else if (asset.drawable != null) {
                    // Created once and reused for later assets, so its scale type is fixed by the
                    // allowLetterbox value of the first drawable asset shown.
                    if (drawableImageView == null) {
                        drawableImageView = new ImageView(getContext());
                        if (asset.allowLetterbox) {
                            drawableImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else {
                            drawableImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        // -1 is MATCH_PARENT, so the drawable view fills this frame.
                        addView(drawableImageView, new FrameLayout.LayoutParams(-1, -1));
                        // addView places the new child on top; this moves the buttons back above
                        // the image.
                        buttonGroup.bringToFront();
                    }
                    drawableImageView.setImageDrawable(asset.drawable);
                    // The background fills any letterbox area around the image: the bitmap's muted
                    // Palette swatch when one is found, otherwise a color resource.
                    // Palette.generate runs synchronously on this thread.
                    if (asset.drawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) asset.drawable;
                        int fallbackColor = getResources().getColor(2131820655);
                        Palette palette = Palette.from(bitmapDrawable.getBitmap()).generate();
                        Palette.Swatch dominantSwatch = palette.getSwatchForTarget(Target.MUTED);
                        int useColor = dominantSwatch == null ? fallbackColor : dominantSwatch.getRgb();
                        drawableImageView.setBackgroundColor(useColor);
                    }
                }
            }
        }
    }

    @Override
    public final View getActionView(int subViewId) {
        // This view exposes no sub-action views, so there is nothing for setOnActionClickListener
        // to attach to.
        return null;
    }

    @Override
    public final void setOnActionClickListener(int subviewId, OnClickListener clickListener) {
        // no-op
    }

    @Override
    public final boolean isActionDisabled(int prevSwp) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Posted instead of run inline, so the asset pick and any addView happen after the
            // current layout pass; it is queued only when the bounds changed.
            post(new Runnable() {
                @Override
                public void run() {
                    AdItemView.this.updateAssetDisplay();
                }
            });
        }
    }

    /**
     * Set on down and cleared on up or cancel; an up that does not follow a down in this view is
     * ignored.
     */
    boolean touchDown;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isConsumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                break;
            case MotionEvent.ACTION_UP:
                if (touchDown) {
                    touchDown = false;
                    // Taps are ignored while FlipboardManager.isMoving() is true.
                    if (!FlipboardManager.sharedInstance.isMoving()) {
                        Ad.HotSpot selectedHotSpot = null;
                        if (hotSpots != null) {
                            // The first rectangle in iteration order that contains the release
                            // point wins, so overlapping spots resolve by map order.
                            for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpots.entrySet()) {
                                RectF rect = entry.getKey();
                                if (rect.contains(event.getX(), event.getY())) {
                                    selectedHotSpot = entry.getValue();
                                    break;
                                }
                            }
                        }
                        if (selectedHotSpot != null) {
                            // A hot spot's own tracking URLs replace the ad-level list from
                            // bindAdAsset.
                            List<String> useClickTrackingUrls = selectedHotSpot.click_tracking_urls != null ? selectedHotSpot.click_tracking_urls : this.clickTrackingUrls;
                            // In the video branch the click is logged and the event consumed even
                            // when the video info has no URL to play.
                            if (selectedHotSpot.video_supported && this.videoInfo != null) {
                                FLAdManager.logAdClick(selectedHotSpot.click_value, useClickTrackingUrls);
                                if (this.videoInfo.url != null) {
                                    VideoUtil.playVideoAd(getContext(), this.videoInfo);
                                }
                                isConsumed = true;
                            } else if (selectedHotSpot.click_url != null) {
                                FLAdManager.openAdLink(getContext(), section, ad, selectedHotSpot.click_url);
                                FLAdManager.logAdClick(selectedHotSpot.click_value, useClickTrackingUrls);
                                isConsumed = true;
                            }
                            // The DFP click is reported for any selected hot spot, including one
                            // that matched neither branch above.
                            if (this.ad.dfpAd != null) {
                                this.ad.dfpAd.performClick(asset.dfp_asset_id);
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (touchDown) {
                    touchDown = false;
                }
                break;
        }
        // A down is reported as handled only through super, so the later up reaches this method
        // only when the superclass claims the gesture, as a clickable view does.
        return isConsumed || super.onTouchEvent(event);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Painted after super.draw, so the rectangles sit over the ad image and the children.
        if (this.hotSpots != null && FLAdManager.showHitRectsForAds()) {
            for (Map.Entry<RectF, Ad.HotSpot> entry : this.hotSpots.entrySet()) {
                canvas.drawRect(entry.getKey(), highlightPaint);
            }
        }
    }

    @Override
    public final void onVisibilityChanged(boolean noResumedActivity, int visibilityPercentage) {
        // The session tracker is updated first; when its session ends it calls onSessionEnded.
        sessionTracker.onVisibilityChanged(noResumedActivity, visibilityPercentage);
        boolean isVisible = noResumedActivity && visibilityPercentage == 0;
        long dwellDuration = 0;
        // Dwell is the time since the previous call: calls at 1000 ms and 3500 ms of elapsed
        // realtime report 2500.
        if (this.lastTrackTime != 0) {
            dwellDuration = SystemClock.elapsedRealtime() - this.lastTrackTime;
        }
        // The returned tracker replaces the field so the next visibility change updates the same
        // tracker.
        moatTracker = MoatHelper.updateMoatTracker(this, moatTracker, ad, isVisible, section, dwellDuration, this.trackingId);
        lastTrackTime = SystemClock.elapsedRealtime();
    }

    /**
     * Field initializers run before the constructor body, so the tracker exists before any
     * visibility callback arrives.
     */
    private final ViewSessionTracker sessionTracker = new ViewSessionTracker(this);

    @Override
    public final void onSessionEnded(long totalVisibleNanoTime) {
        // The visible time is passed on unchanged, and only when the ad has metric values with a
        // viewed entry.
        AdNativeImpressionValues metricValues = ad.getMetricValues();
        if (metricValues != null)
            if (metricValues.viewed != null)
                FLAdManager.logAdMetric(metricValues.viewed, totalVisibleNanoTime);
    }
}
