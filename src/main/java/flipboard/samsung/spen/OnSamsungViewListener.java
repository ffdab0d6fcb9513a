package flipboard.samsung.spen;

import android.view.View;

/** Hears the S Pen entering or leaving a view that shows a hover preview. */
public interface OnSamsungViewListener {
    void onHoverEnter(View view);

    void onHoverExit(View view);
}
