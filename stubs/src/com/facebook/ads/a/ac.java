// Stand-in for the Facebook Audience Network SDK (audience-network-sdk, com.facebook.ads.a.ac, an
// internal class named as its caller NativeAdItemView uses it): the part of a native ad that finds
// and registers the views a user can tap. With no ad loaded there is nothing to register.
package com.facebook.ads.a;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ac {
    /** Adds view and all views inside it to views. */
    public void a(List<View> views, View view) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                a(views, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Would make the clickable views of adView open the ad; no ad ever loads, so none is registered. */
    public void a(View adView, List<View> clickableViews) {
    }
}
