package flipboard.app;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start command (tools/start.sh): the app against the API server stand-in, from its launcher
 * intent. Prints the screen reached and saves a picture of it in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Rule
    public final ApiServer server = new ApiServer();

    @Test
    public void start() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        Activity screen = AppLauncher.launch();
        assertNotNull(screen);
        File png = new File("target/start-screen.png");
        AppLauncher.screenshot(screen, png);
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts: " + AppLauncher.visibleTexts(screen));
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
