package flipboard.model;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * An ad from the ad server. ad_type tells its kind: "native..." ads come with an item, "full-page..."
 * ads with image assets, "no_ad" holds only tracking. "native_facebook" and "full-page-dfp" are
 * filled in from a third-party network.
 */
public class Ad extends JsonSerializable {
    public int ad_id;
    public String ad_type;
    public int campaign_id;
    public int order_id;
    public String impression_value;
    public String click_value;
    public List<String> impression_tracking_urls;
    public List<String> click_tracking_urls;
    public FeedItem item;
    public List<Asset> assets;
    public ButtonInfo button_info;
    public VideoInfo video_info;
    public AdNativeImpressionValues metric_values;
    public int min_pages_before_shown;
    public int min_items_before_shown;
    /**
     * Seconds the ad stays valid after it is received; 0 means it does not expire.
     */
    public int ttl;
    public String dfp_unit_id;
    public String dfp_template_id;
    public String placement_id;
    public transient NativeCustomTemplateAd dfpAd;
    private transient long time;
    private transient int page;

    public boolean isNative() {
        return ad_type != null && ad_type.startsWith("native");
    }

    public boolean isFullPage() {
        return ad_type != null && ad_type.startsWith("full-page");
    }

    public boolean isNoAd() {
        return "no_ad".equals(ad_type);
    }

    public boolean isThirdPartyNetworkAd() {
        return "native_facebook".equals(ad_type) || "full-page-dfp".equals(ad_type);
    }

    /**
     * A native ad needs an item and a full-page ad assets, unless a third-party network fills
     * them in. A no_ad is valid too.
     */
    public boolean isValid() {
        if (isNative()) {
            return item != null || isThirdPartyNetworkAd();
        } else if (isFullPage()) {
            return (assets != null && !assets.isEmpty()) || isThirdPartyNetworkAd();
        }
        return isNoAd();
    }

    public boolean isExpired(long now) {
        return ttl > 0 && now - time > ttl * 1000L;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getImpressionValue() {
        return impression_value;
    }

    public AdNativeImpressionValues getMetricValues() {
        return metric_values;
    }

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    /**
     * The asset whose shape is closest to width x height, the larger one on a tie. With
     * requireContent, assets with neither a URL nor a drawable are passed over.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean requireContent) {
        Asset best = null;
        if (assets != null && width > 0 && height > 0) {
            float ratio = (float) width / height;
            float bestDiff = Float.MAX_VALUE;
            for (Asset asset : assets) {
                if (asset.width <= 0 || asset.height <= 0 || requireContent && asset.url == null && asset.drawable == null) {
                    continue;
                }
                float diff = Math.abs((float) asset.width / asset.height - ratio);
                if (diff < bestDiff || diff == bestDiff && asset.width > best.width) {
                    best = asset;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    public static class Asset extends JsonSerializable {
        public String url;
        public int width;
        public int height;
        public boolean allowLetterbox;
        public String dfp_asset_id;
        public List<HotSpot> hot_spots;
        public transient Drawable drawable;

        /**
         * The asset is letterboxed (fit inside) when allowLetterbox is set, else cropped to fill.
         */
        public float getScaleFactor(int viewWidth, int viewHeight) {
            float x = (float) viewWidth / width;
            float y = (float) viewHeight / height;
            return allowLetterbox ? Math.min(x, y) : Math.max(x, y);
        }

        /**
         * The hot spot's rectangle on the view, with the scaled asset centered in it.
         */
        public RectF getHotspotScreenRectF(HotSpot hotSpot, float scaleFactor, int viewWidth, int viewHeight) {
            float left = (viewWidth - width * scaleFactor) / 2 + hotSpot.x * scaleFactor;
            float top = (viewHeight - height * scaleFactor) / 2 + hotSpot.y * scaleFactor;
            return new RectF(left, top, left + hotSpot.width * scaleFactor, top + hotSpot.height * scaleFactor);
        }
    }

    public static class HotSpot extends JsonSerializable {
        public int x;
        public int y;
        public int width;
        public int height;
        public String click_url;
        public String click_value;
        public List<String> click_tracking_urls;
        public boolean video_supported;
    }

    /** The button shown over an ad: its label and where a tap goes. */
    public static class ButtonInfo extends JsonSerializable {
        public String text;
        public String click_url;
        public String click_value;
    }

    public static class VideoInfo extends JsonSerializable {
        public String url;
        public boolean vertical;
        public String clickValue;
        public List<String> clickTrackingUrls;
        public AdNativeImpressionValues metric_values;
    }
}
