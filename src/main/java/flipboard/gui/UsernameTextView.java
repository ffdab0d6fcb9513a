/*
 * Username text view that shows a checkmark icon at its end when a verified type is given.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.app.R;
import flipboard.toolbox.AndroidUtil;

public class UsernameTextView extends FLTextView {
    public UsernameTextView(Context context) {
        super(context);
    }

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsernameTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVerifiedType(String verifiedType) {
        int resId = 0;
        // Any non-null value shows the checkmark; the value itself isn't inspected.
        if (verifiedType != null) {
            resId = R.drawable.checkmark_icon;
        }
        setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        // Padding is applied only together with the icon, and reset to 0 when the icon is removed.
        setCompoundDrawablePadding(resId != 0 ? AndroidUtil.dpToPx(getResources().getDimension(R.dimen.author_checkmark_padding), getContext()) : 0);
    }
}
