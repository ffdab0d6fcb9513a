/*
 * Fills the areas of a SectionPageTemplate with feed items and keeps a score for the result, so
 * that different page layouts for the same items can be compared. The main constructor goes
 * through the areas in order. For each area it scores the leading candidate items with scoreItem,
 * which estimates how well an item's text, image or fixed size fits the area's pixel and dp
 * dimensions. It takes the best item, or a synthetic pagebox item if that scores higher. Other
 * constructors build single-item, ad, empty and pagebox-only groups. Parceling stores the template
 * name, section id and item ids, and reading a parcel looks them up again in the current user's
 * sections.
 */
package flipboard.gui.section;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import flipboard.app.FlipboardApplication;
import flipboard.gui.section.item.PostItemPhone;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SidebarGroup;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.JavaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of items that can fit into a given SectionPageTemplate.
 */
public class Group implements Parcelable {
    /**
     * Null for groups built with Group(Type), and after a parcel read when the section id no
     * longer matches a section of the current user.
     */
    public final Section section;
    /**
     * The main constructor clears this when the pagebox's hint type is not in
     * SectionFragment.pageboxTypes, so no synthetic pagebox item is made for it.
     */
    public final SidebarGroup pagebox;
    /**
     * Holds one entry per filled area, in area order. The single-item, ad and empty constructors
     * use Collections.singletonList or emptyList, which cannot be changed. After a parcel read the
     * list may hold nulls, which isComplete reports.
     */
    public final List<FeedItem> items;
    public final SectionPageTemplate template;
    public final Type type;
    /**
     * Not written by writeToParcel, so a group read from a parcel has no bitmap.
     */
    public transient Bitmap bitmap;
    public final FLAdManager.AdAsset adAsset;
    public GroupFranchiseMeta franchiseMeta = null;
    public boolean isHomeFeedCover = false;
    public boolean highlighted;
    /**
     * In the main constructor this is the sum of each area's best score, with each term floored at
     * -100000. It is set to exactly -100000 when an area finds no candidate at all.
     */
    public int score;
    int position;
    transient boolean needsRefresh;
    /**
     * Makes sure the pagebox is placed at most once per group. The pagebox-only constructor sets
     * it to true from the start.
     */
    boolean pageboxAdded;
    /** Display events of the items were sent (see SectionPage) */
    boolean itemsDisplayLogged;

    /**
     * The main and parcel constructors set REGULAR and the ad constructor sets AD. The other
     * constructors take the type from their caller, and the parcel does not store it.
     */
    public enum Type {
        REGULAR,
        SECTION_COVER,
        LOADING,
        PROFILE_COVER,
        REFRESH,
        AD,
        BOARD_SCREENSHOT
    }

