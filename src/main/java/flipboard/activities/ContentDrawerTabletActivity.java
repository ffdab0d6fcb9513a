package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.notifications.NotificationSubTabsFragment;
import flipboard.gui.section.ProfileFragmentScrolling;
import flipboard.gui.toc.TocSubTabsFragment;

/**
 * The drawer over the tablet's home: the content guide, or one category (the profile
 * "favorites", the following list "toc" or the notifications) in its panel.
 */
public class ContentDrawerTabletActivity extends ContentDrawerActivity {
    static final String EXTRA_CATEGORY = "extra_category";

    public static void openCategory(Activity activity, String categoryId) {
        openCategoryWithTab(activity, categoryId, -1);
    }

    /** tab picks the page of the following list; -1 keeps the default. */
    public static void openCategoryWithTab(Activity activity, String categoryId, int tab) {
        Intent intent = new Intent(activity, ContentDrawerTabletActivity.class).putExtra(EXTRA_CATEGORY, categoryId);
        if (tab != -1) {
            intent.putExtra("extra_toc_subtab", tab);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_drawer_tablet);
        if (getIntent().getStringExtra(EXTRA_CATEGORY) == null) {
            setupContentDrawer(savedInstanceState);
        } else {
            findViewById(R.id.content_drawer).setVisibility(View.GONE);
            if (savedInstanceState == null) {
                showCategory();
            }
        }
    }

    final void showCategory() {
        Fragment fragment;
        switch (getIntent().getStringExtra(EXTRA_CATEGORY)) {
            case "content_drawer_category_favorites":
                fragment = ProfileFragmentScrolling.newInstance();
                break;
            case "content_drawer_category_toc":
                fragment = new TocSubTabsFragment();
                break;
            case "content_drawer_category_notifications":
                fragment = new NotificationSubTabsFragment();
                break;
            default:
                return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_drawer_category, fragment).commit();
        fragment.setUserVisibleHint(true);
    }

    /** An account made in the drawer: the category is shown anew for it. */
    public void onAccountCreated() {
        showCategory();
    }

    /** A tap beside the panel closes the drawer. */
    public void onClickOutside(View v) {
        finishWithTransition();
    }

    @Override
    public void finishWithTransition() {
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public String getCurrentScreenName() {
        return "content_drawer";
    }
}
