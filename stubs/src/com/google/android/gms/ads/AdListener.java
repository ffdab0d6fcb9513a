// Stand-in for Google Mobile Ads (play-services-ads, com.google.android.gms.ads): told how an ad
// load went.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
