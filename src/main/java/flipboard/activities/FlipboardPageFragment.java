package flipboard.activities;

import android.support.v4.app.Fragment;
import android.view.MenuItem;

import flipboard.app.flipping.FlipUtil;
import flipboard.model.FeedItem;
import flipboard.util.Log;

import java.util.List;

public abstract class FlipboardPageFragment extends FlipboardFragment {
    private static final Log log = Log.forName("pages");

    private final String pageName = getClass().getSimpleName();

    /**
     * Whether this page is meant to be visible to the user, as last set through the user-visible hint.
     */
    public boolean userVisible = true;

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (isVisibleToUser) {
                setResumed(false);
            } else {
                setPaused(false);
            }
        }

        userVisible = isVisibleToUser;
    }

    @Override
    public void onResume() {
        super.onResume();

        Fragment parentFragment = getParentFragment();
        // Resume and pause follow the lifecycle only for a page marked visible, and only when
        // there is no parent fragment or the parent's user-visible hint is set.
        if (userVisible && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            setResumed(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Fragment parentFragment = getParentFragment();
        if (userVisible && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            setPaused(true);
        }
    }

    /**
     * The argument is only logged. When the view is non-null, resume enables it and pause disables it.
     */
    public void setResumed(boolean isResuming) {
        log.debug("> %s , isResuming: %s", pageName, isResuming);
        if (getView() != null) {
            FlipUtil.setViewEnabled(getView(), true);
        }
    }

    public void setPaused(boolean isPausing) {
        log.debug("  %s < , isPausing: %s", pageName, isPausing);
        if (getView() != null) {
            FlipUtil.setViewEnabled(getView(), false);
        }
    }

    /**
     * A menu item of the page's screen was picked; returns whether the page handled it.
     */
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    /**
     * Pages return null unless they override this.
     */
    public List<FeedItem> getFeedItems() {
        return null;
    }
}
