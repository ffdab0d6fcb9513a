/*
 * Rx action that dismisses the host activity's bottom sheet whenever it is called, ignoring the
 * emitted value.
 */
package flipboard.gui.hints;

import flipboard.activities.FlipboardActivity;

import rx.functions.Action1;

class ContributorGetStartedViewDismissSheetAction
        implements Action1<Object> {
    final ContributorGetStartedView view;
    final FlipboardActivity activity;

    ContributorGetStartedViewDismissSheetAction(ContributorGetStartedView view, FlipboardActivity activity) {
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void call(Object o) {
        this.activity.bottomSheet.dismissSheet(null);
    }
}
