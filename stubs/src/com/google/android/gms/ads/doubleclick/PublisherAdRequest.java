// Stand-in for Google Mobile Ads (play-services-ads, com.google.android.gms.ads.doubleclick): an ad
// request.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
