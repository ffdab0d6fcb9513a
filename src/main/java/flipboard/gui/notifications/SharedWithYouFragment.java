/*
 * Lists only the "sharedwith" items of the current user's notifications section, dropping muted
 * ones, and ends the list with a see-all row when at least one remains. It follows the same cycle
 * as the notifications tab: register as an observer, request an update, and refill on END_UPDATE
 * after marking the loaded items read. Observation ends when the section has no more items or the
 * fragment is destroyed. A tap on the see-all row opens the shared-with-you magazine section,
 * creating a pending section for the user when none exists. A tap on a shared item opens its
 * section link or a social card.
 */
package flipboard.gui.notifications;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

public class SharedWithYouFragment extends FlipboardPageFragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, Observer {

    /**
     * Filled by ButterKnife.bind in onCreateView and nulled by the unbinder.
     */
    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    View emptyView;
    Button findFriendsButton;

    /**
     * Exists only when the notifications section is non-null.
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
        // Casts assume a Section sender and a Section.Message message; anything else throws
        // ClassCastException.
        Section section = (Section) sender;
        Section.Message msg = (Section.Message) message;

        boolean reload = msg == Section.Message.END_UPDATE || msg == Section.Message.EXCEPTION || msg == Section.Message.RELOGIN;
        // The observer is removed only after an attempt ends with nothing more to load.
        if (reload && section.hasNoMoreItems()) {
            section.removeObserver(this);
            observing = false;
        }

        if (msg == Section.Message.END_UPDATE) {
            List<FeedItem> items = section.ensureItemsLoaded();

            // Mark the shown items as read.
            if (items != null && !items.isEmpty()) {
                FlipboardManager.sharedInstance.markItemsRead(section, items);
            }

            // populateAdapter posts its result through runOnMainThread, so it can be called from
            // here directly.
            populateAdapter(section);
        }

        // The spinner is stopped after END_UPDATE, EXCEPTION or RELOGIN.
        if (reload && swipeRefreshLayout.isRefreshing()) {
            FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    public static SharedWithYouFragment newInstance() {
        return new SharedWithYouFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
        View view = inflater.inflate(R.layout.fragment_shared_with_you, container, false);
        ButterKnife.bind(this, view);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red);

        // This is the same notifications section used by NotificationsFragment; the filter in
        // populateAdapter is what separates the two tabs.
        section = flipboardManager.currentUser.getNotificationsSection();

        if (section != null) {
            adapter = new NotificationsAdapter((FlipboardActivity) getActivity());
            // Registering and requesting first means this request's END_UPDATE refills the list;
            // the fill below shows the items already held.
            fetchNotifications();

            populateAdapter(section);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(emptyView);
        }
        return view;
    }

    /**
     * Keeps only unmuted items whose notificationType is "sharedwith". No offline footer is added
     * here.
     */
    private void populateAdapter(Section section) {
        final List<FeedItem> items = section.items;
        final List<NotificationItem> notifications = new ArrayList<>();
        User user = FlipboardManager.sharedInstance.currentUser;
        if (items != null) {
            for (FeedItem item : items) {
                if (!user.isMuted(item)) {
                    NotificationItem notificationItem = NotificationItem.fromFeedItem(item);
                    if (item.notificationType.equals("sharedwith")) {
                        notifications.add(notificationItem);
                    }
                }
            }
        }

        // For example, two shared items give three rows, the last being see-all; with none the
        // list stays empty and the empty view shows.
        if (notifications.size() > 0) {
            notifications.add(NotificationItem.createSeeAllItem());
        }

        // The list is handed over only once it is complete.
        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(notifications);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationItem item = adapter.getNotificationItem(position);
        User user = FlipboardManager.sharedInstance.currentUser;
        // Type 3 opens the full shared-with-you section, type 0 wraps a feed item.
        if (item.type == 3) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Section section = null;
                // The section is looked up by its fixed id. When it is missing, a new one with an
                // empty title is created and added to the user's pending sections.
                section = user.findSection("auth/flipboard/curator/magazine/sharedwithyou");
                if (section == null) {
                    section = new Section("auth/flipboard/curator/magazine/sharedwithyou", "", null, null, false);
                    user.addPendingSection(section);
                }
                // The flag is set on either the found or the new section before it is opened.
                section.enabled =false;
                ActivityUtil.openSection(activity, section, "notification_list");
            }
        } else if (item.type == 0) {
            FeedItem feedItem = item.feedItem;
            // Follow items, and items without referring items, open their first section link if
            // one exists.
            if (feedItem.notificationType.equals("follow") ||
                    feedItem.referredByItems == null ||
                    feedItem.referredByItems.isEmpty()) {
                if (feedItem.sectionLinks != null && !feedItem.sectionLinks.isEmpty()) {
                    FeedSectionLink link = feedItem.sectionLinks.get(0);
                    ActivityUtil.openSectionLink(getActivity(), link, "notification_list");
                }
            } else {
                FlipboardActivity activity = (FlipboardActivity) getActivity();
                // Nothing opens unless the fragment has an activity whose created flag is set.
                if (activity != null && activity.created) {
                    // Unlike the notifications tab, every other item opens a social card for its
                    // first referring item.
                    ActivityUtil.openSocialCard(activity, section, feedItem.referredByItems.get(0),
                            "notification_list", false, true, feedItem.getAuthorDisplayName());
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Ends observation if it is still active, so the section no longer calls back into this
        // fragment.
        if (observing) {
            FlipboardManager.sharedInstance.currentUser.getNotificationsSection().removeObserver(this);
            observing = false;
        }
    }

    private void fetchNotifications() {
        // The observer goes on before the request, so the reply is not missed; the fetch limit
        // comes from config settings.
        section.addObserver(this);
        observing = true;
        section.requestUpdate(true, null, null,
                FlipboardManager.sharedInstance.getConfigSettings().NotificationFetchLimitOverride);
    }

    @Override
    public final void onRefresh() {
        // Called on a swipe; the spinner is turned off in onNotify once the update ends.
        fetchNotifications();
    }
}
