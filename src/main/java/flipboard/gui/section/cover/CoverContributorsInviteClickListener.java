/*
 * Handles a tap on the invite button. It asks for a short link to the row's section, passes the
 * emitted result to the share-invite action, and starts the request by subscribing.
 */
package flipboard.gui.section.cover;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlapClient;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;

/**
 * DebouncingOnClickListener drops repeat clicks that arrive too close together, so one tap starts
 * one request.
 */
class CoverContributorsInviteClickListener extends DebouncingOnClickListener {
    final CoverContributors$$ViewBinder binder;
    final CoverContributors contributors;

    CoverContributorsInviteClickListener(CoverContributors$$ViewBinder binder, CoverContributors contributors) {
        super();
        this.binder = binder;
        this.contributors = contributors;
    }

    @Override
    public final void doClick(View view) {
        CoverContributors contributors = this.contributors;
        // The row must sit in a FlipboardActivity and have its section set; otherwise this cast or
        // the section reads fail.
        FlipboardActivity activity = (FlipboardActivity) contributors.getContext();
        // shorten a link to the magazine, then hand it to the invite flow
        FlapClient.shortenSection(activity, contributors.section.sectionData.remoteid, contributors.section.getDisplayTitle(),
                contributors.section.sectionData.getImage(), true)
                .doOnNext(new CoverContributorsShareInviteAction(contributors, activity))
                .compose(BindTransformer.bindView(contributors))
                .subscribe(new ObserverAdapter());
    }
}
