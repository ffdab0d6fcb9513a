/*
 * Builds a section page of type LOADING around a synthetic feed item and places an inflated
 * NoContentView on it as content. hideLoading turns off that view's loading state, and the page
 * opts out of usage tracking.
 */
package flipboard.gui.section;

import android.content.Context;
import android.view.View;

import flipboard.app.FlipboardApplication;
import flipboard.gui.NoContentView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class LoadingPage extends SectionPage {
    NoContentView contentView;

    public LoadingPage(Context context, Section section, String url) {
        super(context, new Group(null, FlipboardApplication.instance.layoutsForScreen.get(0),
                new FeedItem("synthetic-client-unknown-item-type"), Group.Type.LOADING), section, url);
        setBackgroundColor(getResources().getColor(2131820559));
        contentView = (NoContentView) View.inflate(context, 2130903350, null);
        contentView.setSection(section);
        addContentView(contentView);
    }

    public final void hideLoading() {
        // The update is posted to the main thread, so hideLoading can be called from any thread
        // while the view itself is only touched on the main thread.
        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                contentView.setLoading(false);
            }
        });

    }

    @Override
    public final boolean shouldTrackUsage() {
        return false;
    }
}