    /**
     * Greedy fill: each area in turn takes the highest-scoring candidate that has not been placed
     * yet, and later areas cannot undo earlier picks. Candidates are limited to the first count
     * items, where count starts as the number of areas. In compact mode area i considers only item
     * i, which keeps items in feed order.
     */
    public Group(Section section, SectionPageTemplate template, List<FeedItem> items, SidebarGroup pagebox, boolean isPortrait,
          int containerWidth, int containerHeight, boolean compactMode) {
        // Iterate through the template and try to find items that fit
        this.template = template;
        this.section = section;
        this.adAsset = null;

        // Drop pageboxes of unsupported types
        if (pagebox != null && pagebox.getPageboxHints() != null
                && !SectionFragment.pageboxTypes.contains(pagebox.getPageboxHints().type)) {
            pagebox = null;
        }
        this.pagebox = pagebox;
        this.type = Type.REGULAR;
        this.franchiseMeta = null;

        // itemIds holds the ids already placed, including the pagebox id and the ids of status
        // items absorbed into a list item, so that no item fills two areas.
        this.items = new ArrayList<>(20);
        Set<String> itemIds = new HashSet<>(this.items.size());
        List<SectionPageTemplate.Area> areas = new ArrayList<>(template.getAreas(isPortrait));
        // Sets how many leading feed items may be candidates. It widens only when a tweet list
        // absorbs several status items into a single area.
        int count = areas.size();
        int areasConsumed = 0;

        // Tweet-list templates try to put a run of status updates together into the first area as
        // a single "list" item.
        if (template.tweetlist) {
            DisplayMetrics dm = FlipboardApplication.instance.getResources().getDisplayMetrics();
            // scaledDensity is density times the user's font scale, so larger fonts need fewer
            // statuses. At font scale 1.0 this gives 6, and at 1.3 it gives 6 / 1.3 = 4.6,
            // truncated to 4.
            int dp = (int) (6.0f * dm.density / dm.scaledDensity);
            List<FeedItem> statusItems = new ArrayList<>(dp);
            // Looks at no more than three times the needed count and stops once enough statuses
            // are found. For example, with 6 needed only the first 18 items are examined.
            for (int i = 0, size = items.size(); statusItems.size() < dp && i < dp * 3 && i < size; i++) {
                FeedItem candidate = items.get(i);
                if (candidate != null && candidate.isStatus()) {
                    statusItems.add(candidate);
                }
            }
            // If too few statuses are found, no list item is made and every area, including the
            // first, is filled normally.
            if (statusItems.size() >= dp) {
                for (FeedItem i : statusItems) {
                    itemIds.add(i.id);
                }
                // Each absorbed status adds 1000 to the score. The candidate window grows by all
                // but one of them because they share one area. For example, 3 areas and 6 statuses
                // give count = 3 + 5 = 8.
                score += 1000 * statusItems.size();
                count += statusItems.size() - 1;

                // Add a dummy item to hold the status updates; it takes the first area
                FeedItem listItem = new FeedItem();
                listItem.type = "list";
                listItem.referredByItems = statusItems;
                this.items.add(listItem);
                // Makes the area loop below start at the second area, because the list item fills
                // the first.
                areasConsumed = 1;
            }
        }

        // Candidates are a view of the caller's list, limited to count items or fewer when the
        // feed is shorter.
        List<FeedItem> itemsToScore = items.subList(0, Math.min(count, items.size()));
        for (int i = areasConsumed; i < areas.size(); i++) {
            SectionPageTemplate.Area area = areas.get(i);
            int maxScore = Integer.MIN_VALUE;
            int startScoringAtIndex = 0;
            int itemsSeen = 0;
            FeedItem bestItem = null;
            if (compactMode) {
                // only score the item that matches this spot
                startScoringAtIndex = i;
            }

            // In compact mode the range is [i, i + 1), clipped to the list size. When i runs past
            // the candidates, no item is scored and only a pagebox can fill the area.
            for (int k = startScoringAtIndex, size = compactMode ? Math.min(startScoringAtIndex + 1, itemsToScore.size()) : itemsToScore.size();
                 k < size; k++) {
                FeedItem item = itemsToScore.get(k);
                // Albums, groups, nulls and already-placed items are not scored, but itemsSeen
                // still counts them.
                if (item != null && !item.isAlbum() && !item.isGroup() && !itemIds.contains(item.id)) {
                    int score = 0;
                    // On a one-area template a pinned notification is heavily penalized so it does
                    // not get a page to itself.
                    if (areas.size() == 1 && item.pinnedNotification) {
                        score -= 50000;
                    }

                    // Make it difficult for items to jump columns on interesting sections so things move logically
                    if (section.sectionData.enumerated ||
                            section.getContentService() != null && section.getContentService().equals("nytimes")) {
                        if (i != itemsSeen) {
                            score -= 10000;
                        }
                    }
                    // Enumerated sections skip the size-fit score, so order and the prominence
                    // penalties below decide the pick.
                    if (!section.sectionData.enumerated) {
                        score += scoreItem(containerWidth, containerHeight, area, section, item,
                                isPortrait, null);
                    }

                    // When the page has other areas, deprioritize prominent images/videos/audio
                    boolean isTooProminent = false;
                    // Applies only to phones with multi-area pages. Media items, and posts whose
                    // chosen phone layout is FULL_BLEED or IMAGE_TOP, count as too prominent.
                    if (areas.size() > 1 && FlipboardApplication.instance.isPhoneMode()) {
                        if (item.isImage() || item.isVideo() || item.isAudio()) {
                            isTooProminent = true;
                        } else if (item.isPost()) {
                            int w = (int) (containerWidth * area.width);
                            int h = (int) (containerHeight * area.height);
                            // True only for a full-width area at the top of a page that has at
                            // least three areas.
                            boolean spansWidthOfPage = area.getY(isPortrait) == 0.0f && area.getWidth(isPortrait) == 1.0f && areas.size() >= 3;
                            PostItemPhone.Layout layout = PostItemPhone.chooseLayout(w, h, item,
                                    (area.fullBleedPortrait || item.wantsFullPage)
                                            && item.canShowFullBleedImage(area.width, area.height),
                                    spansWidthOfPage, false);
                            isTooProminent = layout == PostItemPhone.Layout.FULL_BLEED || layout == PostItemPhone.Layout.IMAGE_TOP;
                        }
                        if (isTooProminent) {
                            // On pages with four or more areas, a prominent item loses only 500.
                            // On smaller pages it loses 10000 in any area after the second, and in
                            // the second area only when that area is shorter than a third of the
                            // page. In the first area it gains 100.
                            if (areas.size() >= 4) {
                                score -= 500;
                            } else {
                                if (i == 1 && area.height < 0.33f) {
                                    score -= 10000;
                                } else if (i > 1) {
                                    score -= 10000;
                                }
                            }

                            if (areas.size() < 4 && i == 0) { // first area on the page
                                score += 100;
                            }
                        }
                    }
                    // The first eligible item is taken even if its score is negative. Ties keep
                    // the earlier item because the comparison is strict.
                    if (bestItem == null || score > maxScore) {
                        maxScore = score;
                        bestItem = item;
                    }
                }
                itemsSeen++;
            }

            // Next, see if the pagebox fits better than the best item found
            if (pagebox != null && !pageboxAdded) {
                // Base 20000, minus 30000 at the left edge, plus 20000 when the area reaches the
                // right edge. For example, a right-hand column at x 0.5 and width 0.5 starts at
                // 40000 before the size checks.
                int pageboxScore = 20000;
                if (area.x == 0f) {
                    pageboxScore -= 30000;
                }
                if (area.x + area.width > 0.95) {
                    pageboxScore += 20000;
                }
                Resources r = FlipboardApplication.instance.getResources();
                // Converts the area's share of the container from pixels to dp, so that the
                // thresholds below do not depend on screen density.
                int widthDP = (int) (containerWidth * area.width / r.getDisplayMetrics().density);
                int heightDP = (int) (containerHeight * area.height / r.getDisplayMetrics().density);
                // List pageboxes want an area 300 to 500 dp wide and 500 to 900 dp tall. Being too
                // short costs the most.
                if (pagebox.getPageboxHints().type.equals("pageboxList")) {
                    if (widthDP < 300) {
                        pageboxScore -= 30000;
                    }
                    if (widthDP > 500) {
                        pageboxScore -= 30000;
                    }
                    if (heightDP < 500) {
                        pageboxScore -= 60000;
                    }
                    if (heightDP > 900) {
                        pageboxScore -= 10000;
                    }
                } else {
                    // For regular pageboxes, try to check for total area.
                    int dpSquared = (heightDP * widthDP);
                    if (dpSquared < 300 * 500) {
                        pageboxScore -= 50000;
                    } else if (dpSquared > 450000) {
                        pageboxScore -= 50000;
                    }
                }
                // When no item was eligible, maxScore is still Integer.MIN_VALUE, so an unplaced
                // pagebox wins. The item it displaces is not added to itemIds and stays available
                // for later areas.
                if (pageboxScore > maxScore) {
                    maxScore = pageboxScore;
                    bestItem = new FeedItem();
                    bestItem.type = "pagebox";
                    bestItem.id = pagebox.groupId;
                    bestItem.groupId = pagebox.groupId;
                    bestItem.sidebarType = pagebox.getPageboxHints().type;
                    pageboxAdded = true;
                }
            }

            // bust out if there was nothing for this
            if (bestItem == null) {
                // Stops filling, so the group has fewer items than areas. The score is set to, not
                // added to, -100000.
                this.score = -100000;
                break;
            }

            // Flooring each term keeps one terrible area from outweighing all the others, and the
            // sum from running toward integer overflow.
            this.score += Math.max(-100000, maxScore);
            this.items.add(bestItem);
            itemIds.add(bestItem.id);
        }
    }

