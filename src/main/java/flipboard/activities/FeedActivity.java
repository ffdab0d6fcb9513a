package flipboard.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.toolbox.Observer;
import flipboard.util.ActivityUtil;
import flipboard.util.ImageSave;
import flipboard.util.SocialHelper;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Base of the screens that show the items of a section (a section, an article, a video). The
 * intent names the section ("sid") and may name the item ("extra_current_item").
 */
public abstract class FeedActivity extends FlipboardActivity {
    public Section section;
    public String feedItemId;
    /** The screen was opened from inside the app (not from a widget, link or notification) */
    public boolean openedInApp;
    /** The screen shows a single item */
    public boolean detailMode;
    /** Whether the swipe gesture may close the screen now */
    public boolean canSwipeBack = true;
    /** When the screen last came to the front; 0 while it is in the background */
    public long activeStartTime;
    private final Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Object> accountObserver = new Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Object>() {
        @Override
        public void onNotify(FlipboardManager manager, FlipboardManager.SectionsAndAccountMessage message, Object extra) {
            if (message == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN || message == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED) {
                manager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        syncAccount();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openedInApp = launchedByFlipboard;
        Bundle extras = getIntent().getExtras();
        String sectionId = extras != null ? extras.getString("sid") : null;
        if (sectionId != null) {
            section = flipboardManager.currentUser.getOrCreateSection(sectionId);
            feedItemId = extras.getString("extra_current_item");
            if (feedItemId != null) {
                feedItem = section.findItemById(feedItemId);
            }
        }
        flipboardManager.addObserver(accountObserver);
    }

    @Override
    protected void onDestroy() {
        flipboardManager.removeObserver(accountObserver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        activeStartTime = 0;
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean enabled = gesturesEnabled;
        gesturesEnabled = enabled && canSwipeBack;
        try {
            return super.dispatchTouchEvent(ev);
        } finally {
            gesturesEnabled = enabled;
        }
    }

    /** The signed-in account changed: the section is looked up again in the new user's sections. */
    protected void syncAccount() {
        if (section != null) {
            section = flipboardManager.currentUser.getOrCreateSection(section.getRemoteid());
        }
    }

    /** Where the items shown come from: the section's id. */
    protected String getItemSource() {
        return section != null ? section.getRemoteid() : null;
    }

    protected String getPageUrl() {
        return feedItem != null ? feedItem.getSourceURL() : null;
    }

    public String getContentType() {
        return "section";
    }

    public List<FeedItem> getCurrentItemList() {
        return feedItem != null ? Collections.singletonList(feedItem) : section != null && section.items != null ? section.items : Collections.<FeedItem>emptyList();
    }

    public void onFeedItemChanged(FeedItem currentItem) {
        feedItem = currentItem;
    }

    /** The section's cover became item. */
    public final void setCoverItem(FeedItem item) {
        onFeedItemChanged(item);
    }

    /** Tells the section's other screens (the table of contents) its tile shows tocItem now. */
    public final void updateTocItem(FeedItem tocItem) {
        section.notifyObservers(Section.Message.NEW_TOC_ITEM, tocItem);
    }

    /** Downloads the content of the items shown, while on wifi. */
    protected final void prefetchOnWifi() {
        Observable.from(getCurrentItemList()).subscribeOn(Schedulers.io()).subscribe(ItemUtil.downloadHandler);
    }

    /** The view holding the screen's views. */
    protected final View getContentRoot() {
        return findViewById(android.R.id.content);
    }

    protected final void updateLayoutForConfiguration() {
        View root = getContentRoot();
        if (root != null) {
            root.requestLayout();
        }
    }

    /** Closes the screen; one not opened from inside the app goes on to the app's home. */
    protected final void closeActivity() {
        if (!openedInApp) {
            ActivityUtil.openHome(this);
        }
        finish();
    }

    /** Makes the item menu of toolbar act on item. */
    public static void attachToolbarHandlers(FLToolbar toolbar, final FeedItem item, final Section section, final FeedActivity activity) {
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_like:
                        SocialHelper.likeItem(item, activity, section, "detail");
                        return true;
                    case R.id.action_flip:
                        SocialHelper.flipItem(activity, activity.getContentView(), section, item, "detail");
                        return true;
                    case R.id.action_comment:
                        SocialHelper.openComments(item, section, activity, "detail");
                        return true;
                    case R.id.action_share:
                        SocialHelper.showShareSheet(activity, item, section, "detail");
                        return true;
                    case R.id.action_share_to_social_network:
                        SocialHelper.shareToService(activity, section, item, "detail");
                        return true;
                    case R.id.action_save_image:
                        ImageSave.saveImage(activity, item, section);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }
}
