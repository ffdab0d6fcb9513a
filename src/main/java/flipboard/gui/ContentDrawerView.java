/*
 * Drawer screen built around an EditableListView and a ContentDrawerListItemAdapter, with optional
 * message, busy and toolbar views found after inflation. Dragging a row reorders the adapter and
 * then the current user's sections or magazines. When both serviceId and pageKey are set,
 * scrolling to the end of the list asks Flap for the next page of sections. The request clears
 * pageKey, and ContentDrawerViewSectionListObserver's runnables restore or replace it on the main
 * thread. setServiceId() must come before setPageKey(), since only setPageKey() registers the
 * scroll listener.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.util.ShareHelper;

import java.util.List;

public class ContentDrawerView extends FLRelativeLayout implements AbsListView.OnScrollListener {
    public ContentDrawerListItemAdapter adapter;
    public EditableListView listView;
    TextView messageView;
    FLBusyView busyView;
    public boolean hasContent = true;
    public String title;
    public String subtitle;
    private FLToolbar toolbar;
    public String serviceId;
    /**
     * Volatile because it is cleared on a scroll and written again by runnables queued after a
     * Flap response.
     */
    public volatile String pageKey;

    public ContentDrawerView(Context context) {
        super(context);
    }

    public ContentDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.listView = (EditableListView) findViewById(R.id.service_list);
        // The list is looked up under a second id when the first one isn't in the inflated layout.
        if (this.listView == null) {
            this.listView = (EditableListView) findViewById(R.id.sectionview_list_view);
        }
        this.listView.setEmptyView(findViewById(R.id.content_drawer_empty_view));
        this.messageView = (FLTextView) findViewById(R.id.content_drawer_message);
        this.busyView = (FLBusyView) findViewById(R.id.content_drawer_busy_view);
        this.adapter = new ContentDrawerListItemAdapter((FlipboardActivity) getContext());
        this.listView.setAdapter(this.adapter);
        this.toolbar = (FLToolbar) findViewById(R.id.toolbar);
        this.listView.setDragListener(new EditableListView.DragListener() {
            @Override
            public final void onDragStarted(Object object) {
                ((ContentDrawerListItem) object).setIsInvisible(true);
                // The dragged item is flagged invisible and the rows are redrawn, so its row stays
                // hidden until onDragEnded() clears the flag.
                ContentDrawerView.this.listView.invalidateViews();
            }

            @Override
            public final void onDragEnded(Object object) {
                ((ContentDrawerListItem) object).setIsInvisible(false);
                ContentDrawerView.this.listView.invalidateViews();
            }

            @Override
            public final void onItemMoved(int oldPos, int newPos) {
                // A move is ignored when the positions match, when either index is past the
                // adapter's count, or when the item at the target position can't be edited.
                if (oldPos != newPos && oldPos < ContentDrawerView.this.adapter.getCount() && newPos < ContentDrawerView.this.adapter.getCount()) {
                    ContentDrawerListItem contentDrawerListItem = ContentDrawerView.this.adapter.getListItem(newPos);
                    if (contentDrawerListItem.canEdit()) {
                        contentDrawerListItem = ContentDrawerView.this.adapter.getListItem(oldPos);
                        // The adapter is reordered first, then the same move is applied to the
                        // user's data.
                        ContentDrawerView.this.adapter.removeItem(contentDrawerListItem);
                        ContentDrawerView.this.adapter.insertItem(newPos, contentDrawerListItem);
                        User currentUser = FlipboardManager.sharedInstance.currentUser;
                        if (4 == contentDrawerListItem.getItemType()) {
                            // With no magazines loaded, a fetch is started and the magazine list
                            // isn't reordered, even though the adapter already is.
                            if (currentUser.magazines == null || currentUser.magazines.size() == 0) {
                                currentUser.fetchMagazines();
                                return;
                            }
                            // The invite gets the moved magazine's target and, when newPos is
                            // above 1, the target of the magazine at newPos - 1. For example,
                            // newPos 3 passes the one at index 2, and newPos 1 passes null.
                            ShareHelper.sendContributorInvite(currentUser.magazines.get(oldPos).magazineTarget, newPos > 1 ? currentUser.magazines.get(newPos - 1).magazineTarget : null);
                            Magazine magazine = (Magazine) currentUser.magazines.remove(oldPos);
                            currentUser.magazines.add(newPos, magazine);
                            return;
                        }
                        // Other item types are moved in the user's section list.
                        currentUser.moveSection(oldPos, newPos, true);
                    }
                }
            }
        });
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
        // Paging starts only if both keys are known at this point; a pageKey set before serviceId
        // never registers the listener.
        if (this.serviceId != null && this.pageKey != null) {
            this.listView.setOnScrollListener(this);
        }
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public final void setTitles(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        if (this.toolbar != null) {
            this.toolbar.setTitle(title);
        }
    }

    public void setItems(List<ContentDrawerListItem> items) {
        this.adapter.setItems((List) items);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean hasReachedBottom = true;
        if (this.serviceId == null || this.pageKey == null) {
            hasReachedBottom = false;
        } else if (totalItemCount <= 0 || firstVisibleItem + visibleItemCount < totalItemCount) {
            hasReachedBottom = false;
        }
        // Request the next page once the end of the list is visible
        if (hasReachedBottom) {
            final String pageKeyCopy = this.pageKey;
            final ContentDrawerListItemAdapter adapterCopy = this.adapter;
            // Clearing pageKey stops later scroll events from sending the same request while it is
            // pending.
            this.pageKey = null;
            adapterCopy.startLoading();
            FlipboardManager.sharedInstance.getFlap().getSectionList(FlipboardManager.sharedInstance.currentUser, FlipboardManager.sharedInstance.getConfigService(this.serviceId), pageKeyCopy, new ContentDrawerViewSectionListObserver(this, adapterCopy, pageKeyCopy));
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public final void showEmptyState() {
        setEmptyMessage(getResources().getString(2131427902, new Object[]{Boolean.valueOf(true), Boolean.valueOf(false)}));
    }

    public final void setEmptyMessage(final String message) {
        // The text is applied through the main thread, so this can be called from any thread.
        FlipboardManager.sharedInstance.runOnMainThread(new ContentDrawerViewEmptyMessageRunnable(this, message));
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Reporting every event as handled keeps touches from reaching views behind the drawer.
        super.onTouchEvent(event);
        return true;
    }
}
