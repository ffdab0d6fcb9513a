package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.MainActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.TOCActivity;
import flipboard.flip.FlipView;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.SectionPage;
import flipboard.gui.section.SectionViewFragment;
import flipboard.gui.section.item.RateMeItemView;
import flipboard.gui.toc.TOCView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;
import flipboard.util.ActivityUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The launcher's routing on a first start and for a user with sections; the config's source. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LaunchTest {
    @Rule
    public final ApiServer server = new ApiServer();

    @Test
    public void firstStartShowsFirstLaunchWithServerConfig() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        AppLauncher.startApp();
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.getConfigSettings().UsageV2Host.startsWith(server.baseUrl()), 10000));
        // the stand-in's config offers topics in English, so first launch starts with the cover
        assertEquals(FirstLaunchCoverActivity.class, AppLauncher.launch().getClass());
    }

    @Test
    public void serverDownUsesBundledConfig() throws Exception {
        AppLauncher.writeSettings("http://127.0.0.1:9");
        Activity screen = AppLauncher.launch();
        // the bundled config offers topics in English, so first launch starts with the cover
        assertEquals(FirstLaunchCoverActivity.class, screen.getClass());
        assertTrue(FlipboardManager.sharedInstance.getConfigSettings().TopicLocales.contains("en_US"));
    }

    @Test
    public void phoneHomeShowsFollowedSections() throws Exception {
        Activity screen = launchWithSections();
        assertEquals(MainActivity.class, screen.getClass());
        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(1);
        AppLauncher.idle();
        assertTrue(AppLauncher.visibleTexts(screen).containsAll(List.of("Technology", "Science")));
    }

    @Test
    public void phoneHomeInNewSectionViewShowsEachStoryOnceFromTheFirstPage() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        RuntimeEnvironment.getApplication();
        // Settings, Labs: "New section view"
        FlipboardManager.sharedInstance.settingsPrefs.edit().putBoolean("use_new_section_view", true).apply();
        // one followed topic: the stand-in's home has one page of stories, so none come after the first ones
        FlipboardManager.sharedInstance.currentUser.subscribeSectionWithOptions(new Section("flipboard/topic%2Fscience", "Science", "flipboard", null, false), false, false, "test");
        FlipboardManager.sharedInstance.clearFirstLaunch();
        MainActivity home = (MainActivity) AppLauncher.launch();
        SectionViewFragment feed = (SectionViewFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(SectionViewFragment.class::isInstance).findFirst().get();
        Section stories = FlipboardManager.sharedInstance.currentUser.coverStoriesSection;
        assertTrue(AppLauncher.idleUntil(() -> stories.hasItems() && !stories.isInProgress(), 10000));
        AppLauncher.idleUntil(() -> false, 1000);
        // the page shown is the newest story's, not the loading page
        assertEquals(stories.getItems().get(0).title, ((SectionPage) ((FlipView) feed.getView()).getCurrentView()).group.items.get(0).title);
        // each story is on a page once
        List<FeedItem> shown = new ArrayList<>();
        feed.presenter.getGroups().forEach(group -> shown.addAll(group.items));
        assertEquals(stories.getItems().size(), shown.size());
        assertEquals(new HashSet<>(stories.getItems()), new HashSet<>(shown));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void tabletHomeShowsFollowedSections() throws Exception {
        Activity screen = launchWithSections();
        assertEquals(TOCActivity.class, screen.getClass());
        // page 0 holds the cover stories, the followed sections come after it
        AppLauncher.find(screen.getWindow().getDecorView(), TOCView.class).setCurrentViewIndex(1);
        AppLauncher.idle();
        assertTrue(AppLauncher.visibleTexts(screen).containsAll(List.of("Technology", "Science")));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void homeOffersRatingAfterEnoughLaunchesUntilLater() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        RuntimeEnvironment.getApplication();
        FlipboardManager.sharedInstance.settingsPrefs.edit().putInt("launchCount", 5).apply();
        Activity home = launchWithSections();
        assertTrue(SectionFragment.rateMePending.get());
        // the next section pages get the card; "later" keeps it away for a while
        Intent intent = ActivityUtil.createSectionIntent(home, "flipboard/topic%2Ftechnology", "test");
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();
        assertTrue(AppLauncher.idleUntil(() -> AppLauncher.find(section.getWindow().getDecorView(), RateMeItemView.class) != null, 10000));
        AppLauncher.find(section.getWindow().getDecorView(), RateMeItemView.class).findViewById(R.id.item_button_later).performClick();
        FlipboardManager.sharedInstance.showUpdateOrRatingPrompt(home);
        assertFalse(SectionFragment.rateMePending.get());
    }

    @Test
    public void phoneHomeOffersRatingAfterEnoughLaunches() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        AppLauncher.startApp();
        FlipboardManager.sharedInstance.settingsPrefs.edit().putInt("launchCount", 5).apply();
        // the server's config, kept from earlier runs on a device, sets when the card comes
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.getConfigSettings().UsageV2Host.startsWith(server.baseUrl()), 10000));
        Activity home = launchWithSections();
        assertEquals(MainActivity.class, home.getClass());
        // the home feed's pages, once fresh, get the card
        assertTrue(AppLauncher.idleUntil(() -> AppLauncher.find(home.getWindow().getDecorView(), RateMeItemView.class) != null, 10000));
    }

    /** A user who finished the first launch following two topics of the stand-in. */
    private Activity launchWithSections() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        RuntimeEnvironment.getApplication();
        User user = FlipboardManager.sharedInstance.currentUser;
        user.subscribeSectionWithOptions(new Section("flipboard/topic%2Ftechnology", "Technology", "flipboard", null, false), false, false, "test");
        user.subscribeSectionWithOptions(new Section("flipboard/topic%2Fscience", "Science", "flipboard", null, false), false, false, "test");
        FlipboardManager.sharedInstance.clearFirstLaunch();
        return AppLauncher.launch();
    }
}
