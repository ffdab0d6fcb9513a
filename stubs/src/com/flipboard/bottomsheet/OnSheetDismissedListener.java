// Stand-in for the maker's bottom sheet library (com.flipboard.bottomsheet), written from its
// callers: told once a sheet has been dismissed and removed.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
