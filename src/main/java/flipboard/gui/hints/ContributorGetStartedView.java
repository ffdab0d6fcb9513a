package flipboard.gui.hints;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.gui.FLTextView;

/**
 * The square card of a contributor education page: its message and a button that starts making a
 * group magazine (wired by the binder).
 */
public class ContributorGetStartedView extends LinearLayout {
    FLTextView message;

    public ContributorGetStartedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }
}
