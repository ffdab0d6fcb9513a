// Stand-in for the maker's bottom sheet library (com.flipboard.bottomsheet), written from its
// callers: a ViewTransformer whose dim grows with the share of the sheet that is shown.
package com.flipboard.bottomsheet;

public abstract class BaseViewTransformer implements ViewTransformer {
    private static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekTranslation, BottomSheetLayout parent) {
        return maxTranslation <= 0 ? 0 : MAX_DIM_ALPHA * Math.min(translation / maxTranslation, 1f);
    }
}