    /**
     * Constructs a special section up page that contains only a pagebox.
     */
    Group(Section section, SidebarGroup pagebox) {
        this.template = Grouper.getOneUpTemplate();
        this.section = section;
        this.pagebox = pagebox;
        this.pageboxAdded = true;
        this.type = Type.REGULAR;
        FeedItem item = new FeedItem();
        item.type = "pagebox";
        item.id = pagebox.groupId;
        item.groupId = pagebox.groupId;
        item.sidebarType = pagebox.getPageboxHints().type;
        this.items = new ArrayList<FeedItem>(JavaUtil.asList(new FeedItem[]{item}));
        this.adAsset = null;
    }

    /**
     * Returns a fit score where higher is better. The area is converted to pixels and dp, and
     * text-based items shrink or grow it by a prominence scale. Each item kind is then scored its
     * own way: by text-fill estimates, by image aspect ratio, or by fixed dp size ranges. Native
     * ads are scored through the item they refer to, plus a bonus.
     */
    static int scoreItem(int containerWidth, int containerHeight, SectionPageTemplate.Area area, Section section,
                         FeedItem item, boolean isPortrait, StringBuilder log) {
        // Prominence above 0.5 gives scale 1.5 - p, and otherwise 2 - 2p. For example, p 0.3 gives
        // 1.4, p 0.6 gives 0.9 and p 1.0 gives 0.5. Higher prominence makes the area seem smaller,
        // so the item favors bigger areas. Density overrides replace p with 0.3 or 0.6. Native
        // ads, videos, sections and audio keep scale 1.
        float prominence = item.prominence;
        float scale = 1;
        String prominenceOverrideType = section.getProminenceOverrideType();
        if (!(item.isNativeAd() || item.isVideo() || item.isSection() || item.isAudio())) {
            if (prominenceOverrideType != null) {
                if (prominenceOverrideType.equals(Section.highDensityMode)) {
                    prominence = 0.3f;
                } else if (prominenceOverrideType.equals(Section.lowDensityMode)) {
                    prominence = 0.6f;
                }
            }
            if (prominence > 0.5f) {
                scale = 1.5f - prominence;
            } else {
                scale = 2f - 2 * prominence;
            }
        }

        // size/area of the layout area
        float areaWidth = area.getWidth(isPortrait), areaHeight = area.getHeight(isPortrait);
        float density = FlipboardApplication.instance.getResources().getDisplayMetrics().density;
        // Truncates the area to whole pixels before scaling, then truncates again.
        int w = (int) ((int) (containerWidth * areaWidth) * scale);
        int h = (int) (scale * (int) (containerHeight * areaHeight));
        int widthDP = (int) (w / density), heightDP = (int) (h / density);

        // Returned before any type-specific scoring, so areas with no size never divide by zero
        // below.
        if (widthDP <= 0 || heightDP <= 0) {
            return -50000;
        }

        float acceptableRatio = (float) w / h;

        int score = 0;

        // Penalize items on really short layout areas
        if ((int) (containerHeight / density) < 275) {
            score -= (1000 + (275 - (int) (containerHeight / density)) * 10);
        }

        // Whether this area shows full-bleed images in the current orientation
        boolean want = isPortrait ? area.fullBleedPortrait : area.fullBleedLandscape;

        DisplayMetrics metrics = FlipboardApplication.instance.getResources().getDisplayMetrics();

        if (item.isRoundUpPage()) {
            SizeConstraints constraints = new SizeConstraints();
            constraints.minWidth = 320;
            constraints.minHeight = 480;
            score += scoreForConstraints(widthDP, heightDP, constraints, item.type);
        }

        // Status items prefer wide areas (ratio above 1.2, +200) and avoid tall ones (ratio below
        // 0.8, -200). Text comes from the original item, and the first URL is used when there is
        // no text.
        if (item.isStatus()) {
            if (acceptableRatio > 6f / 5) {
                score += 200;
            }
            if (acceptableRatio < 4f / 5) {
                score -= 200;
            }
            FeedItem primary = item.getOriginal();
            String text = primary.getPlainText();
            if ((text == null || text.length() == 0) && primary.urls != null && !primary.urls.isEmpty()) {
                text = primary.urls.get(0);
            }
            if (text != null) {
                int defaultSP = (int) (FlipboardApplication.instance.getResources().getDimensionPixelSize(2131689935) / density);
                int smallSP = (int) (FlipboardApplication.instance.getResources().getDimensionPixelSize(2131689937) / density);
                // figure out max chars per line for a character height
                // take 80% because chars are wider than they are tall
                int chars = (int) (widthDP / (float) defaultSP / 0.8f);
                int lines = Math.max((int) Math.ceil((float) text.length() / chars), 1);
                int smallChars = (int) (widthDP / (float) smallSP / 0.8f);
                int smallLines = Math.max((int) Math.ceil((float) text.length() / smallChars), 1);

                int fontSpForDefaultSize = (int) (lines * widthDP * defaultSP * metrics.scaledDensity / density);
                int fontSpForSmallSize = (int) (smallLines * widthDP * smallSP * metrics.scaledDensity / density);
                // Takes fixed header, footer, retweet and attribution heights away from the area
                // height to get the room left for text.
                int availableHeight = heightDP - 1 * 50;

                if (primary.hasRetweetAttribution()) {
                    availableHeight -= 15;
                }
                availableHeight -= 20 * 3;
                if (item.hasDoubleChinAttribution()) {
                    availableHeight -= 30 * 3;
                }

                // Vertical padding of text is the padding * 2
                int availableLines = Math.max((int) (availableHeight
                        - FlipboardApplication.instance.getResources().getDimensionPixelSize(2131689556)
                                / density * 2.0f), 1);

                // The division is done in int before becoming a float. When the area holds at
                // least four times the text, the score drops by 10 × ratio^1.1, with the ratio
                // capped at 100. A ratio of 10 loses about 125.
                float ratio = availableLines * widthDP / fontSpForDefaultSize;
                if (ratio >= 4f) {
                    score = (int) (-10.0 * Math.pow(Math.min(ratio, 100f), 1.1)) + score;
                }

                // When even the small font fills more than 80% of the space, the loss is 1500
                // times that fraction. For example, a completely full area loses 1500.
                float lowerRatio = (float) fontSpForSmallSize / (availableLines * widthDP);
                if (lowerRatio > 0.8) {
                    score += (int) (lowerRatio * -1500.0f);
                }

            } else {
                // No status text to display
                score -= 10000;
            }

        } else if (item.isImage()) {
            // scale images
            if (item.hasDoubleChinAttribution()) {
                // Images reserve room for the attribution and for estimated title and caption
                // lines, taken off h in pixels. Each estimate uses 1.8 × width / font size
                // characters per line.
                h -= 90.0f * density;
            }
            if (item.getStrippedTitle() != null) {
                int fontSizeResourceId;
                if (FlipboardApplication.instance.isTablet) {
                    fontSizeResourceId = 2131689580;
                } else {
                    fontSizeResourceId = 2131689937;
                }
                int defaultSP = FlipboardApplication.instance.getResources().getDimensionPixelSize(fontSizeResourceId);
                int chars = (int) (1.8 * w / defaultSP);
                int lines = (int) Math.ceil((float) item.getStrippedTitle().length() / chars);
                int fontSpForDefaultSize = lines * defaultSP;
                h -= fontSpForDefaultSize;
            }
            if ((item.getPrimaryItem()).getPlainText() != null) {
                int defaultSP = FlipboardApplication.instance.getResources().getDimensionPixelSize(2131689680);
                int chars = (int) (1.8 * w / defaultSP);
                int lines = (int) Math.ceil((float) (item.getPrimaryItem()).getPlainText().length() / chars);
                int fontSpForDefaultSize = lines * defaultSP;
                h -= fontSpForDefaultSize;
            }

            // A full-bleed image gets +250 and gives back 54 dp of the attribution margin it no
            // longer needs.
            if (want && item.canShowFullBleedImage(areaWidth, areaHeight)) {
                score += 250;
                h += 9 * 6 * density; // the attribution margin
            }
            Image image = item.getImage();
            float areaRatio = (float) w / h;
            float aspectRatio = image != null ? (float) image.getOriginal_width() / image.getOriginal_height() : 0;
            float width = image != null ? (float) image.getOriginal_width() : 0;
            float height = image != null ? (float) image.getOriginal_height() : 0;

            // Assume a default size when the image has no dimensions
            if (image != null && (image.getOriginal_width() == 0 || image.getOriginal_height() == 0)) {
                width = 480;
                height = 320;
                aspectRatio = width / height;
            }

            int imageScore;
            if (width > 0 && height > 0) {
                // A positive diff means the image is wider than the area. For example, an image
                // ratio of 1.5 in a square area gives diff 0.5: -50 / 0.5 = -100, then +100 / 0.5
                // = +200, for 100. A near-exact match earns up to 100 / 0.07 ≈ 1428.
                float ratioDiff = aspectRatio - areaRatio;

                int ratioScore = 0;
                // The image is much wider than the area
                if (ratioDiff > 0.2) {
                    ratioScore = (int) (-50.0 / Math.max(0.07, 1.0f - ratioDiff));
                }
                // If it's too narrow, dock them some
                if (ratioDiff < -0.07) {
                    ratioScore += (int) (-600.0 / Math.max(0.01, ratioDiff + 1.0f));
                } else {
                    ratioScore += (int) (100.0 / Math.max(0.07, ratioDiff));
                }

                // Upscaling an image more than three times along either axis costs 100 per unit of
                // scale. The larger axis is chosen when width is the problem.
                float ratioX = (float) w / width;
                float ratioY = (float) h / height;

                if (ratioX > 3 && ratioX > ratioY) {
                    imageScore = (int) (-100.0f * ratioX + ratioScore);
                } else if (ratioY > 3) {
                    imageScore = (int) (ratioY * -100.0f + ratioScore);
                } else {
                    imageScore = ratioScore;
                }
            } else { // could not guess the aspect ratio
                // Without a usable aspect ratio, the penalty grows with the area's larger side, at
                // 2 per pixel.
                int maxSize = Math.max(w, h);
                imageScore = -2 * maxSize;
            }
            score = imageScore + score;

        } else if (item.isPost()) {
            Image image = item.getImage();
            // Posts start at +150, plus 100 when the area can show their image full bleed.
            score += 150;
            if (want && item.canShowFullBleedImage(areaWidth, areaHeight)) {
                score += 100;
            }
            int titleTotalSP = 0;
            int captionHeight = 0;

            if (item.getStrippedTitle() != null) {
                int defaultSP = (int) (FlipboardApplication.instance.getResources().getDimensionPixelSize(2131689930) / density);
                int fontResource;
                if (FlipboardApplication.instance.isTablet) {
                    fontResource = 2131689932;
                } else {
                    fontResource = 2131689933;
                }
                int tabletSP = (int) (FlipboardApplication.instance.getResources().getDimensionPixelSize(fontResource) / density);

                int chars = (int) (1.8 * widthDP / defaultSP);
                int lines = (int) Math.ceil((float) item.getStrippedTitle().length() / chars);
                // These heights are lines × width × font size, so they are areas in dp² and can be
                // compared with widthDP × heightDP below. The caption figure uses the larger title
                // font.
                titleTotalSP = (int) (lines * widthDP * defaultSP * metrics.scaledDensity / density);

                chars = (int) (1.8 * widthDP / tabletSP);
                lines = (int) Math.ceil((float) item.getStrippedTitle().length() / chars);
                captionHeight = (int) (lines * widthDP * tabletSP * metrics.scaledDensity / density);
            }

            // Prefer the excerpt, fall back to the post's own text
            String bodyText = item.getStrippedExcerptText();
            if (bodyText == null) {
                bodyText = item.getPrimaryItem().getPlainText();
            }

            int bodyTotalSP;
            int captionMinusFooterHeight;
            if (bodyText != null) {
                int defaultSP = (int) (FlipboardApplication.instance.getResources().getDimensionPixelSize(2131689927) / density);
                int tabletSP = (int) (FlipboardApplication.instance.getResources().getDimensionPixelSize(2131689579) / density);

                int chars = (int) (1.8 * widthDP / defaultSP);
                int lines = (int) Math.ceil((float) bodyText.length() / chars);
                bodyTotalSP = (int) (lines * widthDP * defaultSP * metrics.scaledDensity / density);

                chars = (int) (1.8 * widthDP / tabletSP);
                int maxLines;

                // The caption body is capped at 5 lines on tablets and on posts without an image,
                // and at 2 lines otherwise.
                if (FlipboardApplication.instance.isTablet) {
                    maxLines = 5;
                } else if (image == null) {
                    maxLines = 5;
                } else {
                    maxLines = 2;
                }
                int length = Math.min(maxLines, chars);
                captionMinusFooterHeight = (int) (length * tabletSP * widthDP * metrics.scaledDensity / density);
            } else {
                bodyTotalSP = 0;
                captionMinusFooterHeight = 0;
            }

            int contentHeight = titleTotalSP + bodyTotalSP;

            // Add the height the image takes when scaled to the area's width, up to twice its own width
            if (image != null && image.hasValidDimensions() && prominence > 0.25f) {
                int effectiveImageWidth = Math.min(w, image.getOriginal_width() * 2);
                contentHeight += (int) (((double) effectiveImageWidth / image.getOriginal_width() * image.getOriginal_height())
                        * effectiveImageWidth / density / density);
            }

            boolean wantsFullscreen = false;
            // Posts that wrap another primary item and have prominence of at least 0.5 are treated
            // as full-screen, with an overlay caption.
            if (prominence >= 0.5f && item.getPrimaryItem() != item) {
                wantsFullscreen = true;
            }

            boolean showsOverlayCaption = item.hasDoubleChinAttribution() || wantsFullscreen;
            // Overlay captions and attributions take away from the available height
            if (FlipboardApplication.instance.isPhoneMode() && showsOverlayCaption) {
                heightDP = heightDP - 100;
                if (item.hasDoubleChinAttribution()) {
                    heightDP = heightDP - 80;
                }
                if (item.hasServiceItem() && !JavaUtil.isEmpty(item.getPrimaryItem().getPlainText())) {
                    heightDP = heightDP - 140;
                }
            }

            // This is float division, so zero content gives Infinity, which the 18 cap turns into
            // -9000. A value of at least 1 means the area is larger than the content, and each
            // unit of excess costs 500. For example, a fill ratio of 3 loses 1000.
            float fillRatio = (float) (widthDP * heightDP) / contentHeight;

            if (heightDP <= 0) {
                score -= 100000;
            } else if (fillRatio >= 1) {
                // The content doesn't fill the area
                score += (int) (-500.0f * Math.min(fillRatio - 1.0f, 18.0f));
            } else {
                // Check whether even the minimal content is too big for the area
                float minUsefulHeight = captionHeight + captionMinusFooterHeight;
                // Posts with an image and prominence above 0.25 add a fixed minimum image area,
                // larger on tablets. When even that minimum fills half the area or more, the
                // penalty is -100 / (1.5 - 1.2m). For example, 0.5 loses 111, and 1.25 or more
                // hits the 0.01 floor and loses 10000.
                float minimumUseful = (item.getImageUrl() != null && prominence > 0.25f
                        ? FlipboardApplication.instance.isTablet ? 87500.0f + minUsefulHeight : 55000.0f + minUsefulHeight
                        : minUsefulHeight) / (widthDP * heightDP);
                if (minimumUseful >= 0.5) {
                    score += (int) (-100 / Math.max(1.5 - minimumUseful * 1.2, 0.01));
                    new StringBuilder("tooSmall(").append(minimumUseful).append(")");
                }
            }

        } else if (item.isVideo()) {
            // Video and audio want 300 to 450 dp wide and 450 to 600 dp tall. Sections need 500 dp
            // tall on tablets.
            SizeConstraints constraints = new SizeConstraints();
            constraints.minWidth = 300;
            constraints.minHeight = 450;
            constraints.maxWidth = 450;
            constraints.maxHeight = 600;
            score += scoreForConstraints(widthDP, heightDP, constraints, item.type);
        } else if (item.isAudio()) {
            SizeConstraints constraints = new SizeConstraints();
            constraints.minWidth = 300;
            constraints.minHeight = 450;
            constraints.maxWidth = 450;
            constraints.maxHeight = 600;
            score += scoreForConstraints(widthDP, heightDP, constraints, item.type);
        } else if (item.isSection()) {
            SizeConstraints constraints = new SizeConstraints();
            constraints.minWidth = 300;
            constraints.minHeight = FlipboardApplication.instance.isTablet ? 500 : 450;
            constraints.maxWidth = 450;
            constraints.maxHeight = 600;
            score += scoreForConstraints(widthDP, heightDP, constraints, item.type);
        } else if (item.isProfileMagazineCarousel()) {
            // Both branches assign rather than add, dropping any short-container penalty. This
            // pins the carousel to the top-left area.
            if (area.x == 0 && area.y == 0) {
                // this wants to go in the top left area
                score = 10000;
            } else {
                score = -10000;
            }
        } else if (item.isNativeAd()) {
            // Replaces, not adds to, the score so far with the referenced item's score plus 100.
            // Areas shorter than 290 dp lose 50 per missing dp.
            score = scoreItem(containerWidth, containerHeight, area, section, item.refersTo, isPortrait, log) + 100;
            if (heightDP < 290) {
                score += (heightDP - 290) * 50;
            }
        } else if (item.isRateMe()) {
            SizeConstraints constraints = new SizeConstraints();
            constraints.minWidth = 360;
            constraints.minHeight = 310;
            constraints.maxWidth = 600;
            constraints.maxHeight = 380;
            score += scoreForConstraints(widthDP, heightDP, constraints, item.type);

        } else if (item.isPromotedVideo()) {
            SizeConstraints constraints = new SizeConstraints();
            constraints.minWidth = 300;
            constraints.minHeight = 450;
            constraints.maxWidth = 450;
            constraints.maxHeight = 600;
            score += scoreForConstraints(widthDP, heightDP, constraints, item.type);
        } else {
            // Any item kind not handled above is strongly discouraged in every area.
            score -= 10000;
        }

        return score;
    }

