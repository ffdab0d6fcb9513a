// Stand-in for the Facebook Audience Network SDK (audience-network-sdk, com.facebook.ads): a native
// ad that never loads; loadAd tells the listener "no fill" (error 1001) at once, so none of its
// content exists and registerViewForInteraction has no views to register.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onError(this, new AdError(1001, "No fill"));
        }
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Would make view and every view inside it open the ad; no ad loads, so none is registered. */
    public void registerViewForInteraction(View view) {
    }

    public String getId() {
        return placementId;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public static final class Image {
        private Image() {
        }

        public String getUrl() {
            return null;
        }

        public int getWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }
    }
}
