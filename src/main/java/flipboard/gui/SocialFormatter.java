package flipboard.gui;

import android.content.Context;

import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.toolbox.Format;

/**
 * Texts about social actions on a service (like, share), named the way the service calls its
 * like action.
 */
public class SocialFormatter {

    /** The service's name for liking, e.g. "like" or "favorite". */
    public static String getLikeTitle(Context context, ConfigService service) {
        return service.likeActionType != null ? service.likeActionType : "like";
    }

    public static String getLikeLoginMessage(Context context, ConfigService service) {
        return Format.format("Sign in to %s to %s items.", service.getName(), getLikeTitle(context, service));
    }

    public static String getLikeFailedMessage(Context context, ConfigService service, boolean like) {
        return Format.format("Could not %s%s this item on %s.", like ? "" : "un", getLikeTitle(context, service), service.getName());
    }

    public static String getShareLoginMessage(Context context, ConfigService service) {
        return Format.format("Sign in to %s to share items.", service.getName());
    }

    public static String getShareFailedMessage(Context context, ConfigService service) {
        return Format.format("Could not share this item on %s.", service.getName());
    }

    /** Counts of likes and comments, e.g. "3 likes · 1 comment"; empty without any. */
    public static String formatCommentary(Context context, FeedItem item) {
        if (item == null || item.commentary == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        appendCount(text, item.commentary.likeCount, "like");
        appendCount(text, item.commentary.commentCount, "comment");
        return text.toString();
    }

    static void appendCount(StringBuilder text, int count, String noun) {
        if (count > 0) {
            text.append(text.length() > 0 ? " · " : "").append(count).append(' ').append(noun).append(count == 1 ? "" : "s");
        }
    }
}
