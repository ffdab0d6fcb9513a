// Stand-in for the Facebook Audience Network SDK (audience-network-sdk, com.facebook.ads): told how
// an ad load went and of clicks on a loaded ad.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
