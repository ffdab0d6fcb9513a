/*
 * Builds two FLToolbar instances from the activity_test_view layout. The main one becomes the
 * support action bar, with navigation options and a follow control bound to a fixed section. The
 * second shows a long title, a section button and a menu with a white-tinted, always-visible Test
 * item. Each menu click on that second toolbar or on the options menu just shows a toast with the
 * item's title.
 */
package flipboard.activities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ColorFilterUtil;

// Screen for trying out toolbar configurations.
public class TestActivity extends FlipboardActivity {

    @Override
    public final String getCurrentScreenName() {
        return "test";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_view);

        FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOptions(true, false);
        toolbar.setBackgroundColor(getResources().getColor(R.color.brand_white));
        // The follow control is bound to a section fetched or created for that fixed id.
        toolbar.setFollowSection(FlipboardManager.sharedInstance.currentUser.getOrCreateSection("259206932"), "somewhere_out_there");

        FLToolbar testToolbar = (FLToolbar) findViewById(R.id.test_toolbar);
        testToolbar.setBackgroundColor(getResources().getColor(R.color.facebook));
        testToolbar.setTitle("Hello! This is going to be really long now");
        testToolbar.addSectionButton(null, null, "World");
        testToolbar.inflateMenu(2131951618);
        MenuItem testItem = testToolbar.getMenu().add("Test");
        testItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable icon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.icon_share_instapaper, null);
        // Tinted white here, whereas onCreateOptionsMenu sets the same drawable by resource id
        // without a filter.
        icon.setColorFilter(ColorFilterUtil.createColorFilter(Color.WHITE));
        testItem.setIcon(icon);
        // The listener only shows a toast and returns true, so the click counts as handled.
        testToolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                Toast.makeText(TestActivity.this, "Clicked " + menuItem.getTitle(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Test item is added after the inflated items and is always shown as an action.
        getMenuInflater().inflate(2131951626, menu);
        MenuItem testItem = menu.add("Test");
        testItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        testItem.setIcon(R.drawable.icon_share_instapaper);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is consumed here, and the base handler is never called.
        Toast.makeText(this, "Clicked " + item.getTitle(), Toast.LENGTH_SHORT).show();
        return true;
    }

}
