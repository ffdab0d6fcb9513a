package flipboard.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import flipboard.app.flipping.FlipTransitionViews;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application object, created by the system from the manifest before any screen. It decides
 * phone or tablet mode, measures the screen and creates the FlipboardManager.
 */
public class FlipboardApplication extends Application {
    public static FlipboardApplication instance;
    /** Off in this build: Smart Lock sign-in and the simple-curation setting stay available. */
    public static final boolean enabled = false;

    public boolean isTablet;
    public boolean deviceSupported;
    public int screenWidth;
    public int screenHeight;
    public String userAgent;
    /** How long the application took to start up; SectionPage reports it once and clears it. */
    public long startupDurationMs;
    /** Every page template the app ships, and those that fit this screen. */
    public List<SectionPageTemplate> sectionLayouts = new ArrayList<>();
    public List<SectionPageTemplate> layoutsForScreen = new ArrayList<>();

    @Override
    public void onCreate() {
        long start = SystemClock.elapsedRealtime();
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(AppStateHelper.getInstance());
        // read before the manager, which tells the server whether this is a phone or a tablet
        detectTabletMode(getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The page flips are drawn with OpenGL ES 2
        deviceSupported = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
        loadLayouts(metrics);
        new FlipboardManager(this);
        updateFontScale();
        startupDurationMs = SystemClock.elapsedRealtime() - start;
    }

    /** pref_app_mode: "0" phone, "1" tablet, anything else decides by the screen's smallest width. */
    public void detectTabletMode(SharedPreferences prefs) {
        String mode = prefs.getString("pref_app_mode", "2");
        isTablet = mode.equals("1") || !mode.equals("0") && getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isTabletMode() {
        return isTablet;
    }

    public boolean isPhoneMode() {
        return !isTablet;
    }

    /** Phones flip pages up and down, tablets sideways. */
    public boolean shouldFlipInPortrait() {
        return !isTablet;
    }

    /** Flips animate where OpenGL ES 2 is at hand. */
    public FlipTransitionViews.FlipParams createFlipParams() {
        return new FlipTransitionViews.FlipParams(shouldFlipInPortrait(), deviceSupported);
    }

    public float getScreenSizeInches() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        return (float) Math.hypot(m.widthPixels / m.xdpi, m.heightPixels / m.ydpi);
    }

    /** The system and the device, for crash reports. */
    public String getSystemInfo() {
        return Format.format("Android %s (API %d), %s %s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL);
    }

    /** The screen, for crash reports. */
    public String getDeviceInfo() {
        return Format.format("%dx%d px, %.1f in, %s", screenWidth, screenHeight, getScreenSizeInches(), isTablet ? "tablet" : "phone");
    }

    /** The device clock must be past the day this build was made. */
    public boolean isAfterBuildDate() {
        return System.currentTimeMillis() > AndroidUtil.getBuildDate(this).getTime();
    }

    /** pref_font_size holds the text scale, "1" by default. */
    public void updateFontScale() {
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = Float.parseFloat(FlipboardManager.sharedInstance.settingsPrefs.getString("pref_font_size", "1"));
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    public SectionPageTemplate findTemplateByName(String name) {
        for (SectionPageTemplate template : sectionLayouts) {
            if (template.name.equals(name)) {
                return template;
            }
        }
        return null;
    }

    /** Reads assets/templates.json; layoutsForScreen keeps those whose size limits fit this screen. */
    private void loadLayouts(DisplayMetrics metrics) {
        SectionPageTemplate[] templates = FlipboardManager.loadAssetJson(this, "templates.json", SectionPageTemplate[].class);
        if (templates != null) {
            sectionLayouts = new ArrayList<>(Arrays.asList(templates));
        }
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        int heightDp = (int) (metrics.heightPixels / metrics.density);
        for (SectionPageTemplate template : sectionLayouts) {
            if (widthDp >= template.minWidthDp && widthDp <= template.maxWidthDp && heightDp >= template.minHeightDp && heightDp <= template.maxHeightDp) {
                layoutsForScreen.add(template);
            }
        }
    }

    private static PackageInfo packageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    public static int getBuildNumber() {
        return getVersionCode();
    }

    /** The version name without its suffix, e.g. "4.0.1" from "4.0.1 beta". */
    public static String getAppVersion() {
        return getVersionName().split(" ")[0];
    }

    public static long getFirstInstallTime() {
        return packageInfo().firstInstallTime;
    }

    public static int getLaunchCount() {
        return FlipboardManager.sharedInstance.settingsPrefs.getInt("launchCount", 0);
    }

    /** Starts intent as the root of a fresh task, closing every screen of the old one. */
    public static void restartTask(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** No leak detector is part of this build. */
    public static void triggerLeakCheck() {
    }
}
