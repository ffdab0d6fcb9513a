/*
 * Builds the contributor row. It sizes the row for the screen, adds one invisible ImageView per
 * shown contributor and, when asked, adds the invite view at the end. Each avatar loads its image
 * and then calls onContributorViewReady, which reveals the row once every avatar has reported. The
 * invite view is revealed by that same animation.
 */
package flipboard.gui.section.cover;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.Load;

import java.util.List;

class CoverContributorsFillRowRunnable implements Runnable {
    final List contributorList;
    final boolean showInviteView;
    final CoverContributors contributors;

    CoverContributorsFillRowRunnable(CoverContributors contributors, boolean showInviteView, List contributorList) {
        this.contributors = contributors;
        this.showInviteView = showInviteView;
        this.contributorList = contributorList;
    }

    @Override
    public void run() {
        LayoutInflater inflater = LayoutInflater.from(this.contributors.getContext());
        int screenWidth = AndroidUtil.getScreenWidth();
        this.contributors.centerX = screenWidth / 2;
        int contributorWidth = this.contributors.getResources().getDimensionPixelSize(2131689534);
        int padding = this.contributors.getResources().getDimensionPixelSize(2131689572);
        // Example: a 1080 px screen with 150 px avatars gives 1080 / 150 = 7, capped to 6. With
        // the invite view, 5 slots remain, and a list of 3 contributors gives contributorCount 3.
        int max = Math.min(6, screenWidth / contributorWidth);
        CoverContributors coverContributors = this.contributors;
        // one slot is kept for the invite view when it is shown
        int min = Math.min(this.contributorList.size(), this.showInviteView ? max - 1 : max);
        // This is set before any view is created, so the readiness count compares against the
        // final number.
        coverContributors.contributorCount = min;
        for (int i = 0; i < this.contributors.contributorCount; i++) {
            Contributor c = (Contributor) this.contributorList.get(i);
            final ImageView iv = new ImageView(this.contributors.getContext());
            int size = this.contributors.getResources().getDimensionPixelOffset(2131689534);
            iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            // Avatars start invisible and only show when the entrance animation runs.
            iv.setVisibility(View.INVISIBLE);
            if (c.image != null && c.image.hasValidUrl()) {
                Load.newLoader(this.contributors.getContext()).load(c.image).getBitmap(size, size).subscribe(new ObserverAdapter() {
                    @Override
                    public void onNext(Object o) {
                        Bitmap t = (Bitmap) o;
                        iv.setImageBitmap(t);
                        CoverContributorsFillRowRunnable.this.contributors.onContributorViewReady(iv);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a failed load the placeholder is shown and the view still reports
                        // ready; otherwise the count could never reach contributorCount.
                        iv.setImageResource(2130837651);
                        CoverContributorsFillRowRunnable.this.contributors.onContributorViewReady(iv);
                    }
                });
            } else {
                iv.setImageResource(2130837651);
                this.contributors.onContributorViewReady(iv);
            }
            // Every avatar gets a right gap except the last one when no invite view follows; with
            // 3 avatars and no invite, the first two get it.
            if (i < this.contributors.contributorCount - 1 || this.showInviteView) {
                ((ViewGroup.MarginLayoutParams) iv.getLayoutParams()).setMargins(0, 0, padding, 0);
            }
            this.contributors.addView(iv);
        }
        if (this.showInviteView) {
            this.contributors.inviteView = inflater.inflate(2130903395, this.contributors, false);
            this.contributors.inviteView.setVisibility(View.INVISIBLE);
            this.contributors.addView(this.contributors.inviteView);
            // Binding runs only here because the invite click binding requires the invite view to
            // exist.
            ButterKnife.bind(this.contributors);
        }
    }
}
