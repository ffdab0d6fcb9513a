/*
 * Gives the crash reporter a user id and a multi-line description of server version key, app
 * version, system, device, crash info and user state. It also logs a warning line when crashes are
 * found, sent or not sent.
 */
package flipboard.service;

import flipboard.app.FlipboardApplication;
import flipboard.model.CrashInfo;
import flipboard.toolbox.Format;
import flipboard.util.Log;

import net.hockeyapp.android.CrashManagerListener;

/**
 * Handles customizing HockeyApp sdk by providing additional information for crash logs.
 */
public class FlCrashListener extends CrashManagerListener {
    @Override
    public final String getUserID() {
        return CrashInfo.getUserIdForCrash();
    }

    @Override
    public final String getDescription() {
        FlipboardApplication app = FlipboardApplication.instance;
        String separator = System.getProperty("line.separator");
        // Fields are joined with the platform line separator, but the user line is followed by two
        // hard-coded \n characters and then getExtraInfo.
        return Format.format("flap ver: %s%sbuild ver: %s%ssystem: %s%sscreen: %s%sinfo: %s%suser: %s\n\n%s",
                FlipboardManager.sharedInstance.getVersionKey(),
                separator,
                FlipboardApplication.getVersionName(), separator,
                app.getSystemInfo(), separator,
                app.getDeviceInfo(), separator,
                FlipboardManager.sharedInstance.crashInfo.toString(), separator,
                FlipboardManager.sharedInstance.currentUser.toDebugString(), getExtraInfo()
        );
    }

    /**
     * Not final, so a subclass can add text after the user line; this class adds an empty string.
     */
    public String getExtraInfo() {
        return "";
    }

    @Override
    public final boolean onCrashesFound() {
        Log.mainLog.warn("hockeyapp, crashes found");
        // Logs a warning and returns true to the crash manager whenever crashes are found.
        return true;
    }

    @Override
    public final void onCrashesSent() {
        Log.mainLog.warn("hockeyapp, crashes sent");
    }

    @Override
    public final void onCrashesNotSent() {
        Log.mainLog.warn("hockeyapp, crashes not sent");
    }
}