    /**
     * Base 150. Each dp below a minimum costs 500 and each dp above a maximum costs 50, so too
     * small is punished ten times harder. For example, 250 x 500 dp against 300 to 450 x 450 to
     * 600 gives 150 + 500 × (-50) = -24850.
     */
    private static int scoreForConstraints(int widthDP, int heightDP, SizeConstraints constraints, String itemType) {
        int score = 0;
        score += 150; // base
        new StringBuilder().append(itemType).append("-base");
        if (widthDP < constraints.minWidth) {
            score += 500 * (widthDP - constraints.minWidth);
        } else if (widthDP > constraints.maxWidth) {
            score += 50 * (constraints.maxWidth - widthDP);
        }
        if (heightDP < constraints.minHeight) {
            score += 500 * (heightDP - constraints.minHeight);
        } else if (heightDP > constraints.maxHeight) {
            score += 50 * (constraints.maxHeight - heightDP);
        }
        return score;
    }

    /**
     * Returns true for an empty group.
     */
    public final boolean allItemsOfType(String itemType) {
        for (FeedItem item : items) {
            if (!item.isType(itemType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(template.name);
        sb.append("franchise: ").append(franchiseMeta != null ? franchiseMeta.item.id : "none");

        int i = 0;
        for (FeedItem item : items) {
            sb.append("\tItem ").append(i++ + 1).append(": ").append(item.type).append(", ").append(ItemDisplayUtil.describeItem(item))
                    .append(", ").append(item.id);
        }
        return sb.toString();
    }

    /**
     * Constructs an empty group of the given type.
     */
    Group(Type type) {
        this.type = type;
        this.template = Grouper.getOneUpTemplate();
        this.section = null;
        this.pagebox = null;
        this.items = Collections.emptyList();
        this.adAsset = null;
    }


    public Group(Section section, SectionPageTemplate template, FeedItem item, FLAdManager.AdAsset asset) {
        this.section = section;
        this.template = template;
        this.adAsset = asset;
        this.items = Collections.singletonList(item);
        this.pagebox = null;
        this.type = Type.AD;
    }

    /**
     * Builds a very simple group with a single item.
     */
    Group(Section section, SectionPageTemplate template, FeedItem item, Type type) {
        this.template = template;
        this.items = Collections.singletonList(item);
        if (item.items != null) {
            score += 10 * item.items.size();
        }
        this.section = section;
        this.pagebox = null;
        this.type = type;
        this.adAsset = null;
    }

    /**
     * False when any slot is null, as after a parcel read that could not resolve an id. Also false
     * when the item count differs from the template's, as when the main constructor stopped early.
     */
    final boolean isComplete() {
        for (FeedItem feedItem : items) {
            if (feedItem == null) {
                return false;
            }
        }
        return template != null && items.size() == template.getNumberOfItems();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("template", template.name);
        String[] itemIds = new String[items.size()];
        int i = 0;
        for (FeedItem feedItem : items) {
            if (feedItem != null && feedItem.type != null) {
                itemIds[i++] = feedItem.id;
                // Pagebox items are stored whole so they can be restored
                if (feedItem.isPagebox()) {
                    bundle.putString("pageboxItem", feedItem.toString());
                }
            }
        }
        bundle.putStringArray("itemIds", itemIds);
        bundle.putInt("score", score);
        if (section != null) {
            bundle.putString("sectionId", section.sectionData.remoteid);
        }
        if (pagebox != null) {
            bundle.putString("pagebox", pagebox.toString());
        }
        if (franchiseMeta != null) {
            GroupFranchiseMeta meta = franchiseMeta;
            Bundle franchiseMetaBundle = new Bundle();
            franchiseMetaBundle.putString("franchiseGroupItemId", meta.item.id);
            franchiseMetaBundle.putString("franchiseGroupItemSectionId", meta.item.sectionID);
            franchiseMetaBundle.putString("title", meta.title);
            franchiseMetaBundle.putString("footerTitle", meta.footerTitle);
            franchiseMetaBundle.putString("remoteid", meta.remoteId);
            franchiseMetaBundle.putInt("pageInFranchise", meta.pageInFranchise);
            franchiseMetaBundle.putInt("totalPagesInFranchise", meta.totalPagesInFranchise);
            bundle.putBundle("franchiseMeta", franchiseMetaBundle);
        }
        bundle.putBoolean("key_is_home_feed_cover", isHomeFeedCover);
        out.writeBundle(bundle);
    }

    public static final Creator<Group> CREATOR
            = new Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * Creates a group from a parcel.
     */
    Group(Parcel in) {
        type = Type.REGULAR;
        this.franchiseMeta = null;
        Bundle bundle = in.readBundle();
        this.template = FlipboardApplication.instance.findTemplateByName(bundle.getString("template"));
        String[] itemIds = bundle.getStringArray("itemIds");
        this.items = new ArrayList<FeedItem>(itemIds.length);
        String sectionId = bundle.getString("sectionId");
        this.section = FlipboardManager.sharedInstance.currentUser.findSection(sectionId);
        if (this.section != null) {
            for (int i = 0, l = itemIds.length; i < l; i++) {
                FeedItem item = this.section.findItemById(itemIds[i]);
                if (item == null) {
                    // It was a pagebox, add it back
                    String pageboxItem = bundle.getString("pageboxItem");
                    if (pageboxItem != null) {
                        item = JsonSerializationWrapper.fromJson(pageboxItem, FeedItem.class);
                    }
                    bundle.remove("pageboxItem");
                }
                this.items.add(item);
            }
        }
        this.score = bundle.getInt("score");
        String pageboxString = bundle.getString("pagebox");
        SidebarGroup tempPagebox = null;
        if (pageboxString != null) {
            tempPagebox = JsonSerializationWrapper.fromJson(pageboxString, SidebarGroup.class);
        }
        Bundle franchiseMetaBundle = bundle.getBundle("franchiseMeta");
        if (franchiseMetaBundle != null) {
            this.franchiseMeta = GroupFranchiseMeta.fromBundle(franchiseMetaBundle);
        }
        this.isHomeFeedCover = bundle.getBoolean("key_is_home_feed_cover");
        this.pagebox = tempPagebox;
        this.adAsset = null;
    }

    /**
     * Limits in dp used by scoreForConstraints. Any field left unset stays 0.
     */
    static class SizeConstraints {
        public int minWidth;
        public int minHeight;
        public int maxWidth;
        public int maxHeight;
    }

    final void setFranchiseMeta(GroupFranchiseMeta meta) {
        franchiseMeta = meta;
    }

}
