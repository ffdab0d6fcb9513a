// Stand-in for the maker's bottom sheet library (com.flipboard.bottomsheet), written from its
// callers: moves or dims the content behind a BottomSheetLayout as its sheet is shown.
package com.flipboard.bottomsheet;

import android.view.View;

public interface ViewTransformer {
    /**
     * Called on every change of the sheet's visible height (translation). peekTranslation is the
     * height at which the sheet peeks; contentView is the layout's content behind the sheet.
     */
    void transformView(float translation, float peekTranslation, BottomSheetLayout parent, View contentView);

    /** Alpha (0..1) of the dim drawn over the content while dimming is on. */
    float getDimAlpha(float translation, float maxTranslation, float peekTranslation, BottomSheetLayout parent);
}
