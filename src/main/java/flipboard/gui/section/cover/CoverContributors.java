/*
 * A horizontal row of contributor avatars, plus an optional invite view, that appears with an
 * animation once every avatar is ready. A separate runnable sets contributorCount and centerX and
 * adds the views. Each avatar reports through onContributorViewReady once its image is set.
 * Readiness is counted on the main thread. When the count reaches contributorCount, either all
 * views slide out from the center, or a lone avatar with no invite view pops in by scale.
 */
package flipboard.gui.section.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.List;

public class CoverContributors extends LinearLayout {
    View inviteView;
    Section section;
    int contributorCount = 0;
    int centerX = 0;
    /**
     * Capacity 6 matches the most avatars the fill runnable ever adds.
     */
    final List<View> readyViews = new ArrayList(6);
    final OvershootInterpolator interpolator = new OvershootInterpolator();
    final ButterKnife.Action<View> slideInAction = new ButterKnife.Action<View>() {
        @Override
        public final void apply(View view, int index) {
            // The starting offset puts the view's left edge at centerX; animating translationX to
            // 0 moves it back to its laid-out spot, with overshoot.
            view.setTranslationX((float) (CoverContributors.this.centerX - view.getLeft()));
            view.setVisibility(VISIBLE);
            view.animate().setDuration(200).translationX(0.0f).setInterpolator(CoverContributors.this.interpolator).start();
        }
    };

    public CoverContributors(Context context) {
        this(context, null);
    }

    public CoverContributors(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverContributors(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(0);
    }

    final void onContributorViewReady(final View view) {
        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CoverContributors.this.readyViews.add(view);
                // animate only once every contributor view is ready
                if (CoverContributors.this.readyViews.size() == CoverContributors.this.contributorCount) {
                    // Example: one avatar and no invite view takes the scale pop. One avatar with
                    // an invite view, or two or more avatars, take the slide.
                    if (CoverContributors.this.contributorCount != 1 || CoverContributors.this.inviteView != null) {
                        List<View> animateThese = new ArrayList(CoverContributors.this.readyViews);
                        if (CoverContributors.this.inviteView != null) {
                            animateThese.add(CoverContributors.this.inviteView);
                        }
                        ButterKnife.apply((List) animateThese, CoverContributors.this.slideInAction);
                    } else {
                        view.setScaleX(0.0f);
                        view.setScaleY(0.0f);
                        view.setVisibility(VISIBLE);
                        view.animate().setDuration(200).scaleX(1.0f).scaleY(1.0f).setInterpolator(CoverContributors.this.interpolator).start();
                    }
                }
            }
        });
    }
}
