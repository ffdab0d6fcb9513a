package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.util.ActivityUtil;

/**
 * The launcher. It shows nothing: it opens the first-launch flow while the user has no table of
 * contents yet, else the home screen (tabs on phones, the tile grid on tablets), and closes.
 */
public class LaunchActivity extends FlipboardActivity {
    /** Set on the first-launch screen's intent when the app was installed from a shared link. */
    public static final String EXTRA_REFERRED = "extra_referred";

    public static Intent createIntent(Context context) {
        return new Intent(context, LaunchActivity.class);
    }

    /** The screen the launcher leads to now. */
    public static Intent getLaunchIntent(Context context) {
        Intent intent;
        if (FlipboardManager.sharedInstance.isFirstLaunch()) {
            intent = ActivityUtil.createFlavorIntent(context);
            if (ReferredHandler.referralObservable != null) {
                intent.putExtra(EXTRA_REFERRED, true);
            }
        } else if (FlipboardApplication.instance.isPhoneMode()) {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("key_start_tab", 0);
        } else {
            intent = new Intent(context, TOCActivity.class);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getLaunchIntent(this);
        // Extras given to the launcher (e.g. selection_path) go on to the screen it opens
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    @Override
    public String getCurrentScreenName() {
        return "launch";
    }
}
