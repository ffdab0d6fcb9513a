/*
 * Hosts a compose screen whose form lives in a ComposeFragment and whose toolbar's send button
 * calls send, which forwards to that fragment. onCreate adds the fragment once and finds it again
 * by tag after recreation. Back and up navigation both ask the fragment whether text was typed
 * and, if so, run the same leave action only after the user confirms a data-loss dialog. finish
 * reports the time the screen was active back to the caller as an OK result.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;

public class ComposeActivity extends FlipboardActivity {
    FLToolbar toolbar;
    ComposeFragment composeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An activity already finishing skips its layout and state restore, while still calling
        // super as onCreate requires.
        if (isFinishing() || finishing) {
            super.onCreate(null);
            return;
        }

        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(2131820559);
        setContentView(2130903225);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        toolbar.setDividerEnabled(true);

        // The fragment is added only on first creation; after recreation the fragment manager
        // already holds it, so it is found by the compose tag instead of being added twice.
        if (savedInstanceState == null) {
            composeFragment = new ComposeFragment();
            composeFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(2131886299, composeFragment, "compose").commit();
        } else {
            composeFragment = (ComposeFragment)getSupportFragmentManager().findFragmentByTag("compose");
        }
    }

    /**
     * Takes a View parameter so it can serve as a click handler for the send button, and does
     * nothing before the fragment exists.
     */
    public void send(View button) {
        if (composeFragment != null) {
            composeFragment.send();
        }
    }

    @Override
    public void onBackPressed() {
        if (composeFragment != null && composeFragment.hasTypedText()) {
            // Leaving with typed text requires confirmation; the dialog runs the default back
            // behaviour only on its positive button.
            showDataLossDialog(new Runnable() {
                @Override
                public void run() {
                    ComposeActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void navigateUp() {
        final Runnable navigateAction = new Runnable() {
            @Override
            public void run() {
                // When opened from inside the app, up behaves like back; otherwise the launch
                // screen is started with CLEAR_TOP and SINGLE_TOP and this activity finishes.
                if (launchedByFlipboard) {
                    ComposeActivity.super.onBackPressed();
                } else {
                    Intent lastActivity = LaunchActivity.getLaunchIntent(ComposeActivity.this);
                    lastActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityAndFinish(lastActivity);
                }
            }
        };

        if (composeFragment != null && composeFragment.hasTypedText()) {
            showDataLossDialog(navigateAction);
        } else {
            navigateAction.run();
        }
    }

    final void showDataLossDialog(final Runnable yesAction) {
        FLAlertDialogFragment df = new FLAlertDialogFragment();
        df.setTitle(2131427511);
        df.setMessage(2131427510);
        df.setNegativeButton(2131427497);
        df.setPositiveButton(2131427922);
        // Only the positive button triggers the action; the negative button just closes the dialog
        // and stays on this screen.
        df.dialogListener = new FLDialogAdapter() {
            @Override
            public final void onPositiveClick(DialogFragment fragment) {
                yesAction.run();
            }
        };
        df.show(getSupportFragmentManager(), "data_loss");
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        long activeTime = this.activeTime;
        // Adds the time since the last resume when a resume time is set, so with 30000 ms stored
        // and a resume 5000 ms ago the result carries 35000 ms.
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - resumeTime;
        }
        result.putExtra("extra_result_active_time", activeTime);
        // Every finish reports RESULT_OK with the active time, whether or not anything was sent.
        setResult(Activity.RESULT_OK, result);
        super.finish();
    }

    @Override
    public final String getCurrentScreenName() {
        return "compose";
    }
}
