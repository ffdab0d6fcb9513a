/*
 * Opens a feed item's video in a player screen and classifies how an item would be played.
 * playVideo chooses between the YouTube player screen and the general video screen, packing the
 * video location, item id and playback hints into the launch intent. getVideoType applies its own
 * precedence of embed HTML, direct h264 or .mp4 stream, YouTube host and plain web page, and
 * getVideoTypeName turns that result into a fixed string. playVideoAd launches the ad player from
 * an ad's video info.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.VideoActivity;
import flipboard.activities.VideoAdActivity;
import flipboard.activities.YouTubePlayerActivity;
import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.model.FeedItem;

import java.util.regex.Pattern;

public class VideoUtil {
    public enum VideoType {
        EMBEDDED_WEBVIEW,
        NATIVE,
        YOUTUBE_API,
        YOUTUBE_APP,
        YOUTUBE_WEBVIEW,
        WEBVIEW
    }

    public static void playVideo(Activity activity, FeedItem item, boolean fromSection) {
        // YouTube items skip the URL handling below only when the helper reports a usable player;
        // otherwise they fall through to the general video screen.
        if (YouTubeHelper.isPlayerAvailable() && item.service.equals("youtube")) {
            Uri videoUri = Uri.parse(item.videoSiteURL != null ? item.videoSiteURL : item.sourceURL);
            // The id comes from the v query parameter, so a URL without it sends a null id.
            String videoId = videoUri.getQueryParameter("v");
            Intent intent = new Intent(activity, YouTubePlayerActivity.class);
            intent.putExtra("youtube_video_id", videoId);
            intent.putExtra("extra_current_item", item.getIdString());
            intent.putExtra("fromSection", fromSection);
            intent.putExtra("extra_current_item", item.id);
            ((FlipboardActivity) activity).startActivity(intent);
            ((FlipboardActivity) activity).overridePendingTransition(R.anim.slide_in_from_bottom, 0);
            return;
        }
        Uri playUri;
        Intent intent;
        Log log = Log.forName("usage");
        String videoSiteURL = item.videoSiteURL != null ? item.videoSiteURL : item.sourceURL;
        if (videoSiteURL.contains("player.vimeo.com")) {
            log.debug("VideoItemView onClick vimeo ");
            // Rewrites a Vimeo player address to a vimeo.com page: the text after video/ is kept,
            // trimmed at the character searched for next, and appended to the vimeo.com base; a
            // URL without video/ is left unchanged.
            int indexOf = videoSiteURL.indexOf("video/");
            if (indexOf != -1) {
                videoSiteURL = videoSiteURL.substring(indexOf + "video/".length());
                indexOf = videoSiteURL.indexOf(63);
                if (indexOf != -1) {
                    videoSiteURL = videoSiteURL.substring(0, indexOf);
                }
                videoSiteURL = "http://vimeo.com/" + videoSiteURL;
            }
        }
        // The scheme picks the player path: h264 when a direct stream URL exists or the page URL
        // ends in .mp4, otherwise video. The played URL then prefers h264URL over the page URL and
        // is percent-encoded into the url query parameter.
        String scheme = (item.h264URL != null || videoSiteURL.endsWith(".mp4")) ? "h264" : "video";
        log.debug("VideoItemView onClick h264 ");
        videoSiteURL = item.h264URL != null ? item.h264URL : videoSiteURL;
        playUri = Uri.parse("flvideo://" + scheme + "?url=" + Uri.encode(videoSiteURL));
        log.debug("VideoItemView startActivity");
        intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("uri", playUri);
        intent.putExtra("extra_current_item", item.id);
        // Embed HTML is passed only when there is no direct stream, so a native URL wins in this
        // screen.
        if (item.videoEmbedHTML != null && item.h264URL == null) {
            intent.putExtra("videoEmbedHTML", item.videoEmbedHTML);
        }
        // Looping is requested when the embed HTML has a video tag carrying a loop attribute.
        boolean matches = item.videoEmbedHTML != null ? Pattern.matches(".*<video.*\\s+loop\\s*.*>.*", item.videoEmbedHTML) : false;
        if (matches) {
            intent.putExtra("should_loop", true);
        }
        intent.putExtra("fromSection", fromSection);
        activity.startActivityForResult(intent, 101);
    }

    public static void playVideoAd(Context context, Ad.VideoInfo videoInfo) {
        Intent intent = new Intent(context, VideoAdActivity.class);
        intent.putExtra("url", videoInfo.url);
        intent.putExtra("impressionValues", videoInfo.metric_values);
        intent.putExtra("extra_is_portrait", videoInfo.vertical);
        context.startActivity(intent);
    }

    /**
     * Precedence matters: an item with both embed HTML and an h264URL is reported as
     * EMBEDDED_WEBVIEW, and the h264/.mp4 test runs before the YouTube host check.
     */
    public static VideoType getVideoType(FeedItem feedItem) {
        String videoUrl = feedItem.videoSiteURL != null ? feedItem.videoSiteURL : feedItem.sourceURL;
        boolean isH264 = feedItem.h264URL != null || videoUrl.endsWith(".mp4");
        if (feedItem.videoEmbedHTML != null) {
            return VideoType.EMBEDDED_WEBVIEW;
        }
        if (isH264) {
            return VideoType.NATIVE;
        }
        if (videoUrl.contains("youtube.com")) {
            // Player type 1 maps to the YouTube app, 2 to the API player, and any other value to a
            // web view.
            switch (YouTubeHelper.getPlayerType()) {
                case 1:
                    return VideoType.YOUTUBE_APP;
                case 2:
                    return VideoType.YOUTUBE_API;
                default:
                    return VideoType.YOUTUBE_WEBVIEW;
            }
        }
        return VideoType.WEBVIEW;
    }

    public static String getVideoTypeName(VideoType videoType) {
        String name;
        switch (videoType) {
            case EMBEDDED_WEBVIEW:
                name = "embedded_webview";
                break;
            case NATIVE:
                name = "native";
                break;
            case YOUTUBE_API:
                name = "youtubeApi";
                break;
            case YOUTUBE_APP:
                name = "youtubeApp";
                break;
            case YOUTUBE_WEBVIEW:
                name = "youtubeWebview";
                break;
            case WEBVIEW:
                name = "webview";
                break;
            default:
                name = "unknown";
                break;
        }
        return name;
    }
}
