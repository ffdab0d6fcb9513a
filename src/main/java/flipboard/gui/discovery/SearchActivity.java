/*
 * Full-screen search page opened from the search tab: the content starts shifted down by the
 * header height and, on start, slides up while the search box takes focus and the soft keyboard
 * opens. The result list stays hidden while the box is empty and shows once text is typed. A
 * starting query can come in through the intent extra, and the back button, a lifted touch that
 * reaches the activity, or finish all close it with no exit animation.
 */
package flipboard.gui.discovery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLSearchEditText;
import flipboard.gui.FLSearchView;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;

public class SearchActivity extends FlipboardActivity {
    FLSearchView searchView;
    ListView searchList;
    FLSearchEditText searchBox;
    ImageButton leftButton;
    private int headerHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903388);
        ButterKnife.bind(this);

        headerHeight = getResources().getDimensionPixelSize(2131689525);
        View root = getContentRootView();
        // The initial offset lets onStart slide the content up into place.
        root.setTranslationY(headerHeight);

        searchList.setVisibility(View.GONE);

        View cancel = findViewById(2131887014);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cancel.getLayoutParams();
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(2131689909), 0);
        cancel.setLayoutParams(layoutParams);

        leftButton.setColorFilter(ColorFilterUtil.createColorFilter(getApplicationContext(), 2131820802));

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    searchList.setVisibility(View.VISIBLE);
                } else {
                    // Clearing the text restores focus, the keyboard and the button image, and
                    // hides the list again.
                    resetSearchBox();
                    searchList.setVisibility(View.GONE);
                }
            }
        });

        // Start initial search
        if (getIntent().hasExtra("key_search_text")) {
            searchView.setSearchQuery(getIntent().getStringExtra("key_search_text"));
        }

        gesturesEnabled = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only while the content still sits at the initial offset, so later starts skip the
        // slide.
        if (getContentRootView().getY() == headerHeight) {
            getContentRootView().animate().setDuration(100).translationYBy(-headerHeight).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    resetSearchBox();
                }
            });
        }
    }

    public final void resetSearchBox() {
        int color = getResources().getColor(2131820874);
        searchBox.setBackgroundColor(color);
        searchBox.requestFocus();
        AndroidUtil.showSoftKeyboard(this, searchBox, 0);
        leftButton.setImageResource(2130837911);
    }

    public void onBackButtonClicked(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // An ACTION_UP that no view consumed, such as a tap outside the content, closes
                // the screen.
                finish();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public final String getCurrentScreenName() {
        return "search";
    }
}
