package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import flipboard.app.R;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;
import flipboard.util.ActivityUtil;
import flipboard.util.FixSamsungCrashFactory;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

/** On a device that reports Samsung, the app's screens inflate through the app's own factory. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SamsungDeviceTest {
    @Rule
    public final ApiServer server = new ApiServer();

    @Test
    public void aboutScreenInflatesAndItsButtonsOpenTheirPages() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        AppLauncher.writeSettings(server.baseUrl());
        AppLauncher.startApp();
        // Settings → About
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, ActivityUtil.createSettingsIntent(RuntimeEnvironment.getApplication(), 0, null)).setup().get();
        Intent about = ((FLPreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content)).findPreference("pref_about").getIntent();
        Activity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(activity.getLayoutInflater().getFactory2() instanceof FixSamsungCrashFactory);
        AppLauncher.screenshot(activity, new File("target/screenshots/about-on-samsung.png"));

        // the last button of the column names its handler in the layout (android:onClick)
        ViewGroup column = (ViewGroup) activity.findViewById(R.id.flipboard_version).getParent();
        Button licences = (Button) column.getChildAt(column.getChildCount() - 1);
        assertEquals("Open-source licences", licences.getText().toString());
        licences.performClick();
        assertEquals(GenericFragmentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
