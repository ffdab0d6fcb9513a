/*
 * Shows a compact attribution line for a feed item. bind shows the item's price text, the author's
 * name, or a topic tag, and may show a flip button; it then records isCompact when neither the
 * text nor the tag is visible. onFinishInflate must run before bind, since ButterKnife fills the
 * three view fields there. setInverted recolors the title, tag and flip button, and also the
 * background unless touch feedback is disabled.
 */
package flipboard.gui.section;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLRelativeLayout;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.JavaUtil;
import flipboard.util.FlipboardUtil;

public class AttributionSmall extends FLRelativeLayout implements Attribution {

    public FLTextView titleTextView;
    public TopicTagView topicTagView;
    public FLChameleonImageView flipButton;

    /**
     * The value author selects bind's author-name branch; any other value selects the topic tag.
     */
    String displayMode = "author";
    private boolean touchFeedbackDisabled;
    public boolean inverted;
    /** Neither a text nor a topic tag is shown, only the flip button at most. */
    public boolean isCompact;

    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        setTag(item);
        // A non-empty itemPrice takes precedence over displayMode.
        String narrative = item.itemPrice;
        if (!TextUtils.isEmpty(narrative)) {
            titleTextView.setVisibility(VISIBLE);
            titleTextView.setText(narrative);
            topicTagView.setVisibility(GONE);
        } else if (displayMode.equals("author")) {
            String author = ItemDisplayUtil.getAuthorDisplayName(item);
            if (!JavaUtil.isEmpty(author)) {
                titleTextView.setVisibility(VISIBLE);
                titleTextView.setText(author);
            } else {
                titleTextView.setVisibility(GONE);
            }
            topicTagView.setVisibility(GONE);
        } else {
            titleTextView.setVisibility(GONE);

            FeedSectionLink link = item.getTopicSectionLink();
            // The tag is shown only for a topic link with a non-empty title.
            if (link != null && !TextUtils.isEmpty(link.title)) {
                topicTagView.setVisibility(VISIBLE);
                topicTagView.bind(section, item, link);
            } else {
                topicTagView.setVisibility(GONE);
            }
        }

        // Recomputed on each bind from the two visibilities just set.
        isCompact = titleTextView.getVisibility() == GONE && topicTagView.getVisibility() == GONE;

        // Shown only for shareable links in phone mode outside magazine-only setups. This method
        // only ever shows the button, so otherwise it keeps its earlier visibility.
        if (item.canShareLink && FlipboardApplication.instance.isPhoneMode() && !FlipboardManager.sharedInstance.isMagazineOnly()) {
            flipButton.setVisibility(VISIBLE);
            updateFlipButton(inverted);
        }
    }

    @Override
    public void setInverted(boolean invert) {
        inverted = invert;
        topicTagView.setInverted(invert);

        updateFlipButton(invert);

        int titleTextColor = getResources().getColor(invert ? 2131820874 : 2131820650);
        titleTextView.setTextColor(titleTextColor);


        // setTouchFeedbackDisabled must be called before this for the background to stay
        // unchanged.
        if (!touchFeedbackDisabled) {
            setBackgroundResource(invert ? 2130838009 : 2130838008);
        }
    }

    private void updateFlipButton(boolean invert) {
        FlipboardUtil.updateLikeButton(flipButton, invert, false);
    }

    public final View getViewAt(int i) {
        // Only index 0 maps to a view, the flip button; every other index returns null.
        switch (i) {
            case 0:
                return flipButton;
            default:
                return null;
        }
    }

    public void setTouchFeedbackDisabled(boolean touchFeedbackDisabled) {
        this.touchFeedbackDisabled = touchFeedbackDisabled;
    }
}
