// Stand-in for the Facebook SDK (facebook-core, com.facebook), for the facebook-messenger library,
// which asks it for the app's Facebook id when it answers Messenger. The app has none here.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static String getApplicationId() {
        return null;
    }
}
