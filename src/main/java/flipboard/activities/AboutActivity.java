package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.gui.FLTextView;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;

public class AboutActivity extends FlipboardActivity {
    FLTextView flipboardVersion;
    FLTextView flipboardCopyright;
    FLTextView buildDate;
    FLTextView udid;
    FLTextView userId;
    private int tapCount;
    private float touchDownX, touchDownY;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When the activity is already finishing, setup is skipped and the bound fields stay null.
        if (isFinishing()) {
            return;
        }
        setContentView(2130903066);
        // Must follow setContentView, because the binder finds these views in the inflated layout
        // and throws if one is missing.
        ButterKnife.bind(this);
        flipboardVersion.setText(Format.format("%s %s", getString(2131428312), FlipboardApplication.getVersionName()));
        flipboardCopyright.setText(Format.format("%s", getString(2131427435)));
        StringBuilder buildDateString = new StringBuilder();
        // Produces "<build date>, <build number>, release", with ", <buildInfo>" added when build
        // info exists.
        buildDateString.append(AndroidUtil.getBuildDate((Context) this)).append(", ")
                .append(FlipboardApplication.getBuildNumber()).append(", ");

        buildDateString.append("release");

        if (flipboardManager.buildInfo != null) {
            buildDateString.append(", ").append(flipboardManager.buildInfo);
        }
        buildDate.setText(buildDateString.toString());

        udid.setText(flipboardManager.udid);
        User currentUser = flipboardManager.currentUser;
        String uid = null;
        if (currentUser != null) {
            uid = currentUser.uid;
        }
        // The user id view is hidden whether or not a user is signed in.
        userId.setVisibility(View.GONE);
    }

    public void openTermsOfUse(View v) {
        // With no URL in config, the tap does nothing.
        String termsOfUseURLString = flipboardManager.getConfigSettings().TermsOfUseURLString;
        if (termsOfUseURLString != null) {
            FlipboardUtil.openUrl(this, termsOfUseURLString);
        }
    }

    public void openPrivacy(View v) {
        String privacyPolicyUrlString = flipboardManager.getConfigSettings().PrivacyPolicyURLString;
        if (privacyPolicyUrlString != null) {
            FlipboardUtil.openUrl(this, privacyPolicyUrlString);
        }
    }

    public void openLicenses(View v) {
        ActivityUtil.openLicenses(this, "about");
    }

    @Override
    public final String getCurrentScreenName() {
        return "about";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ACTION_MASK strips the pointer index, so only primary down and up events match these
        // cases.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Every primary touch-down adds one to the count and records where it started.
                tapCount++;
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                break;

            case MotionEvent.ACTION_UP:
                boolean consume = true;
                // Step one is a drag straight down. For example, down at (200,100) and up at
                // (220,600) has 20 px of sideways drift and 500 px downward. The count stays 1 and
                // the event is dispatched normally.
                if (tapCount == 1 && Math.abs(ev.getX() - touchDownX) < 50 && ev.getY() > touchDownY + 400) {
                    return super.dispatchTouchEvent(ev);
                }
                // Step two is a right swipe of over 100 px with under 50 px vertical drift. It is
                // consumed and the count stays at 2.
                if (tapCount == 2 && Math.abs(ev.getY() - touchDownY) < 50 && ev.getX() > touchDownX + 100) {
                    return consume;
                }
                // A third swipe to the right opens the about page
                if (tapCount == 3 && Math.abs(ev.getY() - touchDownY) < 50 && ev.getX() > touchDownX + 100) {
                    FlipboardUtil.launchUrl(this, "http://shortlink.example/about-android", null);
                }
                // Any release that doesn't continue the sequence resets the count to 0. If the
                // count was above 1, that release is consumed.
                if (tapCount > 1) {
                    tapCount = 0;
                    return consume;
                } else {
                    tapCount = 0;
                }
                break;

            default:
                break;
        }
        // During the second and third touches the count is above 1, so those events are consumed.
        // Otherwise the result of normal dispatch is returned.
        if (tapCount > 1 || super.dispatchTouchEvent(ev)) {
            return true;
        } else {
            return false;
        }
    }
}
