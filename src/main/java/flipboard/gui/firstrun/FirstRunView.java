package flipboard.gui.firstrun;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;

/**
 * The pages of the first-launch category picker: the cover first, then the pages of category
 * tiles; the last of them holds the done button.
 */
public class FirstRunView extends FlipTransitionViews {
    /** Names the page in the usage events */
    public enum PageType {cover, category_selector}

    public Button doneButton;
    public View lastPage;
    private boolean doneEnabled;

    public FirstRunView(Context context) {
        super(context, FlipboardApplication.instance.createFlipParams());
        View cover = inflate(context, R.layout.firstlaunch_cover, null);
        cover.findViewById(R.id.continue_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                flipNext();
            }
        });
        addPage(cover);
    }

    public void addPage(View page) {
        appendPage(page);
    }

    public PageType getCurrentPageType() {
        return getCurrentViewIndex() == 0 ? PageType.cover : PageType.category_selector;
    }

    public void setDoneEnabled(boolean enabled) {
        doneEnabled = enabled;
        setupDoneButton();
    }

    public void setupDoneButton() {
        if (doneButton != null) {
            doneButton.setEnabled(doneEnabled);
        }
    }
}
