package flipboard.abtest;

/**
 * Switches that A/B tests turn on for the groups that get a treatment (see Experiments). All are
 * off until a test sets them.
 */
public class ExperimentFlags {
    public static boolean firstLaunchRotateForTablet;

    public static boolean loadItemActionBarIcons;
    public static boolean showCopyLinkIcon;
    public static boolean showMailIcon;
    public static boolean showMessageIcon;
    public static boolean showFlipmagIcon;

    public static boolean overflowMenuEnabled;
    public static boolean showShareInActionBar;
    public static boolean showFlipInActionBar;
    public static boolean darkOverflowIcon;
    public static boolean useAlternateActionIcons;
    public static boolean itemActionOverflowEnabled;

    public static boolean openHomeFromPartnerEndCard;
}
