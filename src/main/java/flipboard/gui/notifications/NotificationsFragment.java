/*
 * Shows the current user's notifications section in a pull-to-refresh list, leaving out muted
 * items and items of type "sharedwith". onCreateView binds the views, registers this fragment as
 * an observer of the section, requests an update, and at once fills the adapter from the items
 * already held. Each later END_UPDATE marks the loaded items read and refills the adapter. A swipe
 * repeats the observe-and-request step. The observer is removed once the section reports no more
 * items, or when the fragment is destroyed. Adapter changes and spinner stops are posted through
 * runOnMainThread.
 */
package flipboard.gui.notifications;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends FlipboardPageFragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, Observer {

    /**
     * Set by ButterKnife.bind in onCreateView and nulled by its unbinder, so these are null before
     * the view exists.
     */
    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    View emptyView;
    Button findFriendsButton;

    /**
     * Created only when the user has a notifications section; otherwise it stays null and the list
     * gets no adapter.
     */
    NotificationsAdapter adapter;

    /**
     * The Notifications section.
     */
    private Section section;

    /**
     * A value indicating whether we are currently observing the notifications section.
     */
    private boolean observing = false;

    @SuppressWarnings("unchecked")
    @Override
    public final void onNotify(Object sender, Object message, Object arg) {
        // The sender is cast to Section and the message to Section.Message, so any other sender or
        // message type fails with ClassCastException.
        Section section = (Section) sender;
        Section.Message msg = (Section.Message) message;

        // reload is true for the three messages that end an update attempt, whether it succeeded
        // or not.
        boolean reload = msg == Section.Message.END_UPDATE || msg == Section.Message.EXCEPTION || msg == Section.Message.RELOGIN;
        // The observer is dropped only when an attempt has ended and the section has nothing more
        // to load; otherwise it stays registered for later updates.
        if (reload && section.hasNoMoreItems()) {
            section.removeObserver(this);
            observing = false;
        }

        if (msg == Section.Message.END_UPDATE) {
            // The returned list is used only for read marking; populateAdapter reads section.items
            // directly.
            List<FeedItem> items = section.ensureItemsLoaded();

            // Mark the shown items as read.
            if (items != null && !items.isEmpty()) {
                FlipboardManager.sharedInstance.markItemsRead(section, items);
            }

            populateAdapter(section);
        }

        // The pull-to-refresh spinner is stopped after END_UPDATE, EXCEPTION or RELOGIN.
        if (reload && swipeRefreshLayout.isRefreshing()) {
            FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        ButterKnife.bind(this, view);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red);

        // When this is null, no adapter, click listener or empty view is set, and no fetch starts.
        section = flipboardManager.currentUser.getNotificationsSection();

        if (section != null) {
            adapter = new NotificationsAdapter((FlipboardActivity) getActivity());
            // The fetch starts before the first fill: the observer is then in place for this
            // request's END_UPDATE, while populateAdapter shows whatever items the section already
            // holds.
            fetchNotifications();

            populateAdapter(section);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(emptyView);
        }
        return view;
    }

    /**
     * Rebuilds the rows from section.items, keeping items that are not muted and not of type
     * "sharedwith". For example, a like, a sharedwith item and a muted follow yield one row.
     */
    private void populateAdapter(Section section) {
        final List<FeedItem> items = section.items;
        final List<NotificationItem> notifications = new ArrayList<>();
        User user = FlipboardManager.sharedInstance.currentUser;
        if (items != null) {
            for (FeedItem item : items) {
                if (!user.isMuted(item)) {
                    NotificationItem notificationItem = NotificationItem.fromFeedItem(item);
                    if (!item.notificationType.equals("sharedwith")) {
                        notifications.add(notificationItem);
                    }
                }
            }
        }

        // A footer row is added only when the section still has items to load but the network is
        // offline.
        if (!section.hasNoMoreItems() && NetworkManager.instance.isOffline()) {
            notifications.add(NotificationItem.createFooterItem());
        }

        // The finished list is handed over whole, so the adapter never sees it half built.
        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(notifications);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only type 0 rows carry a feed item; rows of any other type do nothing on click.
        NotificationItem item = adapter.getNotificationItem(position);
        // Type 0 wraps a feed item.
        if (item.type == 0) {
            FeedItem feedItem = item.feedItem;
            String notificationType = feedItem.notificationType;
            // Follow notifications, and items with no referring items, open their first section
            // link, if they have one.
            if (notificationType.equals("follow") ||
                    feedItem.referredByItems == null ||
                    feedItem.referredByItems.isEmpty()) {
                if (feedItem.sectionLinks != null && !feedItem.sectionLinks.isEmpty()) {
                    FeedSectionLink link = feedItem.sectionLinks.get(0);
                    ActivityUtil.openSectionLink(getActivity(), link, "notification_list");
                }
            } else {
                FlipboardActivity activity = (FlipboardActivity) getActivity();
                // Navigation is skipped when the fragment has no activity or the activity's
                // created flag is not set.
                if (activity != null && activity.created) {
                    // Added-post and accepted-invite notifications open the magazine link at its
                    // second page; any other type opens a social card for the first referring
                    // item, credited to the author's display name.
                    if (notificationType.equals("addedPost") ||
                            notificationType.equals("acceptedYourInvite")) {

                        ActivityUtil.openSectionLinkAtSecondPage(activity, feedItem.getMagazineSectionLink(),
                                "notification_list");
                    } else {
                        ActivityUtil.openSocialCard(activity, section, feedItem.referredByItems.get(0),
                                "notification_list", false, true, feedItem.getAuthorDisplayName());
                    }
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removes the observer if it is still registered, so the section stops notifying a
        // destroyed fragment.
        if (observing) {
            FlipboardManager.sharedInstance.currentUser.getNotificationsSection().removeObserver(this);
            observing = false;
        }
    }

    private void fetchNotifications() {
        // The fragment is registered before the request is made, so the END_UPDATE for that
        // request reaches onNotify. The fetch limit comes from the config settings.
        section.addObserver(this);
        observing = true;
        section.requestUpdate(true, null, null,
                FlipboardManager.sharedInstance.getConfigSettings().NotificationFetchLimitOverride);
    }

    @Override
    public final void onRefresh() {
        // Called on a swipe; onNotify stops the spinner when the update ends.
        fetchNotifications();
    }
}
