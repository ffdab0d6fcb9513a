/*
 * Builds styled, clickable text for feed descriptions and provides small text helpers. The linkify
 * entry points pick a link color and hand a SpannableString to applyLinkSpans. That method marks
 * web URLs with an FLURLSpan and section references with an FLClickableSpan, each paired with an
 * FLTypefaceSpan in the shared medium typeface. Both link span types implement FLLinkSpan, so
 * their color can be reset after creation. enableSpanClicks and enableLinkMovement are two
 * separate ways to make such spans react to taps on a TextView. The remaining methods clean
 * snippets, estimate whether text fits and append spanned text to a builder.
 */
package flipboard.util;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.model.Ad;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.usage.UsageHelper;

import java.util.List;
import java.util.regex.Matcher;

public class FLTextUtil {
    /**
     * Uses the app's primary color as the link color, resolved from the shared app context on
     * every call.
     */
    public static CharSequence linkifyText(String description, List<FeedSectionLink> sectionLinks, Section sourceSection, Ad sourceAd, String nav_from) {
        return linkifyTextColor(description, sectionLinks, sourceSection, sourceAd, nav_from,
                FlipboardManager.sharedInstance.appContext.getResources().getColor(R.color.primary));
    }

    /**
     * highlight true picks the brand highlight color resource; false picks the same primary color
     * that linkifyText uses.
     */
    public static CharSequence linkifyTextHighlight(String description, List<FeedSectionLink> sectionLinks, Section sourceSection, Ad sourceAd, String nav_from, boolean highlight) {
        int color = highlight ?
            R.color.brand_highlight_primary :
            R.color.primary;

        return linkifyTextColor(description, sectionLinks, sourceSection, sourceAd, nav_from,
                FlipboardManager.sharedInstance.appContext.getResources().getColor(color));
    }

    public static CharSequence linkifyTextColor(String description, List<FeedSectionLink> sectionLinks, Section sourceSection, Ad sourceAd, String nav_from, int linkColor) {
        // A null description yields a plain empty string rather than a spannable, so callers get
        // no spans in that case.
        if (description == null) {
            return "";
        }

        final SpannableString s = new SpannableString(description);

        // Always asks for web URLs to be linked as well as section links.
        return applyLinkSpans(s, sectionLinks, sourceSection, sourceAd, nav_from, linkColor, true);
    }

    /**
     * Mutates and returns the same SpannableString it was given; null input returns "". Matching
     * runs on the plain string form of s, so match indices line up with the spannable, and all
     * spans are added with flags 0.
     */
    public static CharSequence applyLinkSpans(final SpannableString s, List<FeedSectionLink> sectionLinks,
                                              final Section sourceSection, final Ad sourceAd, final String nav_from, int linkColor, boolean highlightExistingLinks) {
        if (s == null) {
            return "";
        }

        final FlipboardManager sharedInstance = FlipboardManager.sharedInstance;
        String body = s.toString();
        if (highlightExistingLinks) {
            // Each Patterns.WEB_URL match gets a URL span and a medium typeface span over exactly
            // the matched range; for example, a match at 10..25 gets both spans on 10..25.
            Matcher urlMatcher = Patterns.WEB_URL.matcher(body);
            while (urlMatcher.find()) {
                String url = urlMatcher.group();
                final int color = linkColor;
                s.setSpan(new FLURLSpan(url, color) {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(this.linkColor);
                    }
                }, urlMatcher.start(), urlMatcher.end(), 0);

                s.setSpan(new FLTypefaceSpan(sharedInstance.mediumTypeface), urlMatcher.start(), urlMatcher.end(), 0);
            }
        }

