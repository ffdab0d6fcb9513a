package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A server config that asks for a newer app than this one blocks the home screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ForcedUpgradeTest {
    @Rule
    public final ApiServer server = new ApiServer("--data", dataWithMinimumVersion("999.0").toString());

    @Test
    public void newerMinimumVersionShowsForcedUpgrade() throws Exception {
        ReflectionHelpers.setStaticField(FlapClient.class, "network", null);
        AppLauncher.writeSettings(server.baseUrl());
        RuntimeEnvironment.getApplication();
        // the system's sticky broadcast of the connection, which the app listens for
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        FlipboardManager manager = FlipboardManager.sharedInstance;
        assertTrue(AppLauncher.idleUntil(() -> manager.getConfigSettings().AppMinimumVersion != null, 10000));
        manager.currentUser.subscribeSectionWithOptions(new Section("flipboard/topic%2Ftechnology", "Technology", "flipboard", null, false), false, false, "test");
        manager.clearFirstLaunch();

        Activity home = AppLauncher.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.upgrade_required_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // back does not take it away; its only button closes the screen
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(home.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertTrue(home.isFinishing());
    }

    /** A copy of the stand-in's data whose config.json names AppMinimumVersion. */
    private static Path dataWithMinimumVersion(String version) {
        try {
            Path dir = Files.createTempDirectory("server-data");
            try (Stream<Path> files = Files.list(Paths.get("stubs/server/data"))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, dir.resolve(file.getFileName()));
                }
            }
            Path config = dir.resolve("config.json");
            String json = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
            Files.write(config, json.replaceFirst("\\{", "{\"AppMinimumVersion\": \"" + version + "\",").getBytes(StandardCharsets.UTF_8));
            return dir;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
