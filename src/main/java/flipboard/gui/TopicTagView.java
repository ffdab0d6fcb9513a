/*
 * Shows a topic as a single-line, upper-case, 12dip text tag whose colors and background depend on
 * two flags, inverted and selected. init applies the plain style, and setInverted or setSelected
 * reapply updateStyle only when the flag actually changes. bind stores the section being shown,
 * its feed item and the topic link; when a link is given, the view becomes its own click listener,
 * so onClick opens that topic's section. Touch feedback through TouchFeedbackHelper runs only when
 * touchFeedbackEnabled is set.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;
import flipboard.util.TouchFeedbackHelper;

public class TopicTagView extends FLTextView implements View.OnClickListener {
    private TouchFeedbackHelper touchFeedbackHelper;
    private boolean inverted;
    private boolean selected;
    private Section section;
    private FeedItem feedItem;
    private FeedSectionLink feedSectionLink;
    /**
     * Off by default; onTouchEvent forwards events to the helper only when this is true, and
     * always passes them on to the normal text view handling.
     */
    public boolean touchFeedbackEnabled = false;
    /** Whether the tag shows a selected state, as tags of a topic picker do */
    public boolean selectable;

    public TopicTagView(Context context) {
        super(context);
        init();
    }

    public TopicTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopicTagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        touchFeedbackHelper = new TouchFeedbackHelper(this);
        setGravity(Gravity.CENTER);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLetterSpacing(.1f);
        }
        setAllCaps(true);
        setTypeface(FlipboardManager.sharedInstance.mediumTypeface);
        // Both flags are false at this point, so a new tag gets gray_dark text on
        // topic_tag_background.
        updateStyle(inverted, selected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchFeedbackEnabled) touchFeedbackHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setInverted(boolean inverted) {
        if (this.inverted != inverted) {
            this.inverted = inverted;
            updateStyle(inverted, selected);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Ignored unless selectable is true; View's own setSelected isn't called, so the selected
        // look comes only from the swapped colors and background.
        if (selectable && this.selected != selected) {
            this.selected = selected;
            updateStyle(inverted, selected);
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Updates the style of the topic tag for the specified state. Inverted reverses the usual
     * foreground and background colors.
     * @param inverted True to "reverse" the normal colors of the tag, false to use default colors.
     * @param selected True to override the colors and use a standard "selected" look for the tag.
     */
    private void updateStyle(boolean inverted, boolean selected) {
        int textColor, backgroundRes;
        // Selected takes precedence over inverted: a tag that is both shows the selected style.
        if (selected) {
            textColor = R.color.white;
            backgroundRes = R.drawable.topic_tag_selected_background;
        } else {
            textColor = inverted ? R.color.white : R.color.gray_dark;
            backgroundRes = inverted ? R.drawable.topic_tag_inverted_background : R.drawable.topic_tag_background;
        }
        setTextColor(getResources().getColor(textColor));
        setBackgroundResource(backgroundRes);
    }

    public void setTopic(String topic) {
        setText(topic);
    }

    public final void bind(Section section, FeedItem item, FeedSectionLink feedSectionLink) {
        this.section = section;
        this.feedItem = item;
        this.feedSectionLink = feedSectionLink;
        // With a null link, the text and click listener are left as they were.
        if (feedSectionLink != null) {
            setText(feedSectionLink.title);
            setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) { //go to topic sections
        // Uses the link stored by bind; bind sets this click listener only when that link is
        // non-null.
        Section section = FlipboardManager.sharedInstance.currentUser.getOrAddSection(feedSectionLink);
        // When the bound item carries an ad, the target section records the ad id, its ad type and
        // the remote id of the section the tag was shown in, before it is opened.
        if (feedItem != null && feedItem.flintAd != null) {
            section.lastPosition = feedItem.flintAd.ad_id;
            section.lastDescription = UsageHelper.getAdType(feedItem.flintAd);
            if (this.section != null) {
                section.lastTitle = this.section.sectionData.remoteid;
            }
        }
        // The view's context must be a FlipboardActivity for this cast to succeed.
        FlipboardActivity context = (FlipboardActivity) getContext();
        context.startActivity(ActivityUtil.createSectionIntent(context, section.sectionData.remoteid, "topic_tag"));
    }
}
