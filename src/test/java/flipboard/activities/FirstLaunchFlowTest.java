package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import flipboard.abtest.PseudoRandom;
import flipboard.app.R;
import flipboard.gui.TopicTagView;
import flipboard.gui.firstrun.FirstRunView;
import flipboard.model.FeedItem;
import flipboard.model.FirstRunSection;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;
import flipboard.toolbox.AndroidUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * First launch on a phone: the cover, the topic picker, "Done" (the device-date check, sign-up,
 * the first table of contents from the server) and home.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FirstLaunchFlowTest {
    static final String TECHNOLOGY = "flipboard/topic%2Ftechnology";
    static final String SCIENCE = "flipboard/topic%2Fscience";

    @Rule
    public final ApiServer server = new ApiServer();

    @Test
    public void twoTopicsAndDoneFollowThemAndOpenHomeWithTheirItems() throws Exception {
        TopicMagazinePickerFragment picker = openTopicPicker();
        Activity pickerActivity = picker.getActivity();
        pick(picker, "Technology");
        pick(picker, "Science");
        picker.bottomDoneButton.performClick();

        // A new user signs up before the first table of contents is built
        Intent signUp = shadowOf(pickerActivity).getNextStartedActivity();
        assertEquals(AccountSelectionActivity.class.getName(), signUp.getComponent().getClassName());
        assertFalse(signUp.getBooleanExtra("extra_login_only", true));
        FlipboardManager.sharedInstance.createAccount("secret-42", "reader@example.com", "New Reader", null, null, "first_launch", (sender, message, data) -> { });
        assertTrue(AppLauncher.idleUntil(() -> !FlipboardManager.sharedInstance.currentUser.isAnonymous(), 10000));
        shadowOf(pickerActivity).receiveResult(signUp, Activity.RESULT_OK, new Intent());

        assertTrue(AppLauncher.idleUntil(pickerActivity::isFinishing, 20000));
        User user = FlipboardManager.sharedInstance.currentUser;
        assertEquals(Set.of(TECHNOLOGY, SCIENCE), followed());
        assertFalse(FlipboardManager.sharedInstance.isFirstLaunch());
        // The relaunch leads home, whose cover stories come from the two topics
        Activity home = follow(shadowOf(pickerActivity).getNextStartedActivity());
        assertEquals(MainActivity.class, home.getClass());
        assertFalse(user.coverStoriesSection.items.isEmpty());
        for (FeedItem item : user.coverStoriesSection.items) {
            assertTrue(item.id, item.id.startsWith("technology-") || item.id.startsWith("science-"));
        }
    }

    @Test
    public void doneWithNothingPickedIsRefused() throws Exception {
        TopicMagazinePickerFragment picker = openTopicPicker();
        picker.bottomDoneButton.performClick();
        AppLauncher.idle();

        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(View.GONE, picker.bottomBarContainer.getVisibility());
        assertFalse(picker.getActivity().isFinishing());
        assertNull(shadowOf(picker.getActivity()).getNextStartedActivity());
        assertTrue(followed().isEmpty());
    }

    @Test
    public void deviceDateBeforeBuildDateShowsWarningAndDoesNotFinish() throws Exception {
        TopicMagazinePickerFragment picker = openTopicPicker();
        pick(picker, "Technology");
        pick(picker, "Science");
        // The build is a day ahead of the device's clock
        File build = new File(AndroidUtil.class.getResource("AndroidUtil.class").toURI());
        long built = build.lastModified();
        assertTrue(build.setLastModified(System.currentTimeMillis() + 24 * 60 * 60 * 1000L));
        try {
            picker.bottomDoneButton.performClick();
            AppLauncher.idle();
        } finally {
            build.setLastModified(built);
        }

        assertNotNull(picker.getFragmentManager().findFragmentByTag("date"));
        assertFalse(picker.getActivity().isFinishing());
        assertNull(shadowOf(picker.getActivity()).getNextStartedActivity());
        assertTrue(FlipboardManager.sharedInstance.isFirstLaunch());
        assertTrue(followed().isEmpty());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void tabletCategoryGridDoneFollowsThePicksAndOpensHome() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        Activity grid = AppLauncher.launch();
        assertEquals(FirstLaunchCategoryPickerActivity.class, grid.getClass());
        AppLauncher.find(grid.getWindow().getDecorView(), FirstRunView.class).flipNext();
        tile(grid, "Technology").performClick();
        tile(grid, "Travel").performClick();
        tile(grid, "Science").performClick();
        tile(grid, "Travel").performClick();
        grid.findViewById(R.id.select_categories_done_button).performClick();

        Intent signUp = shadowOf(grid).getNextStartedActivity();
        assertEquals(AccountSelectionActivity.class.getName(), signUp.getComponent().getClassName());
        FlipboardManager.sharedInstance.createAccount("secret-42", "reader@example.com", "New Reader", null, null, "first_launch", (sender, message, data) -> { });
        assertTrue(AppLauncher.idleUntil(() -> !FlipboardManager.sharedInstance.currentUser.isAnonymous(), 10000));
        shadowOf(grid).receiveResult(signUp, Activity.RESULT_OK, new Intent());

        assertTrue(AppLauncher.idleUntil(grid::isFinishing, 20000));
        assertEquals(Set.of(TECHNOLOGY, SCIENCE), followed());
        Activity home = follow(shadowOf(grid).getNextStartedActivity());
        assertEquals(TOCActivity.class, home.getClass());
        assertTrue(AppLauncher.visibleTexts(home).containsAll(List.of("Technology", "Science")));
    }

    /** From the launcher to the topic picker, by "continue" on the cover, with the server's config in. */
    private TopicMagazinePickerFragment openTopicPicker() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        // The system's connectivity broadcast, then the server's config
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.getConfigSettings().MinimumTopicPickerCount == 2, 20000));
        Activity cover = AppLauncher.launch();
        assertEquals(FirstLaunchCoverActivity.class, cover.getClass());
        // A device outside the sign-up-first experiment group (buckets 1-10 of test 241)
        String udid = "device";
        for (int i = 0; PseudoRandom.isInBucketRange(241, udid, 100, 1, 10); i++) {
            udid = "device" + i;
        }
        FlipboardManager.sharedInstance.udid = udid;
        cover.findViewById(R.id.continue_view).performClick();
        GenericFragmentActivity activity = (GenericFragmentActivity) follow(shadowOf(cover).getNextStartedActivity());
        TopicMagazinePickerFragment picker = (TopicMagazinePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("generic_fragment_type");
        assertTrue(AppLauncher.idleUntil(() -> tag(picker.cloud, "Science") != null, 10000));
        return picker;
    }

    /** The sections the user follows, besides the cover stories every user has. */
    private static Set<String> followed() {
        User user = FlipboardManager.sharedInstance.currentUser;
        Set<String> followed = new HashSet<>();
        for (Section section : user.sections) {
            if (section != user.coverStoriesSection) {
                followed.add(section.sectionData.remoteid);
            }
        }
        return followed;
    }

    private static void pick(TopicMagazinePickerFragment picker, String title) {
        tag(picker.cloud, title).performClick();
        AppLauncher.idle();
    }

    private static TopicTagView tag(View view, String title) {
        if (view instanceof TopicTagView && view.isShown() && title.contentEquals(((TopicTagView) view).getText())) {
            return (TopicTagView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            TopicTagView found = tag(((android.view.ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The category grid's tile of the given title. */
    private static View tile(Activity grid, String title) {
        for (FirstRunSection section : FlipboardManager.sharedInstance.getFirstLaunchConfig().SectionsToChooseFrom) {
            if (title.equals(section.title)) {
                return grid.getWindow().getDecorView().findViewWithTag(section);
            }
        }
        return null;
    }

    /** Runs the screen the intent opens and those it hands on to; returns the one that stays. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        for (int i = 0; intent != null && i < 5; i++) {
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().visible().get();
            AppLauncher.idle();
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        return activity;
    }
}
