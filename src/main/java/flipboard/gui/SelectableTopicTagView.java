/*
 * A text view that shows one topic's title and toggles that topic's isSelected flag when clicked,
 * switching between selected and unselected backgrounds and text colours. Every constructor calls
 * applyAttributes, which styles the view through Barber, installs the click handler and records
 * the current text colour as the unselected colour. setTopicTag then binds a TopicInfo and shows
 * its stored selection.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import flipboard.app.R;
import flipboard.model.TopicInfo;

import io.sweers.barber.Barber;

/**
 * custom View to display topics to user
 */
public class SelectableTopicTagView extends FLTextView {

    protected int selectedBackgroundRes;
    protected int unselectedBackgroundRes;
    protected int selectedTextColor;
    TopicInfo topicInfo;
    OnTopicClickedListener topicClickedListener;
    private int unselectedTextColor;

    public SelectableTopicTagView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public SelectableTopicTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public SelectableTopicTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        Barber.style(this, attrs, R.styleable.SelectableTopicTagView);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until setTopicTag has bound a topic. The flag is flipped on
                // the TopicInfo object itself, so the selection is kept in the model, and the
                // listener receives it after the flip.
                if (topicInfo != null) {
                    topicInfo.isSelected = !topicInfo.isSelected;
                    updateSelectedState(topicInfo.isSelected);
                    if (topicClickedListener != null) {
                        topicClickedListener.onTopicClicked(topicInfo);
                    }
                    SelectableTopicTagView.this.startAnimation(AnimationUtils.loadAnimation(getContext(), 2130968586));
                }
            }

        });

        // Records the colour the view has before any selection is shown, so that
        // updateSelectedState can restore it on deselect.
        unselectedTextColor = getCurrentTextColor();
        // Every new view starts with the unselected background, whatever topic is bound later.
        updateSelectedState(false);
    }

    public void setTopicTag(TopicInfo topicInfo) {
        this.topicInfo = topicInfo;
        // The topic must be non-null because its title is read at once; the topic is also stored
        // as the view's tag.
        this.setText(topicInfo.title);
        this.setTag(topicInfo);
        updateSelectedState(topicInfo.isSelected);
    }

    public void setOnTopicClickedListener(OnTopicClickedListener topicClickedListener) {
        this.topicClickedListener = topicClickedListener;
    }

    final void updateSelectedState(boolean selected) {
        this.setBackgroundResource(selected ? selectedBackgroundRes : unselectedBackgroundRes);
        // When both colours are equal the text colour is left alone, so only the background
        // changes.
        if (selectedTextColor != unselectedTextColor) {
            this.setTextColor(selected ? selectedTextColor : unselectedTextColor);
        }
    }

    public interface  OnTopicClickedListener {
        void onTopicClicked(TopicInfo topicInfo);
    }
}
