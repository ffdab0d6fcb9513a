package flipboard.model;

import android.graphics.drawable.Drawable;

import flipboard.json.JsonSerializable;

/**
 * An image in up to four sizes. original_hints holds comma-separated hints from the server, e.g.
 * "nocrop", "graphic", "still".
 */
public class Image extends JsonSerializable {
    public String smallURL;
    public String mediumURL;
    public String largeURL;
    public String xlargeURL;
    public String videoURL;
    public String original_hints;
    public int original_width;
    public int original_height;
    public int[] dominantColors;
    public boolean canSaveImage = true;
    private transient Drawable drawable;

    public Image() {
    }

    public Image(String smallURL, String mediumURL, String largeURL, String xlargeURL, String videoURL, String original_hints) {
        this.smallURL = smallURL;
        this.mediumURL = mediumURL;
        this.largeURL = largeURL;
        this.xlargeURL = xlargeURL;
        this.videoURL = videoURL;
        this.original_hints = original_hints;
    }

    /**
     * The URL to use when no size is asked for: medium first, then large, small and xlarge.
     */
    public String getImage() {
        return mediumURL != null ? mediumURL : largeURL != null ? largeURL : smallURL != null ? smallURL : xlargeURL;
    }

    public String getSmallURL() {
        return smallURL;
    }

    public String getMediumURL() {
        return mediumURL;
    }

    public String getLargeURL() {
        return largeURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public String getSmallestAvailableUrl() {
        return smallURL != null ? smallURL : mediumURL != null ? mediumURL : largeURL != null ? largeURL : xlargeURL;
    }

    public String getLargestAvailableUrl() {
        return xlargeURL != null ? xlargeURL : largeURL != null ? largeURL : mediumURL != null ? mediumURL : smallURL;
    }

    /**
     * The smallest size that covers the larger side asked for (small up to 240, medium up to 500,
     * large up to 1024 pixels, xlarge above), else the next larger one there is, else the largest.
     */
    public String getBestFitUrl(int width, int height) {
        String[] urls = {smallURL, mediumURL, largeURL, xlargeURL};
        int side = Math.max(width, height);
        int i = side <= 240 ? 0 : side <= 500 ? 1 : side <= 1024 ? 2 : 3;
        for (int j = i; j < urls.length; j++) {
            if (urls[j] != null) {
                return urls[j];
            }
        }
        return getLargestAvailableUrl();
    }

    public int getOriginal_width() {
        return original_width;
    }

    public int getOriginal_height() {
        return original_height;
    }

    public String getOriginal_hints() {
        return original_hints;
    }

    /** Empty when the server named none. */
    public int[] getDominantColors() {
        return dominantColors != null ? dominantColors : new int[0];
    }

    public boolean getCanSaveImage() {
        return canSaveImage;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public boolean hasValidUrl() {
        return getImage() != null;
    }

    public boolean hasValidDimensions() {
        return original_width > 0 && original_height > 0;
    }

    /**
     * Width over height, 0 without valid dimensions.
     */
    public float aspectRatio() {
        return hasValidDimensions() ? (float) original_width / original_height : 0;
    }

    public boolean isLandscape() {
        return original_width > original_height;
    }

    private boolean hasHint(String hint) {
        return original_hints != null && original_hints.contains(hint);
    }

    public boolean noCrop() {
        return hasHint("nocrop");
    }

    public boolean isGraphic() {
        return hasHint("graphic");
    }

    public boolean isStill() {
        return hasHint("still");
    }

    /**
     * A cover shows the image cropped to the screen.
     */
    public boolean canShowOnCover() {
        return hasValidUrl() && !noCrop();
    }

    /**
     * Full bleed crops the image to fill its area.
     */
    public boolean canShowFullBleed() {
        return !noCrop();
    }
}