        // Section links are skipped entirely when the app runs in magazine-only mode.
        if (sectionLinks != null && !FlipboardManager.sharedInstance.isMagazineOnly()) {
            for (final FeedSectionLink link : sectionLinks) {
                // referringText wins over title when both are set. Only the first occurrence in
                // the body is linked, and indexOf returning -1 skips the link.
                if (link.referringText != null || link.title != null) {
                    int start = 0;
                    int len = 0;
                    if (link.referringText != null) {
                        start = body.indexOf(link.referringText);
                        len = link.referringText.length();
                    } else if (link.title != null) {
                        start = body.indexOf(link.title);
                        len = link.title.length();
                    }

                    if (start >= 0) {
                        // A nonzero per-link color overrides the caller's color; 0 means the
                        // caller's color is used.
                        final int color = link.linkColor != 0 ? link.linkColor : linkColor;
                        ClickableSpan click = new FLClickableSpan(color) {
                            @Override
                            public void onClick(View widget) {
                                // don't open the link while in movement mode
                                if (!sharedInstance.isMoving()) {
                                    // Looks up or creates the section for this link on the current
                                    // user. It stamps the ad id and ad type when the link came
                                    // from an ad, and the source section's remote id when one is
                                    // given, then opens the section with nav_from as the origin.
                                    Section channel = FlipboardManager.sharedInstance.currentUser.getOrAddSection(link);
                                    if (sourceAd != null) {
                                        channel.lastPosition = sourceAd.ad_id;
                                        channel.lastDescription = UsageHelper.getAdType(sourceAd);
                                    }
                                    if (sourceSection != null) {
                                        channel.lastTitle = sourceSection.sectionData.remoteid;
                                    }
                                    ActivityUtil.openSection(widget.getContext(), channel, nav_from);
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setColor(this.linkColor);
                            }
                        };
                        // The clickable span and the typeface span cover the same range; for
                        // example, referringText "Tech" found at index 7 covers 7..11.
                        s.setSpan(click, start, start + len, 0);

                        s.setSpan(new FLTypefaceSpan(sharedInstance.mediumTypeface), start, start + len, 0);
                    }
                }
            }
        }

        return s;
    }

    /**
     * Lets code holding either link span kind change its drawn color later without knowing the
     * concrete class.
     */
    public interface FLLinkSpan {
        void setLinkColor(int color);
    }

    /**
     * Link span for raw URLs found in text. Its color is kept in a package-visible field that the
     * draw override in applyLinkSpans reads.
     */
    public static class FLURLSpan extends URLSpan implements FLLinkSpan {
        int linkColor;

        public FLURLSpan(String url, int c) {
            super(url);
            linkColor = c;
        }

        @Override
        public String getURL() {
            String url = super.getURL();
            String scheme = Uri.parse(url).getScheme();
            if (TextUtils.isEmpty(scheme)) {
                url = "https://" + url;
            }
            return url;
        }

        @Override
        public final void setLinkColor(int color) {
            linkColor = color;
        }
    }

    /**
     * Abstract, so each user supplies onClick. The color is only stored here and must be applied
     * by the subclass's updateDrawState, as applyLinkSpans does.
     */
    public static abstract class FLClickableSpan extends ClickableSpan implements FLLinkSpan {
        int linkColor;

        public FLClickableSpan(int c) {
            super();
            linkColor = c;
        }

        @Override
        public final void setLinkColor(int color) {
            linkColor = color;
        }
    }

    /**
     * Acts on both measuring and drawing, so text is laid out with the same typeface it is painted
     * in.
     */
    public static class FLTypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public FLTypefaceSpan(Typeface tf) {
            this.typeface = tf;
        }

        @Override
        public void updateMeasureState(TextPaint ds) {
            applyTypeface(ds, this.typeface);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeface(ds, this.typeface);
        }

