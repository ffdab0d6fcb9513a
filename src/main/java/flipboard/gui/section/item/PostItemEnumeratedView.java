package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import flipboard.app.R;

/**
 * A post of an enumerated section, led by its number in the section.
 */
public class PostItemEnumeratedView extends PostItemTablet {
    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** position counts from 0; the post shows it counting from 1. */
    public void setNumber(int position) {
        ((TextView) findViewById(R.id.item_number)).setText(String.valueOf(position + 1));
    }
}
