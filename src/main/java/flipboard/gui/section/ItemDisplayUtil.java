package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.section.cover.Contributor;
import flipboard.model.Commentary;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;
import flipboard.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Texts, images and drawables the item views show for a feed item.
 */
public final class ItemDisplayUtil {
    /** Avatar placeholder colors, picked by the hash of the name. */
    private static final int[] AVATAR_COLORS = {0xFF5A8CD7, 0xFFE1574B, 0xFF4BAF78, 0xFFF0AA3C, 0xFF9B64C8, 0xFF50B4C8};

    private ItemDisplayUtil() {
    }

    /** The title of an item, or its text when it has no title. */
    public static String getTitleText(FeedItem item) {
        String title = item.getStrippedTitle();
        return !TextUtils.isEmpty(title) ? title : getDisplayText(item);
    }

    /** The text of an item: its excerpt, else its plain text. */
    public static String getDisplayText(FeedItem item) {
        String text = item.getStrippedExcerptText();
        return !TextUtils.isEmpty(text) ? text : item.getPrimaryItem().getPlainText();
    }

    public static String describeItem(FeedItem item) {
        String title = getTitleText(item);
        return title != null ? title : item.id;
    }

    /** The author of the item's primary item. */
    public static String getAuthorDisplayName(FeedItem item) {
        return item.getPrimaryItem().getAuthorDisplayName();
    }

    /** The name of the site the item comes from. */
    public static String getSiteAttribution(FeedItem item) {
        FeedItem primary = item.getPrimaryItem();
        if (!TextUtils.isEmpty(primary.sourceDomain)) {
            return primary.sourceDomain;
        }
        FeedSectionLink link = primary.getSectionLink("link");
        return link != null ? link.title : null;
    }

    /** "author · site", leaving out what is missing. */
    public static String getItemSubtitle(FeedItem item) {
        List<String> parts = new ArrayList<>(2);
        String author = getAuthorDisplayName(item);
        String site = getSiteAttribution(item);
        if (!TextUtils.isEmpty(author)) {
            parts.add(author);
        }
        if (!TextUtils.isEmpty(site) && !site.equals(author)) {
            parts.add(site);
        }
        return parts.isEmpty() ? null : Format.join(" · ", parts);
    }

    /** What the cover of a section tells about it: the site of its cover item. */
    public static String getCoverInfoText(FeedItem item) {
        return item.sourceDomain;
    }

    public static Image getDisplayImage(FeedItem item) {
        return item.getPrimaryItem().getImage();
    }

    /** The first item of a group that is a post, else the first one. */
    public static FeedItem findPrimaryItem(List<FeedItem> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        for (FeedItem item : items) {
            if (item.isPost()) {
                return item;
            }
        }
        return items.get(0);
    }

