/*
 * Reacts to a Status from the helper's client on behalf of one activity. Subscribers receive the
 * same null value on success and on failure, so they cannot tell the outcome from the event
 * itself.
 */
package flipboard.service;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Turns a sign-in status into a signInResults event. The only exception is a launched resolution,
 * whose outcome returns to the activity under saveRequestCode.
 */
public class GoogleApiHelperSignInResultCallback implements ResultCallback {
    final Activity activity;
    final GoogleApiHelper helper;

    public GoogleApiHelperSignInResultCallback(GoogleApiHelper helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public final void onResult(Result result) {
        Status status = (Status) result;
        if (status.isSuccess()) {
            this.helper.signInResults.onNext(null);
        } else {
            // A failure with no resolution, or one whose resolution intent cannot be sent, falls
            // through to the null event below.
            if (status.hasResolution()) {
                try {
                    status.startResolutionForResult(this.activity, this.helper.saveRequestCode);
                    return;
                } catch (IntentSender.SendIntentException e) {
                }
            }
            this.helper.signInResults.onNext(null);
        }
    }
}
