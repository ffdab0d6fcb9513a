package flipboard.app;

import flipboard.toolbox.helpers.StethoHelper;

/**
 * Constants of the build, which an Android build generates. This is a release build: no debug
 * bridge is attached to the network client.
 */
public final class BuildConfig {
    public static final StethoHelper stethoHelper = null;
}
