/*
 * A preview panel for a section, which turns taps and stylus hovers into navigation and hover-exit
 * callbacks. onTouchEvent stores the raw screen point of each touch, and onClick later hit-tests
 * that stored point against the panel and its item rows. On a tablet, a tapped row opens a detail
 * view that carries the ids of every item in the section. On a phone, it opens the section with
 * that item's id attached, and a tap elsewhere in the panel opens the whole section. Hover moves
 * are bounds-checked against the panel's screen rectangle and reported to the external listener as
 * exits. setAnchor must come before setIsCoverStories, which reads the anchor.
 */
package flipboard.samsung.spen;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLRelativeLayout;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.toc.CoverStoryTileContainerTablet;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TOCSectionPreview extends FLRelativeLayout implements View.OnClickListener {
    private static Log logger = Log.forName("sectionpreview");

    public View headerDivider;
    public View footerDivider;
    /**
     * The view this preview belongs to; setIsCoverStories copies provenance text from it only when
     * it is a CoverStoryTileContainerTablet.
     */
    public View anchor;

    /**
     * Must be set before any click or hover, because onClick reads its items and remote id and the
     * hover logging reads its title.
     */
    public Section section;
    public FLStaticTextView title;
    public FLStaticTextView provenanceView;

    public View provenanceContainer;
    public LinearLayout itemContainer;
    public FLMediaView mediaView;

    public boolean isCoverStories;
    /**
     * True while a stylus is hovering inside the panel; it is cleared only in the branches that
     * also notify sPenHoverListener.
     */
    public boolean hovering = false;
    /**
     * Raw screen coordinates of the last touch. A click event carries no position, so onClick
     * tests these values instead.
     */
    private float rawX, rawY;
    public OnSamsungViewListener sPenHoverListener;


    public TOCSectionPreview(Context context) {
        super(context);
    }

    public TOCSectionPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        mediaView = (FLMediaView) findViewById(R.id.toc_section_preview_image);
        itemContainer = (LinearLayout) findViewById(R.id.toc_section_preview_item_container);

    }

    public TOCSectionPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public View getAnchor() {
        return anchor;
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mediaView = (FLMediaView) findViewById(R.id.toc_section_preview_image);
        itemContainer = (LinearLayout) findViewById(R.id.toc_section_preview_item_container);
        title = (FLStaticTextView) findViewById(R.id.toc_section_preview_title);
        int margin = getResources().getDimensionPixelSize(R.dimen.section_preview_header_title_line_spacing);
        // The spacing is 1.5 times the dimension, truncated to an int; for example, a 5 px
        // dimension gives 7.
        title.setLineSpacing(0, (int) (margin * 1.5f));

        headerDivider = findViewById(R.id.toc_section_preview_header_divider);
        footerDivider = findViewById(R.id.toc_section_preview_footer_divider);
        provenanceView = (FLStaticTextView) findViewById(R.id.toc_section_cover_story_provenance);
        provenanceContainer = findViewById(R.id.toc_section_cover_story_image_container);

        // The view listens to its own clicks, so every tap on it goes through the hit-testing in
        // onClick.
        setOnClickListener(this);
    }

    public void setSPenHoverListener(OnSamsungViewListener listener) {
        sPenHoverListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Drops the click when the last recorded touch lies outside the panel's on-screen
        // rectangle.
        if (!isPointInside(this)) {
            return;
        }

        // A tap inside the panel but outside the item rows falls to the else branch and opens the
        // whole section.
        if (isPointInside(itemContainer)) {
            List<FeedItem> items = section.items;
            // Child index i is taken to show section.items.get(i), so row order and item order
            // must match.
            for (int i = 0; i < itemContainer.getChildCount(); i++) { // check if the user clicked directly on one of the items.
                if (isPointInside(itemContainer.getChildAt(i))) {

                    // Stops when there are fewer items than rows, or no items at all, so
                    // items.get(i) cannot fail.
                    if (items == null || items.size() <= i) return;

                    // open a detail view in tablet mode, and a section view in phone mode
                    if (FlipboardApplication.instance.isTablet) {
                        // build a list of all the item ids we are going to show in the detail view
                        FeedItem targetItem = items.get(i);
                        // For an album, the target is its first sub-item, which matches how the id
                        // list below expands albums, so the target is among the ids sent.
                        String targetId = null;
                        if (targetItem.isAlbum()) {
                            if (targetItem.items != null && !targetItem.items.isEmpty()) {
                                targetId = targetItem.items.get(0).id;
                            } else {
                                logger.error("Clicked a section preview item of type album but has no sub items");
                            }
                        } else {
                            targetId = targetItem.id;
                        }

                        // Flattens albums into their sub-items; for example, [A, album{B, C}, D]
                        // gives [A, B, C, D], and an empty album adds nothing.
                        ArrayList<String> ids = new ArrayList<String>();
                        for (FeedItem item : items) {
                            if (item.isAlbum()) {
                                if (item.items != null && !item.items.isEmpty()) {
                                    for (FeedItem albumItem : item.items) {
                                        ids.add(albumItem.id);
                                    }
                                }
                            } else {
                                ids.add(item.id);
                            }
                        }

                        // Nothing is launched when the target id is unknown (an album without
                        // sub-items) or no ids were collected.
                        if (!ids.isEmpty() && targetId != null) {
                            Context context = getContext();
                            Intent intent = ActivityUtil.createDetailIntent(context, targetId, section.sectionData.remoteid, false, false, "toc");
                            intent.putExtra("extra_item_ids", ids.toArray(new String[ids.size()]));
                            context.startActivity(intent);
                        }
                    } else {
                        Context context = getContext();
                        // The phone path opens the section itself and passes the tapped item's id
                        // as the "item" extra.
                        Intent intent = ActivityUtil.createSectionIntent(context, section.sectionData.remoteid, "toc");
                        intent.putExtra("item", items.get(i).id);
                        context.startActivity(intent);
                    }
                    // Handles only the first row that contains the point; a tap in a gap between
                    // rows matches no child and does nothing.
                    return;
                }
            }
        } else {
            // Falls back to opening the whole section with the "toc" source.
            ActivityUtil.openSection(getContext(), section, "toc");
        }
    }

    /**
     * Records the raw screen point that onClick tests against, then lets the base handling deliver
     * the click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        rawY = event.getRawY();
        return super.onTouchEvent(event);
    }

    /**
     * Consumes a hover move inside the panel and sets hovering. A move outside the panel becomes a
     * synthesized exit for the listener and returns false, and a real exit is consumed and
     * forwarded.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
            // A raw point of (0, 0) skips the bounds test and counts as inside.
            if (event.getRawX() != 0 || event.getRawY() != 0) { // skip the bounds check for (0, 0) events
                int position[] = {0, 0};
                getLocationOnScreen(position);
                // Edges are inclusive; a panel at screen x 100 with width 200 accepts rawX from
                // 100 to 300.
                if ((event.getRawX() < position[0] ||
                        event.getRawX() > position[0] + getWidth() ||
                        event.getRawY() < position[1] ||
                        event.getRawY() > position[1] + getHeight())) {
                    if (event.getRawX() == 0 && event.getRawY() == 0) {
                        logger.debug("Something terribly wrong with (0, 0) event");
                    }
                    if (sPenHoverListener != null) {
                        logger.debug(" Section Preview send calculated hover exit event at Section " + section.getDisplayTitle());
                        hovering = false;
                        sPenHoverListener.onHoverExit(this);
                    }
                    return false;
                }
            }
            logger.debug("TOCSectionPreview.onHoverEvent hover inside TOCSectionPreview");
            hovering = true;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            if (sPenHoverListener != null) {
                logger.debug(" Section Preview send hover exit event at Section " + section.getDisplayTitle());
                hovering = false;
                sPenHoverListener.onHoverExit(this);
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            logger.debug(" Section Preview send hover enter event at SectionPreview");
        }

        return false;
    }

    /**
     * Tests the stored touch point, not the current event, against the child's screen rectangle
     * with inclusive edges, so the result is only meaningful right after onTouchEvent has run.
     */
    private boolean isPointInside(View childToTest) {
        int position[] = {0, 0};
        childToTest.getLocationOnScreen(position);
        return (rawX >= position[0] &&
                rawX <= position[0] + childToTest.getWidth() &&
                rawY >= position[1] &&
                rawY <= position[1] + childToTest.getHeight());
    }

    /**
     * Fades from transparent to opaque over 300 ms; fillBefore applies the zero alpha before the
     * animation begins.
     */
    public static void fadeIn(View child) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        anim.setFillBefore(true);
        child.startAnimation(anim);
    }

    /**
     * fillAfter keeps the view drawn fully transparent after the fade ends, although its
     * visibility value is left unchanged.
     */
    public static void fadeOut(View child, int duration) {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        child.startAnimation(anim);
    }

    /**
     * Builds the author through a fallback chain: the primary item's author, then the item's own
     * author, then its site attribution, each tried only when the one before gave null.
     */
    public static class SectionPreviewItem {
        public String displayTitle;
        public long timestamp;
        public String author;

        public SectionPreviewItem(FeedItem item) {
            this.displayTitle = ItemDisplayUtil.getTitleText(item);
            this.timestamp = item.dateCreated;
            FeedItem primaryItem = item.getPrimaryItem();
            if (primaryItem != null) {
                this.author = primaryItem.getAuthorDisplayName();
            }
            if (this.author == null) {
                this.author = item.getAuthorDisplayName();
            }
            if (this.author == null) {
                this.author = ItemDisplayUtil.getSiteAttribution(item);
            }
        }
    }

    /**
     * Needs onFinishInflate to have run, because title, provenanceView and provenanceContainer are
     * used here, and needs the anchor set first for the provenance copy.
     */
    public void setIsCoverStories(boolean isCoverStories) {
        this.isCoverStories = isCoverStories;

        if (isCoverStories) {
            int lineHeight = getResources().getDimensionPixelSize(R.dimen.cover_story_tablet_title_line_spacing);
            title.setLineSpacing(0, (int) (lineHeight * 1.5f));
            // Converts 15 dp to pixels for the current display; at density 2.0 this is 30 px of
            // padding on each side.
            int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            title.setPadding(p, p, p, p);

            if (anchor instanceof CoverStoryTileContainerTablet) {
                CoverStoryTileContainerTablet container = (CoverStoryTileContainerTablet) anchor;
                provenanceView.setText(container.getCoverStoryProvenanceView().getText());
                provenanceView.setVisibility(VISIBLE);
                lineHeight = getResources().getDimensionPixelSize(R.dimen.cover_story_tablet_data_title_line_spacing);
                provenanceView.setLineSpacing(0, (int) (lineHeight * 1.5f));
                provenanceContainer.setVisibility(VISIBLE);
            }
        }
    }

}
