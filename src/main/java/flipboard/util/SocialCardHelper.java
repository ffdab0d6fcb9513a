package flipboard.util;

import flipboard.model.FeedItem;

/**
 * Texts of the comments screen ("social card").
 */
public class SocialCardHelper {
    /** A reply starts by naming the author it answers, e.g. "@jo "; empty when the item has no author name. */
    public static String getDefaultShareText(FeedItem item) {
        return item.authorUsername != null ? "@" + item.authorUsername + " " : "";
    }
}
