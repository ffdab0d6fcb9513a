/*
 * Shows a service list by placing one fragment, built from four string extras of the launching
 * intent, into the layout's container.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.personal.ServiceListFragment;

public class ServiceListActivity extends FlipboardActivity {

    View fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        ServiceListFragment f = ServiceListFragment.newInstance(
                intent.getStringExtra("key_account_id"),
                intent.getStringExtra("key_pagekey"),
                intent.getStringExtra("key_title"),
                intent.getStringExtra("key_section_list_item")
        );

        // The fragment is built on every creation but added only on a fresh start. After
        // recreation the fragment manager restores the earlier one, and adding again would stack a
        // duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(fragmentContainer.getId(), f, "SERVICE_LIST")
                    .commit();
        }
    }

    @Override
    public final String getCurrentScreenName() {
        return "service_list";
    }
}