    /** The item a cover shows: the first one whose image fits a cover, else the first one. */
    public static FeedItem pickCoverItem(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item.canShowOnCover()) {
                return item;
            }
        }
        return items.get(0);
    }

    /** Up to two items besides the cover item, in feed order. */
    public static FeedItem[] pickCoverItems(List<FeedItem> items, FeedItem coverItem) {
        List<FeedItem> picked = new ArrayList<>(2);
        for (int i = 0; i < items.size() && picked.size() < 2; i++) {
            if (items.get(i) != coverItem) {
                picked.add(items.get(i));
            }
        }
        return picked.toArray(new FeedItem[0]);
    }

    /** Why the item is in the feed, with its section links, or null. */
    public static CharSequence getReasonText(FeedItem item, Section section, String navFrom, boolean inverted) {
        if (item.reason == null || TextUtils.isEmpty(item.reason.text)) {
            return null;
        }
        return FLTextUtil.linkifyTextHighlight(item.reason.text, item.reason.sectionLinks, section, item.flintAd, navFrom, inverted);
    }

    /** The line under an author: the site and, on social cards, the time, in color. */
    public static CharSequence getAttributionText(FeedItem item, Section section, String navFrom, int color, boolean inverted, boolean socialCard) {
        String site = getSiteAttribution(item);
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (site != null && !site.equals(item.getAuthorDisplayName())) {
            text.append(site);
        }
        if (socialCard && item.dateCreated > 0) {
            if (text.length() > 0) {
                text.append(" · ");
            }
            text.append(TimeUtil.formatSmart(FlipboardManager.instance.appContext, item.dateCreated * 1000L));
        }
        text.setSpan(new ForegroundColorSpan(inverted ? Color.WHITE : color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** The publisher of an item, then its age in subtextColor. */
    public static CharSequence getAttributionText(Context context, Section section, FeedItem item, int subtextColor) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        String site = getSiteAttribution(item);
        if (site != null) {
            text.append(site);
        }
        if (item.dateCreated > 0) {
            int start = text.length();
            text.append(start > 0 ? " · " : "").append(TimeUtil.formatSmart(context, item.dateCreated * 1000L));
            text.setSpan(new ForegroundColorSpan(subtextColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /** "%d likes" style text for count, or null when it is 0. */
    public static String formatCount(Resources res, int count, int oneRes, int manyRes) {
        return count <= 0 ? null : Format.format(res.getString(count == 1 ? oneRes : manyRes), count);
    }

    public static int getColorIndex(int hash) {
        return (hash & Integer.MAX_VALUE) % AVATAR_COLORS.length;
    }

    public static Drawable getAvatarPlaceholder(Context context, String name, int size) {
        return getAvatarPlaceholder(context, name, size, getColorIndex(name != null ? name.hashCode() : 0));
    }

    /** A colored circle of size pixels standing in for an avatar. */
    public static Drawable getAvatarPlaceholder(Context context, String name, int size, int colorIndex) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(AVATAR_COLORS[colorIndex % AVATAR_COLORS.length]);
        circle.setSize(size, size);
        return circle;
    }

    /** Loads the avatar at url into view, showing the placeholder of name until then or instead. */
    public static void displayAvatar(Context context, String name, String url, FLMediaView view, int size) {
        Drawable placeholder = getAvatarPlaceholder(context, name, size);
        if (TextUtils.isEmpty(url)) {
            view.setDrawable(placeholder);
        } else {
            Load.newLoader(context).placeholder(placeholder).load(url).intoMediaView(view);
        }
    }

    public static Drawable getBackgroundDrawable(int color) {
        return new ColorDrawable(color);
    }

    /** A gradient from transparent at the top to color at alphaPercent opacity at the bottom. */
    public static Drawable getGradientDrawable(int color, int alphaPercent) {
        int bottom = (color & 0xFFFFFF) | ((255 * alphaPercent / 100) << 24);
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color & 0xFFFFFF, bottom});
    }

    /** The people of a magazine: its contributors when known, else the author of its cover item. */
    public static List<Contributor> getContributors(Section section, FeedItem coverItem) {
        List<Contributor> contributors = new ArrayList<>();
        if (section.contributors != null && !section.contributors.isEmpty()) {
            for (Commentary commentary : section.contributors) {
                contributors.add(new Contributor(commentary.authorDisplayName, commentary.authorImage));
            }
        } else if (coverItem != null && coverItem.getAuthorDisplayName() != null) {
            contributors.add(new Contributor(coverItem.getAuthorDisplayName(), coverItem.authorImage));
        }
        return contributors;
    }

    /** The names of the first count contributors, and how many more there are. */
    public static String getContributorsText(List<Contributor> contributors, int count) {
        List<String> names = new ArrayList<>(count + 1);
        for (int i = 0; i < contributors.size() && i < count; i++) {
            names.add(contributors.get(i).name);
        }
        if (contributors.size() > count) {
            names.add(Format.format(FlipboardManager.instance.appContext.getString(R.string.contributors_more_format), contributors.size() - count));
        }
        return Format.join(", ", names);
    }

    /** Links the terms of use and the privacy policy in view. */
    public static void setupTosText(TextView view) {
        ConfigSetting settings = FlipboardManager.instance.getConfigSettings();
        view.setText(Html.fromHtml(Format.format(view.getContext().getString(R.string.tos_and_privacy_format), settings.TermsOfUseURLString, settings.PrivacyPolicyURLString)));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
