package flipboard.gui.section.item;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Asks the user to rate the app: "rate" opens the app's store page (and it is not asked again),
 * "later" hides the prompt (FlipboardManager.showUpdateOrRatingPrompt waits before the next).
 */
public class RateMeItemView extends PageboxList {
    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.item_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit("rate");
                FlipboardManager.sharedInstance.settingsPrefs.edit().putBoolean("rate_me_rated", true).apply();
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // no app on this device can open the store page
                }
            }
        });
        findViewById(R.id.item_button_later).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit("later");
                FlipboardManager.sharedInstance.settingsPrefs.edit().putLong("rate_me_later_time", System.currentTimeMillis()).apply();
                setVisibility(INVISIBLE);
            }
        });
    }

    private static void submit(String choice) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                .set(UsageEvent.CommonEventData.type, "rate_app")
                .set(UsageEvent.CommonEventData.method, choice)
                .submit();
    }
}
