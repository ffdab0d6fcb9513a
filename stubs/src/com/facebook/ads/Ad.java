// Stand-in for the Facebook Audience Network SDK (audience-network-sdk, com.facebook.ads): an ad.
package com.facebook.ads;

public interface Ad {
}
