/*
 * Empty-state panel for the drawer list's topics or people filter. bindData uses the filter held
 * in data to choose the title, body, button text, header icon and background image. onClick sends
 * taps on the background image and on the button to the matching destination for that filter. When
 * suggested follows are disabled in config settings, the button is hidden and the people action
 * does nothing.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.GenericEducationView;
import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

public class TocSubEmptyStateView extends GenericEducationView<TocDrawerListFragment.Filter> implements View.OnClickListener {

    public TocSubEmptyStateView(Context context) {
        super(context);
    }

    public TocSubEmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TocSubEmptyStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // One listener serves both views, so tapping the background acts exactly like tapping the
        // button.
        backgroundImageView.setOnClickListener(this);
        buttonView.setOnClickListener(this);
    }

    @Override
    public final void bindData() {
        // Filter values other than the two handled cases keep these initial values.
        String imageUrl = "";
        int title = 0;
        int body = 0;
        int buttonText = 0;
        switch (data) {
            case TOPICS:
                title = R.string.toc_empty_state_title_all_topics;
                body = R.string.toc_empty_state_body_all_topics;
                buttonText = R.string.did_choose_topics_button;
                // The header icon is only changed per case and never restored, so a view rebound
                // from topics to people keeps it hidden.
                headerIconView.setVisibility(View.GONE);
                imageUrl = "http://cdn.example/emptystates/empty-topics-background.jpg";
                break;
            case PEOPLE:
                title = R.string.toc_empty_state_title_all_people;
                body = R.string.toc_empty_state_body_all_people;
                buttonText = R.string.toc_empty_state_button_people;
                headerIconView.setImageResource(R.drawable.ic_people_32_dark_gray);
                imageUrl = "http://cdn.example/emptystates/empty-following-background.jpg";
                break;
            default:
                break;
        }

        titleTextView.setText(title);
        bodyTextView.setText(body);
        buttonView.setText(buttonText);
        // The button is only ever hidden here, never shown again, if the setting changes later.
        if (!FlipboardManager.instance.getConfigSettings().EnableSuggestedFollows) {
            buttonView.setVisibility(View.GONE);
        }

        Load.newLoader(getContext())
                .load(imageUrl)
                .intoMediaView(backgroundImageView);
    }

    @Override
    public void onClick(View v) {
        switch (data) {
            case TOPICS:
                // Topics opens the in-app picker with a source label for this screen.
                ActivityUtil.openInAppPicker(getContext(), true, "toc_topics");
                break;
            case PEOPLE:
                if (FlipboardManager.instance.getConfigSettings().EnableSuggestedFollows) {
                    // People opens the current user's own screen, but only while suggested follows
                    // are enabled.
                    ActivityUtil.openUserActivity(getContext(), FlipboardManager.instance.currentUser.uid, "toc_people");
                }
                break;
            default:
                break;
        }
    }
}
