package flipboard.gui.toc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import flipboard.activities.TOCActivity;
import flipboard.samsung.spen.TOCSectionPreview;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The S Pen over a tile of the tablet home. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TOCPageTest {
    @Rule
    public final ApiServer server = new ApiServer();

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void stylusHoverOverATileShowsItsSectionPreviewUntilThePenLeaves() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        RuntimeEnvironment.getApplication();
        FlipboardManager.sharedInstance.currentUser.subscribeSectionWithOptions(new Section("flipboard/topic%2Ftechnology", "Technology", "flipboard", null, false), false, false, "test");
        FlipboardManager.sharedInstance.clearFirstLaunch();
        Activity home = AppLauncher.launch();
        assertEquals(TOCActivity.class, home.getClass());
        View decor = home.getWindow().getDecorView();
        TileContainer tile = AppLauncher.find(decor, CoverStoryTileContainerTablet.class);
        // the cover stories as fetched at an earlier start
        tile.getSection().updateNow(true);
        assertTrue(AppLauncher.idleUntil(() -> tile.getCurrentTile() != null && tile.getSection().items != null && !tile.getSection().items.isEmpty(), 10000));
        TOCPage page = (TOCPage) tile.getParent();

        decor.dispatchGenericMotionEvent(stylus(MotionEvent.ACTION_HOVER_MOVE, tile));
        TOCSectionPreview preview = page.getLatestSectionPreview();
        assertSame(tile, preview.getAnchor());
        assertEquals("Cover Stories", preview.title.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppLauncher.screenshot(home, new File("target/screenshots/toc-hover-preview.png"));
        // the pen moves on from the tile onto the preview over it, which stays
        decor.dispatchGenericMotionEvent(stylus(MotionEvent.ACTION_HOVER_MOVE, tile));
        assertSame(preview, page.getLatestSectionPreview());
        decor.dispatchGenericMotionEvent(stylus(MotionEvent.ACTION_HOVER_EXIT, tile));
        assertNull(page.getLatestSectionPreview());
        assertNull(preview.getParent());
    }

    /** A stylus hover event at the middle of the view. */
    private static MotionEvent stylus(int action, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = at[0] + view.getWidth() / 2f;
        coords.y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
    }
}
