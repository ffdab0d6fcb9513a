/*
 * Result observer for Flap requests that treats a service error as a plain failure by default and
 * can prompt the user to log back into a service. Subclasses supply the activity through
 * getActivity. showRelogin moves to the main thread, looks up the activity there and shows nothing
 * unless it is resumed. For facebook it adds an authentication fragment over the content view and
 * wires this observer into it; any other service opens the generic login activity.
 */
package flipboard.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import flipboard.activities.FacebookAuthenticateFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

public abstract class ServiceReloginObserver implements Flap.TypedResultObserver<Map<String, Object>> {

    /**
     * May return null, in which case showRelogin does nothing.
     */
    protected abstract FlipboardActivity getActivity();

    /** The service refused the request; by default it counts as a failure. */
    public void notifyServiceError(String errorName, String errorMessage) {
        notifyFailure(errorMessage);
    }

    public void showRelogin(final String service, final String errorMessage) {
        // Fragment transactions and activity starts run on the main thread, and getActivity is
        // called when the task runs, not when showRelogin is called.
        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = getActivity();
                // The prompt is dropped, not queued, when there is no activity or it is not
                // resumed.
                if (activity == null || !activity.resumed) {
                    return;
                }

                Fragment screen = null;
                if ("facebook".equals(service)) {
                    Bundle args = new Bundle();
                    args.putSerializable("fragmentAction", FacebookAuthenticateFragment.FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE);
                    args.putSerializable("errorMessage", errorMessage);
                    args.putBoolean("requestingPublishPermissions", true);
                    screen = new FacebookAuthenticateFragment();
                    screen.setArguments(args);
                    FacebookAuthenticateFragment facebookFragment = (FacebookAuthenticateFragment) screen;
                    // The fragment gets this observer so it can report back. The error message is
                    // passed both in the arguments and directly on the field.
                    facebookFragment.reloginObserver = ServiceReloginObserver.this;
                    facebookFragment.errorMessage = errorMessage;
                }
                if (screen != null) {
                    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
                } else {
                    Intent intent = new Intent(activity, ServiceLoginActivity.class);
                    intent.putExtra("service", service);
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                    activity.startActivity(intent);
                }
            }
        });
    }

}