        /**
         * When the paint's current style has bold or italic that the new typeface lacks, that
         * style is simulated. For example, a BOLD paint switched to a NORMAL typeface gives mask =
         * 1 & ~0 = 1, so fake bold is turned on. A null current typeface counts as style 0 and
         * simulates nothing.
         */
        private static void applyTypeface(TextPaint paint, Typeface tf) {
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();
            int mask = oldStyle & (~tf.getStyle());

            if ((mask & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((mask & Typeface.ITALIC) != 0) {
                // Skews glyphs horizontally to simulate the italic style the new typeface lacks.
                paint.setTextSkewX(0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    /**
     * Translates screen x,y coords to the correct point on a spannable text and tells if a clickablespan was clicked. Also calls the
     * .onClick() method on the spans in case a clickable is touched.
     */
    public static void enableSpanClicks(TextView t) {
        // The listener casts the view to FLTextView, so it only works on that subclass. Only
        // ACTION_DOWN and ACTION_UP are examined; every other action returns false.
        t.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                CharSequence text = ((FLTextView) v).getText();
                // Wraps the text as a Spannable on each touch, so getSpans works even when the
                // view's text is not already spannable.
                Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
                TextView widget = (FLTextView) v;
                int action = e.getAction();

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                    int x = (int) e.getX();
                    int y = (int) e.getY();

                    try {
                        // Converts the touch point from view to layout coordinates by removing
                        // padding and adding scroll. For example, a touch at x=50 with 16 px total
                        // left padding and no scroll becomes x=34.
                        x -= widget.getTotalPaddingLeft();
                        y -= widget.getTotalPaddingTop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failed padding lookup is printed and counted as a usage event, and the
                        // coordinates are then used without the padding adjustment.
                        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "exception_in_spannable_touch"
                        );
                    }

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    // Without a layout, the touch is not consumed.
                    Layout layout = widget.getLayout();
                    if (layout != null) {
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);

                        // A zero-width query at the touched character offset returns the clickable
                        // spans covering that character.
                        ClickableSpan[] link = stext.getSpans(off, off, ClickableSpan.class);

                        // Consuming ACTION_DOWN on a link makes the view receive the matching
                        // ACTION_UP. Only on that UP does the first span's onClick fire.
                        if (link.length != 0) {
                            if (action == MotionEvent.ACTION_UP) {
                                link[0].onClick(widget);
                            }

                            return true;
                        }
                    }
                }

                return false;
            }
        });
    }

    /**
     * Only this many leading characters are cleaned by sanitizeSnippet.
     */
    private static final int INLINE_ITEM_SNIPPET_LENGTH = 80;
    /**
     * Replaces CRLF, LF and tab with single spaces in the first INLINE_ITEM_SNIPPET_LENGTH
     * characters and reattaches the rest unchanged, so a 100-character snippet has only characters
     * 0..79 cleaned. CRLF is replaced before LF, so one Windows line break becomes one space, not
     * two. The snippet must not be null.
     */
    public static String sanitizeSnippet(String snippet) {
        String trailingBit = null;

        if (snippet.length() > INLINE_ITEM_SNIPPET_LENGTH) {
            String firstBit = snippet.substring(0, INLINE_ITEM_SNIPPET_LENGTH);
            trailingBit = snippet.substring(INLINE_ITEM_SNIPPET_LENGTH, snippet.length());
            snippet = firstBit;
        }

        snippet = snippet.replace("\r\n", " ");
        snippet = snippet.replace("\n", " ");
        snippet = snippet.replace("\t", " ");

        // Reconstitute if we broke this up
        if (trailingBit != null) {
            snippet += trailingBit;
        }
        return snippet;
    }

    /**
     * Estimates from an average character width whether text fits both a line limit and a height
     * limit. Example: avgCharWidth 0.5, width 400 and lineHeight 20 give 0.5*400/20 = 10
     * characters per line. 35 characters then need ceil(3.5) = 4 lines, which fits maxLines 4 and
     * maxHeight 100 because 4*20 = 80.
     */
    public static boolean fitsWithinLines(double avgCharWidth, int width, int textLength, int maxLines, int lineHeight,
                                          int maxHeight) {
        int charactersPerWidth = (int) (avgCharWidth * width / lineHeight);
        int estimatedLines = (int) Math.ceil((float) textLength / charactersPerWidth);
        return estimatedLines <= maxLines && (estimatedLines * lineHeight) <= maxHeight;
    }

    /**
     * Sets a LinkMovementMethod on the view if its links are clickable and it has none yet.
     */
    public static void enableLinkMovement(TextView textView) {
        MovementMethod mm = textView.getMovementMethod();
        // Leaves views untouched that already have a LinkMovementMethod or whose linksClickable is
        // false.
        if ((mm == null || !(mm instanceof LinkMovementMethod)) && textView.getLinksClickable()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Appends str and spans exactly the appended text. With INCLUSIVE_EXCLUSIVE, text later
     * inserted at the span's start joins it, while text appended after it does not. Returns the
     * same builder so calls can be chained.
     */
    public static SpannableStringBuilder appendClickableSpan(SpannableStringBuilder ssb, String str, ClickableSpan span) {
        int start = ssb.length();
        ssb.append(str);
        ssb.setSpan(span, start, start + str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Same as appendClickableSpan, but styles the appended text with an FLTypefaceSpan in the
     * given typeface.
     */
    public static SpannableStringBuilder appendTypefaceSpan(SpannableStringBuilder ssb, String str, Typeface t) {
        int start = ssb.length();
        ssb.append(str);
        ssb.setSpan(new FLTypefaceSpan(t), start, start + str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }
}
