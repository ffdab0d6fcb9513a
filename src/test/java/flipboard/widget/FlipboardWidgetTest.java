package flipboard.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget shows the signed-in user's cover stories from the server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FlipboardWidgetTest {
    @Rule
    public final ApiServer server = new ApiServer();

    @Test
    public void placedWidgetShowsCoverStoryTitle() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        AppLauncher.writeUser("101");
        AppLauncher.startApp();
        // the manager of an earlier test's application goes with it
        FlipboardWidgetManager.instance = null;
        FlipboardManager.sharedInstance.clearFirstLaunch();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(FlipboardWidgetMedium.class, R.layout.flipboard_widget_compact_medium);
        Section coverStories = FlipboardManager.sharedInstance.currentUser.coverStoriesSection;
        assertTrue(AppLauncher.idleUntil(() -> {
            TextView title = widgets.getViewFor(id).findViewById(R.id.widget_item_title);
            return title != null && coverStories.items != null && coverStories.items.stream()
                    .map(ItemDisplayUtil::getTitleText).anyMatch(title.getText().toString()::equals);
        }, 20000));
    }
}
