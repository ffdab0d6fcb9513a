package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.section.SectionScrubber;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.service.audio.FLAudioManager;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;
import flipboard.util.ActivityUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** An episode playing while the phone home is up: its audio control, a stream that fails. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest {
    @Rule
    public final ApiServer server = new ApiServer();

    @Before
    public void freshProcess() {
        // the audio manager of an earlier test in this JVM would still be playing
        FLAudioManager.instance = null;
    }

    @Test
    public void audioControlOnTheHomeFeedOpensThePlayer() throws Exception {
        Activity home = launchHome();
        playEpisode("Episode 1", 0);
        assertTrue(AppLauncher.idleUntil(() -> FLAudioManager.instance.isPlaying(), 10000));
        AppLauncher.find(home.getWindow().getDecorView(), SectionScrubber.class).findViewById(R.id.audio_controls).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), next.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(AudioPlayerActivity.class, next).setup().get();
        assertEquals("Episode 1", ((TextView) player.findViewById(R.id.title)).getText().toString());
        AppLauncher.screenshot(player, new File("target/screenshots/audio-player-from-home.png"));
    }

    @Test
    public void failedStreamLeavesNothingPlaying() throws Exception {
        launchHome();
        playEpisode("Episode 1", 0);
        assertTrue(AppLauncher.idleUntil(() -> FLAudioManager.instance.isPlaying(), 10000));
        playEpisode("Episode 2", -1);
        AppLauncher.idle();
        assertFalse(FLAudioManager.instance.isPlaying());
        assertEquals("Episode 2", FLAudioManager.instance.getCurrentItem().title);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void tabletSectionScrubberShowsTheAudioControlAsTheEpisodeStarts() throws Exception {
        SectionActivity section = openTechnology().get();
        assertTrue(AppLauncher.idleUntil(() -> AppLauncher.visibleTexts(section).contains("A closer look at the battery"), 10000));
        playEpisode("Episode 1", 0);
        assertTrue(AppLauncher.idleUntil(() -> FLAudioManager.instance.isPlaying(), 10000));
        // shown with no page flipped
        assertTrue(AppLauncher.find(section.getWindow().getDecorView(), SectionScrubber.class).findViewById(R.id.audio_controls).isShown());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void playOnAFinishedEpisodePlaysItAgainWithItsAudioControl() throws Exception {
        ActivityController<SectionActivity> section = openTechnology();
        View control = AppLauncher.find(section.get().getWindow().getDecorView(), SectionScrubber.class).findViewById(R.id.audio_controls);
        playEpisode("Episode 1", 0);
        assertTrue(AppLauncher.idleUntil(() -> FLAudioManager.instance.isPlaying(), 10000));
        // the minute-long episode plays to its end; the reader leaves and comes back to a hidden control
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        section.pause().resume();
        assertFalse(control.isShown());
        // Play again, as the player's button does
        FLAudioManager.instance.play(FLAudioManager.instance.getCurrentItem());
        assertTrue(FLAudioManager.instance.isPlaying());
        assertTrue(control.isShown());
    }

    /** The Technology section, opened after the home has started. */
    private ActivityController<SectionActivity> openTechnology() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        RuntimeEnvironment.getApplication();
        FlipboardManager.sharedInstance.clearFirstLaunch();
        Intent open = ActivityUtil.createSectionIntent(AppLauncher.launch(), "flipboard/topic%2Ftechnology", "test");
        return Robolectric.buildActivity(SectionActivity.class, open).setup().visible();
    }

    @Test
    public void playAfterAStreamBrokeOffTriesAgain() throws Exception {
        launchHome();
        FeedItem episode = new FeedItem();
        episode.id = "Episode 1";
        episode.audioURL = "http://127.0.0.1:9/Episode-1.mp3";
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(60000, 0);
        ShadowMediaPlayer.MediaEvent breakOff = stream.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.audioURL), stream);
        FLAudioManager.getInstance().play(episode);
        assertTrue(AppLauncher.idleUntil(() -> FLAudioManager.instance.isPlaying(), 10000));
        // a second in, the stream breaks off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(FLAudioManager.instance.isPlaying());
        // the stream is back; Play on the same episode
        stream.removeEvent(breakOff);
        FLAudioManager.instance.play(episode);
        assertTrue(AppLauncher.idleUntil(() -> FLAudioManager.instance.isPlaying(), 10000));
    }

    /** Plays an episode whose stream has the given length in ms, or fails to open when negative. */
    private static void playEpisode(String title, int duration) {
        FeedItem episode = new FeedItem();
        episode.id = title;
        episode.title = title;
        episode.audioURL = "http://127.0.0.1:9/" + title.replace(' ', '-') + ".mp3";
        if (duration < 0) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(episode.audioURL), new java.io.IOException("stream unreachable"));
        } else {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.audioURL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        FLAudioManager.getInstance().play(episode);
    }

    /** The phone home of a user who follows a topic of the stand-in. */
    private Activity launchHome() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        RuntimeEnvironment.getApplication();
        User user = FlipboardManager.sharedInstance.currentUser;
        user.subscribeSectionWithOptions(new Section("flipboard/topic%2Ftechnology", "Technology", "flipboard", null, false), false, false, "test");
        FlipboardManager.sharedInstance.clearFirstLaunch();
        Activity home = AppLauncher.launch();
        assertEquals(MainActivity.class, home.getClass());
        return home;
    }
}
