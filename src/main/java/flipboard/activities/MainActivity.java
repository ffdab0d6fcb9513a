package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.personal.TabPagerAdapter;
import flipboard.io.NetworkManager;
import flipboard.util.EducationUtil;
import flipboard.util.FlipboardUtil;

/**
 * Phone home: the five tabs of TabPagerAdapter (home feed, following, search, notifications, profile)
 * under a tab bar. key_start_tab picks the tab to show.
 */
public class MainActivity extends FlipboardActivity {
    ViewPager pager;
    TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = (ViewPager) findViewById(R.id.main_pager);
        tabs = (TabLayout) findViewById(R.id.main_tabs);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), getIntent().getStringExtra("flipboard_nav_from"));
        pager.setOffscreenPageLimit(adapter.getCount() - 1);
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);
        for (int i = 0; i < adapter.getCount(); i++) {
            tabs.getTabAt(i).setIcon(adapter.getPageIcon(i));
        }
        handleIntent(getIntent());
        if (!FlipboardUtil.isDebugBuild() && NetworkManager.instance.isReachable()) {
            checkForceUpgrade();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        flipboardManager.showUpdateOrRatingPrompt(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        pager.setCurrentItem(intent.getIntExtra("key_start_tab", pager.getCurrentItem()), false);
        if (intent.getBooleanExtra("show_new_magazine_education", false) && EducationUtil.shouldShowContributeEducation()) {
            EducationUtil.showContributeEducation(this);
        }
    }

    /** A content guide brick in the search tab */
    public void onBrickClicked(View brickView) {
        GenericFragmentActivity.openBrick(this, brickView);
    }

    /** The audio control of the home feed's scrubber */
    public void onAudioControlClicked(View v) {
        startActivity(new Intent(this, AudioPlayerActivity.class));
    }

    @Override
    public String getCurrentScreenName() {
        return "main";
    }
}
