/*
 * Handles the get-started button: it starts magazine creation from the host activity, then after
 * one second, on the main thread, dismisses that activity's bottom sheet. As a
 * DebouncingOnClickListener it ignores a second tap that comes right after the first.
 */
package flipboard.gui.hints;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.activities.FlipboardActivity;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.ActivityUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

class ContributorGetStartedViewButtonClickListener extends DebouncingOnClickListener
{
    final ContributorGetStartedView$$ViewBinder binder;
    final ContributorGetStartedView view;

    ContributorGetStartedViewButtonClickListener(ContributorGetStartedView$$ViewBinder binder, ContributorGetStartedView view)
    {
        this.binder = binder;
        this.view = view;
    }

    @Override
    public final void doClick(View clickedView)
    {
        ContributorGetStartedView getStartedView = this.view;
        // The view's context must itself be a FlipboardActivity; any other context makes this cast
        // throw.
        FlipboardActivity activity = (FlipboardActivity)getStartedView.getContext();
        // Opens magazine creation tagged "group_edu", then the chain below dismisses the
        // activity's bottom sheet via ContributorGetStartedViewDismissSheetAction.
        ActivityUtil.startCreateMagazineDefault(activity, "group_edu", true);
        // Subscribing is what starts the timer, and observeOn puts the dismiss on the main thread,
        // where the sheet's views can be touched.
        Observable.timer(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).doOnNext(new ContributorGetStartedViewDismissSheetAction(getStartedView, activity)).subscribe(new ObserverAdapter());
    }
}
