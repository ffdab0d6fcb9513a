package flipboard.activities;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.FrameLayout;

import flipboard.app.R;

/**
 * The settings screen: the section pref_section_key of FLPreferenceFragment (0 general, 1
 * notifications, 2 advanced, 3 content cache, 4 internal, 5 labs, 6 logs, 7 experiments), opened
 * at pref_dialog when given. A section opened from inside (the broadcast fl_settings_change) goes
 * on top of the shown one, and back returns to it with the result a section left pending.
 */
public class SettingsActivity extends FlipboardActivity {
    int pendingRequestCode;
    int pendingResultCode;
    boolean hasPendingResult;

    private final BroadcastReceiver sectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSection(intent, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.settings_content);
        setContentView(content);
        if (savedInstanceState == null) {
            showSection(getIntent(), false);
        }
        registerReceiver(sectionReceiver, new IntentFilter("fl_settings_change"));
    }

    private void showSection(Intent intent, boolean onTop) {
        Fragment fragment = FLPreferenceFragment.newInstance(intent.getIntExtra("pref_section_key", 0), intent.getStringExtra("pref_dialog"));
        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.settings_content, fragment);
        if (onTop) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().popBackStackImmediate()) {
            if (hasPendingResult) {
                hasPendingResult = false;
                getFragmentManager().findFragmentById(R.id.settings_content).onActivityResult(pendingRequestCode, pendingResultCode, null);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Screens the sections start through this activity (service settings) answer here
        Fragment fragment = getFragmentManager().findFragmentById(R.id.settings_content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(sectionReceiver);
        super.onDestroy();
    }

    @Override
    public String getCurrentScreenName() {
        return "settings";
    }
}
