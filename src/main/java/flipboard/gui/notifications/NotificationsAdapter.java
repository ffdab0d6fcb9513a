/*
 * Supplies the rows of the notifications list from NotificationItem entries given through
 * setItems. Each item's type picks the row: 1 is a section title, 2 a loading row, 3 an error row,
 * and any other type a notification row. getItemViewType returns that type, so the list recycles a
 * row only into a row of the same type. Notification rows keep a view holder in the row's tag and
 * show the author avatar, the text and the time, plus a reply block and an image from the first
 * referring item when these apply.
 */
package flipboard.gui.notifications;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;
import flipboard.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListAdapter for the notifications list.
 */
class NotificationsAdapter extends BaseAdapter {
    private List<NotificationItem> items = new ArrayList<NotificationItem>();
    Context context;

    public NotificationsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * are not seen until setItems is called again.
     */
    public final void setItems(List<NotificationItem> newItems) {
        this.items.clear();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public final NotificationItem getNotificationItem(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getNotificationItem(position);
    }

    /**
     * Ids are positions, so they are not stable across setItems calls.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getNotificationItem(position).type;
    }

    /**
     * Must cover every type value from 0 to 3 that getItemViewType returns, since ListView keeps
     * one recycle pool per type.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }
    @Override
    public boolean isEnabled(int position) {
        int viewType = getItemViewType(position);
        return viewType == 0 || viewType == 3; // Notification item or error message
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        NotificationItem item = getNotificationItem(position);
        if (item.type == 1) {
            // section title
            FLTextView sectionTitle = (FLTextView) convertView;
            if (convertView == null) {
                sectionTitle = (FLTextView) LayoutInflater.from(context).inflate(R.layout.notification_section_title, parent, false);
            }
            sectionTitle.setText(item.title);
            return sectionTitle;
        } else if (item.type == 2) {
            // loading row
            Section section = FlipboardManager.sharedInstance.currentUser.getNotificationsSection();
            // Showing the loading row asks the notifications section for an update, but only when
            // the section already has items.
            if (section.hasItems()) {
                section.requestUpdateWithKey(true, null, null);
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.section_loading_view, parent, false);
            }
            return convertView;
        } else if (item.type == 3) {
            // error row
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.error_loading_informer, parent, false);
            }
            return convertView;
        } else {
            final FeedItem feedItem = item.feedItem;
            ViewHolderNotification holder;
            if (convertView != null) {
                // A recycled row keeps its holder in the tag, and the media view is reset before
                // it is filled again.
                holder = (ViewHolderNotification) convertView.getTag();
                holder.mediaView.reset();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.notifications_list_item, parent, false);
                holder = new ViewHolderNotification();
                holder.avatar = ((ImageView) convertView.findViewById(R.id.notification_avatar));
                holder.title = ((FLTextIntf) convertView.findViewById(R.id.notification_title));
                holder.date = ((FLTextIntf) convertView.findViewById(R.id.notification_date));
                holder.mediaView = (FLMediaView) convertView.findViewById(R.id.notification_image);
                holder.commentContainer = (LinearLayout) convertView.findViewById(R.id.notification_comment_container);
                holder.body = (FLTextView) convertView.findViewById(R.id.notification_body);
                holder.actionIcon = (ImageView) convertView.findViewById(R.id.notification_action_button);

                convertView.setTag(holder);
            }

            // Comment notifications show the reply block, with the author's name put into the
            // replied-to-your-comment text, and tint the action icon brand red; for other
            // notification types the block is hidden.
            if (feedItem.notificationType.equals("comment")) {
                holder.commentContainer.setVisibility(View.VISIBLE);
                String bodyText = String.format(context.getResources().getString(R.string.replied_to_your_comment), feedItem.authorDisplayName);
                holder.body.setText(bodyText);
                ColorFilterUtil.tintDrawable(holder.actionIcon.getDrawable(), context.getResources().getColor(R.color.brand_red));
            } else {
                holder.commentContainer.setVisibility(View.GONE);
            }

            Load.newLoader(context)
                    .roundCorners()
                    .placeholder(R.drawable.author_image_loading)
                    .load(feedItem.authorImage)
                    .into(holder.avatar);

            holder.title.setText(feedItem.text);

            // The listener is replaced on each bind, so a recycled row opens the card for its
            // current item; with no referring items the click does nothing.
            holder.commentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (feedItem.referredByItems == null || feedItem.referredByItems.isEmpty()) {
                        return;
                    }
                    ActivityUtil.openSocialCard((Activity) context, FlipboardManager.sharedInstance.currentUser.getNotificationsSection(),
                            feedItem.referredByItems.get(0), "notification_list", true, true, feedItem.getAuthorDisplayName());
                }
            });

            // dateCreated is in seconds and formatTime takes milliseconds, so 1500000000, for
            // example, becomes 1500000000000.
            holder.date.setText(TimeUtil.formatTime(context, feedItem.dateCreated * 1000L));

            // notifications can have referredByItems which can have images
            String url = null;
            // The image comes from the first referring item. The media view stays visible only
            // when that item gives a URL and is hidden otherwise.
            if (feedItem.referredByItems != null && !feedItem.referredByItems.isEmpty()) {
                holder.mediaView.setVisibility(View.VISIBLE);
                url = feedItem.referredByItems.get(0).getImageUrl();
            }
            if(url != null) {
                holder.mediaView.setVisibility(View.VISIBLE);
                Load.newLoader(context)
                        .load(url)
                        .intoMediaView(holder.mediaView);
            } else {
                holder.mediaView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Caches a notification row's child views, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolderNotification {
        ImageView avatar;
        FLTextIntf title;
        FLTextIntf date;
        FLMediaView mediaView;
        LinearLayout commentContainer;
        FLTextView body;
        ImageView actionIcon;
    }
}
