/*
 * Hosts a tablet search screen inside the content drawer and feeds search terms from launching
 * intents into the search view. onCreate builds the layout and drawer before handling the starting
 * intent, and onNewIntent sends intents for a running instance down the same path. The search
 * view's state follows the activity's save and restore cycle, and the view is destroyed with the
 * activity. Exits through back press or an outside tap finish with the same fade pair.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.FLSearchView;

public class SearchTabletActivity extends ContentDrawerActivity {
    protected FLSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_tablet);
        searchView = (FLSearchView) findViewById(R.id.search_view);
        setupContentDrawer(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected final void onBackHandled() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // The search view gets the back press first; the activity closes only when the view
        // reports it did not consume it.
        if (!searchView.consumeBackPress()) {
            finishWithTransition();
        }
    }

    public void onClickOutside(View v) {
        finishWithTransition();
    }

    @Override
    public final void finishWithTransition() {
        finish();
        // Called right after finish() so the fade pair replaces the default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        searchView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        searchView.restoreState(savedInstanceState);
    }

    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // An intent without the search_requested flag leaves the current query alone; a
            // flagged intent with no term clears it.
            if (extras.getBoolean("search_requested")) {
                String searchTerm = extras.getString("search_term");
                if (searchTerm != null) {
                    searchView.setSearchQuery(searchTerm);
                } else {
                    searchView.clearSearchQuery();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchView.destroy();
    }

    @Override
    public final String getCurrentScreenName() {
        return "search_tablet";
    }
}
