// Stand-in for the Moat analytics SDK (com.moat.analytics.mobile): measures how an ad view is seen
// and reports it to Moat. Nothing is measured or sent here.
package com.moat.analytics.mobile;

import android.view.View;

import java.util.Map;

public class NativeDisplayTracker {
    public NativeDisplayTracker(View adView) {
    }

    /** Tracks the ad with these ids (campaign, order, ad). */
    public void track(Map<String, String> adIds) {
    }
}
