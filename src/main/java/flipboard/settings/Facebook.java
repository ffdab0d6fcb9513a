package flipboard.settings;

/**
 * Facebook settings: whether likes of public magazine items are also shared to Facebook. The stored
 * answer is read when the class is first used.
 */
public class Facebook extends Settings {
    public static boolean implicit_share_facebook = getPrefsFor(Facebook.class).getBoolean("implicit_share_facebook", false);
}
