package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.SocialHelper;

/**
 * Tuning choices of the home feed menu for one item: the domain row mutes the item's source;
 * the listener hears of every change made.
 */
public class HomeFeedTuningMenuList extends LinearLayout {
    public FeedItem feedItem;
    public Section section;
    public final LinearLayout domainLayout;
    public final TextView domainText;
    private HomeFeedTuningMenu.HomeFeedTuningMenuListener listener;

    public HomeFeedTuningMenuList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        domainLayout = new LinearLayout(context);
        domainText = new TextView(context);
        domainLayout.addView(domainText);
        addView(domainLayout);
        domainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialHelper.muteSource((FlipboardActivity) getContext(), feedItem, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onTuningChanged();
                        }
                    }
                });
            }
        });
    }

    public void setHomeFeedTuningMenuListener(HomeFeedTuningMenu.HomeFeedTuningMenuListener listener) {
        this.listener = listener;
    }
}
