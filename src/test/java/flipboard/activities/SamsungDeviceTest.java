package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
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
import org.robolectric.annotation.Config;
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

    @Test
    @Config(qualifiers = "xhdpi")
    public void signInLabelsKeepTheirSizeAndSitInsideTheirButtons() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        AppLauncher.writeSettings(server.baseUrl());
        AppLauncher.startApp();
        AccountSelectionActivity activity = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
        AppLauncher.screenshot(activity, new File("target/screenshots/sign-in-on-samsung.png"));
        // the title's 22sp, the Google button's label centred within the button's own padding
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, activity.getResources().getDisplayMetrics()), activity.titleTextView.getTextSize(), 0.5f);
        Button google = (Button) activity.googleSsoButton;
        Button plain = new Button(activity);
        assertEquals(plain.getGravity(), google.getGravity());
        assertEquals(plain.getPaddingTop(), google.getPaddingTop());
        assertEquals(plain.getPaddingLeft(), google.getPaddingLeft());
    }

    @Test
    public void createMagazineKeepsTheLayoutsHiddenAndDisabledViews() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        AppLauncher.writeSettings(server.baseUrl());
        AppLauncher.startApp();
        CreateMagazineActivity activity = Robolectric.buildActivity(CreateMagazineActivity.class).setup().get();
        // the share row waits for the magazine, the next button for a title
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.share_link_text).getVisibility());
        assertFalse(activity.nextButton.isEnabled());
    }
}
