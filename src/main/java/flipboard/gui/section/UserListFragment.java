package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.app.R;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.FLTextIntf;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UserListFragment extends FlipboardFragment implements Flap.TypedResultObserver, Observer {
    static class HeaderHolder {
        public FLTextView titleView;
    }

    static class Holder {
        public UsernameTextView titleView;
        public FLTextIntf descriptionView;
        public ViewGroup followContainer;
        public FollowButton followButton;
        public ImageView avatarView;
    }


    class UserListAdapter extends BaseAdapter implements StickyListHeadersAdapter {


        private final int verticalPadding = FlipboardManager.sharedInstance.appContext.getResources().getDimensionPixelSize(R.dimen.grid_unit_15);
        private final int horizontalPadding = FlipboardManager.sharedInstance.appContext.getResources().getDimensionPixelSize(R.dimen.grid_unit_14);

        @Override
        public Object getItem(int position) {
            // Positions past the loaded items, meaning the load-more row, return null.
            FeedSectionLink link = null;
            if (position < items.size()) {
                link = items.get(position);
            }
            return link;
        }

        @Override
        public boolean isEnabled(int position) {
            // The load-more row cannot be clicked.
            return position < items.size();
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // The list shows one extra trailing row while hasMore is true; it sits at position
            // items.size() and renders as the load-more item.
            int count = items.size();
            if (hasMore) {
                count++;
            }
            return count;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the load-more row past the end of items, type 2 is the
            // "magazineFollowerCount" sentinel shown as a group separator, and type 0 is a normal
            // user row. getViewTypeCount must stay at 3 to match.
            int type = 1;
            if (position < items.size()) {
                FeedSectionLink sectionLink = (FeedSectionLink) getItem(position);
                if ("magazineFollowerCount".equals(sectionLink.subhead)) {
                    type = 2;
                } else {
                    type = 0;
                }
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == 0) {
                final Holder holder;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.user_list_item, null);
                    holder = new Holder();
                    holder.titleView = (UsernameTextView) convertView.findViewById(R.id.title);
                    holder.descriptionView = (FLTextIntf) convertView.findViewById(R.id.description);
                    holder.avatarView = (ImageView) convertView.findViewById(R.id.author_avatar);
                    holder.followContainer = (ViewGroup) convertView.findViewById(R.id.follow_button_container);
                    holder.followButton = (FollowButton) convertView.findViewById(R.id.follow_button);
                    holder.followButton.setInverted(false);
                    // A tap anywhere on the container is passed to whichever of the follow or
                    // following buttons is currently visible.
                    holder.followContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FollowButton button = holder.followButton;
                            if (button.getFollowButton().getVisibility() == View.VISIBLE) {
                                button.getFollowButton().performClick();
                            } else if (button.getFollowingButton().getVisibility() == View.VISIBLE) {
                                button.getFollowingButton().performClick();
                            }
                        }
                    });
                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                }

                FeedSectionLink fsl = (FeedSectionLink) getItem(position);
                holder.titleView.setText(fsl.title);
                holder.titleView.setVerifiedType(fsl.verifiedType);

                if (!JavaUtil.isEmpty(fsl.description)) {
                    holder.descriptionView.setVisibility(View.VISIBLE);
                    holder.descriptionView.setText(fsl.description);
                } else {
                    holder.descriptionView.setVisibility(View.GONE);
                }

                // Load the avatar, with a default image as placeholder
                Load.newLoader(holder.avatarView.getContext()).roundCorners().placeholder(R.drawable.avatar_default_user).load(fsl.image).into(holder.avatarView);
                // The follow button is tied to the signed-in user's Section for this link, so its
                // state follows that user's subscriptions.
                Section s = FlipboardManager.sharedInstance.currentUser.getOrAddSection(fsl);
                holder.followButton.setSection(s);
                holder.followButton.setFrom(fromSource);
            } else if (type == 2) {
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.user_list_group_separator, null);
                }
                TextView groupSeparatorTextView = (TextView) convertView;

                String subscribeTextFormat;
                String subscribeText;

                // With another user's id the text names that user. With the current user's own id
                // a self-worded string is used. A count of 1 picks the singular form, and every
                // other count, 0 included, picks the plural form.
                if (!userId.equals(FlipboardManager.sharedInstance.currentUser.uid)) {
                    // Viewing another user's magazine followers
                    if (subscriberCount == 1) {
                        subscribeTextFormat = FlipboardApplication.instance.getString(R.string.magazine_follow_count_for_user_singular_fmt);
                        subscribeText = Format.format(subscribeTextFormat, userFullName);
                    } else {
                        subscribeTextFormat = FlipboardApplication.instance.getString(R.string.magazine_follow_count_for_user_plural_fmt);
                        subscribeText = Format.format(subscribeTextFormat, subscriberCount, userFullName);
                    }
                } else {
                    // Viewing the current user's own magazine followers
                    if (subscriberCount == 1) {
                        subscribeText = FlipboardApplication.instance.getString(R.string.magazine_follow_count_self_singular);
                    } else {
                        subscribeTextFormat = FlipboardApplication.instance.getString(R.string.magazine_follow_count_self_plural_fmt);
                        subscribeText = Format.format(subscribeTextFormat, subscriberCount);
                    }
                }
                groupSeparatorTextView.setText(subscribeText);
            } else {
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.load_more_list_view_item, null);
                }
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            FeedSectionLink link = (FeedSectionLink) getItem(position);
            if (link != null && link.subhead != null) {
                // Rows are grouped under sticky headers by subhead. Rows with no subhead, and the
                // load-more row (which has no item), share header id 0.
                return link.subhead.hashCode();
            }
            return 0;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            final HeaderHolder holder;
            if (convertView == null) {
                holder = new HeaderHolder();
                convertView = View.inflate(parent.getContext(), R.layout.header_item, null);
                holder.titleView = (FLTextView) convertView.findViewById(R.id.title);
                holder.titleView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }

            if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS) {
                ConfigService config = FlipboardManager.sharedInstance.getConfigService(serviceId);
                if ("flipboard".equals(serviceId)) {
                    String magazineType;
                    // A null subhead, and the load-more row with no item, fall back to the generic
                    // magazines title.
                    if (getItem(position) == null || ((FeedSectionLink) getItem(position)).subhead == null) {
                        holder.titleView.setText(FlipboardApplication.instance.getString(R.string.follow_suggestion_magazines));
                    } else {
                        magazineType = ((FeedSectionLink) getItem(position)).subhead;
                        holder.titleView.setText(magazineType);
                    }
                } else {
                    // For other services the header names the service by its display name.
                    String formatSourceTitle = FlipboardApplication.instance.getString(R.string.from_twitter_facebook);
                    holder.titleView.setText(Format.format(formatSourceTitle, config.displayName()));
                }
            } else if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                holder.titleView.setText(FlipboardApplication.instance.getString(R.string.people_from_contacts));
            } else if (listType == Flap.FollowListType.FOLLOWING) {
                holder.titleView.setText(FlipboardApplication.instance.getString(R.string.following));
            } else if (listType == Flap.FollowListType.FOLLOWERS) {
                String headerText;
                // This matches the sentinel's header id from getHeaderId, so the sentinel group
                // gets the "followed by" title.
                if (getHeaderId(position) == "magazineFollowerCount".hashCode()) {
                    headerText = FlipboardApplication.instance.getString(R.string.followed_by);
                } else {
                    String magazineCountFmt = FlipboardApplication.instance.getString(R.string.magazine_count_fmt);
                    headerText = Format.format(magazineCountFmt, authorFollowerCount);
                }
                holder.titleView.setText(headerText);
            }

            return convertView;
        }
    }

    final UserListAdapter adapter = new UserListAdapter();

    StickyListHeadersListView listView;
    final ArrayList<FeedSectionLink> items = new ArrayList<FeedSectionLink>();

    TextView messageView;
    TextView actionButton;

    String userId;
    Flap.FollowListType listType;
    String serviceId;
    boolean loading;
    boolean loadFailed;
    View stickyHeaderView;

    AbsListView.OnScrollListener scrollListener;
    AdapterView.OnItemClickListener itemClickListener;
    boolean hasMore = true;
    String nextPageKey;
    boolean awaitingLoginResult = false;
    int subscriberCount, authorFollowerCount;
    String userFullName;
    String fromSource;

    ContentResolver contentResolver;
    Cursor cursor;


    @Override
    public final void notifySuccess(Object cookie) {
        // The raw Map response is turned back into JSON and read as a UserListResult. A null
        // result is treated as a page with no items and no page key.
        UserListResult result = JsonSerializationWrapper.fromJson(JsonSerializationWrapper.toJson((Map) cookie), UserListResult.class);

        final List<FeedSectionLink> items;
        if (result != null) {
            items = result.items;
        } else {
            items = null;
        }

        // Only the first response after returning from the login screen is logged, and
        // logFindFriendsUsage clears the flag.
        if (awaitingLoginResult) {
            logFindFriendsUsage(items);
        }
        final String pageKey = result != null ? result.pageKey : null;


        // Items and paging state are changed only inside this posted Runnable, because the adapter
        // reads them while the list draws.
        FlipboardManager.sharedInstance.post(
                new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        if (items != null) {
                            UserListFragment.this.items.addAll(items);
                        }
                        nextPageKey = pageKey;
                        // The contacts list has no server page key; its paging is driven by the
                        // contacts cursor in loadMore, which clears hasMore itself. Every other
                        // list ends when the server returns no page key.
                        if (nextPageKey == null && listType != Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                            hasMore = false;

                            // The sentinel is appended only after the last page, so the separator
                            // row and its header always come after every follower row.
                            if (listType == Flap.FollowListType.FOLLOWERS) {
                                FeedSectionLink link = new FeedSectionLink();
                                link.subhead = "magazineFollowerCount";
                                UserListFragment.this.items.add(link);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        updateEmptyState();

                    }
                });
    }

    @Override
    public final void notifyFailure(String errorMessage) {
        if (awaitingLoginResult) {
            logFindFriendsUsage((List<FeedSectionLink>) null);
        }
        FlipboardManager.sharedInstance.post(new Runnable() {
            @Override
            public void run() {
                loadFailed = true;
                loading = false;
                // Clearing hasMore removes the load-more row, so the scroll listener stops asking
                // for pages after a failure. loadFailed selects the error text in
                // updateEmptyState.
                hasMore = false;
                nextPageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the startActivityForResult call made by the connect button in
        // updateEmptyState.
        if (requestCode == 0) {   // Login
            awaitingLoginResult = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onNotify(Object source, Object message, Object value) {
        User.Message msg = (User.Message) message;
        if (msg.equals(User.Message.ACCOUNT_ADDED)) {
            if (value != null) {
                Account account = (Account) value;
                // Paging restarts only when the connected account belongs to the service this list
                // shows. This is the path after the connect prompt leaves hasMore false.
                if (serviceId != null && serviceId.equals(account.getService())) {
                    FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            hasMore = true;
                            loadMore();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (msg.equals(User.Message.FOLLOWING_CHANGED)) {
            Section section = (Section) value;
            if (section != null) {

                boolean updated = false;
                for (int index = 0; index < items.size(); index++) {
                    FeedSectionLink sectionLink = items.get(index);
                    // The sentinel row stands for no user, so it is skipped when matching sections
                    // by remote id.
                    if (!"magazineFollowerCount".equals(sectionLink.subhead)) {
                        if (sectionLink.remoteid.equals(section.sectionData.remoteid)) {
                            sectionLink.isFollowingAuthor = section.isFollowed();
                            updated = true;
                        }
                    }
                }

                // In the "Following" list of the signed-in user, a newly followed section
                // that is not already in the list is added to the top.
                if (!updated && listType == Flap.FollowListType.FOLLOWING &&
                        section.isFollowed() &&
                        userId.equals(FlipboardManager.sharedInstance.currentUser.uid)) {
                    FeedSectionLink link = new FeedSectionLink(section, "user");
                    // The new section is added to the top of the list, and only when no existing
                    // row matched it.
                    items.add(0, link);

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            userId = args.getString("uid");
            // valueOf throws when the "listType" argument is missing or is not a FollowListType
            // name. This code path expects that argument to always be set.
            listType = Flap.FollowListType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        switch (listType) {
            case FOLLOWERS:
                fromSource = "followers_list";
                // The activity id is built from the user id, and the same string is compared
                // against the response item id below.
                final String s = "flipboard-_posts_:m:" + userId + "-0";
                FlipboardManager.sharedInstance.fetchActivityForIds(Collections.singletonList(s), new Flap.CommentaryObserver() {
                    @Override
                    public final void notifySuccess(CommentaryResult response) {
                        CommentaryResult result = response;
                        if (result != null) {
                            List<CommentaryResult.Item> items = result.items;
                            if (items != null && !items.isEmpty()) {
                                CommentaryResult.Item item = items.get(0);
                                // The id check keeps counts from a response item for a different
                                // post id from being used.
                                if (s.equals(item.id)) {
                                    authorFollowerCount = item.authorFollowerCount;
                                    // The magazine's subscribers include the author's own
                                    // followers, so those are taken out. For example, 120
                                    // subscribers with 30 author followers gives 90 in
                                    // subscriberCount. Until this callback runs, both counts stay
                                    // 0 in the header and separator.
                                    subscriberCount = item.subscribersCount - authorFollowerCount;
                                }
                            }
                        }
                    }

                    @Override
                    public final void notifyFailure(String type) {

                    }
                });
                // "user" is the fallback name used in the follower-count text for another user's
                // magazine.
                userFullName = getArguments().getString("userFullName", "user");
                break;

            case FOLLOWING:
                fromSource = "self_followers_list";
                break;

            case SUGGESTED_FOLLOWERS:
                fromSource = "find_friends";
                break;

            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                fromSource = "find_friends_contacts";
                break;
        }

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.cover_list, null);
        listView = (StickyListHeadersListView) v.findViewById(R.id.cover_list);
        listView.setDrawingListUnderStickyHeader(false);
        ViewGroup emptyView = (ViewGroup) v.findViewById(R.id.user_list_empty_message_container);
        messageView = (TextView) emptyView.findViewById(R.id.user_list_empty_message);
        messageView.setTypeface(FlipboardManager.typefaceForName("regular"));
        actionButton = (TextView) emptyView.findViewById(R.id.user_list_find_action_button);
        listView.setEmptyView(emptyView);

        // Only the current sticky header shows its shadow. It is hidden on the previous header
        // before being shown on the new one.
        listView.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
            @Override
            public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
                if (stickyHeaderView != null) {
                    stickyHeaderView.findViewById(R.id.sticky_shadow).setVisibility(View.GONE);
                }
                header.findViewById(R.id.sticky_shadow).setVisibility(View.VISIBLE);
                stickyHeaderView = header;
            }
        });

        boolean showServiceAccount = false;

        if (!JavaUtil.isEmpty(serviceId)) {
            showServiceAccount = true;
        }

        if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS) {
            boolean needsToConnectAccount = false;
            if (showServiceAccount == true && !"flipboard".equals(serviceId)) {
                needsToConnectAccount = true;
            }

            boolean connectedForService = FlipboardManager.sharedInstance.currentUser.isLoggedIn(serviceId);

            // A non-flipboard service with no connected account gets no request and no load-more
            // row. The empty view then offers the connect button.
            if (needsToConnectAccount && !connectedForService) {
                hasMore = false;
            }
        }

        // Any non-empty serviceId replaces the fromSource chosen from listType above.
        if (showServiceAccount) {
            if (serviceId.equals(Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                fromSource = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "facebook":
                        fromSource = "find_friends_facebook";
                        break;

                    case "twitter":
                        fromSource = "find_friends_twitter";
                        break;

                    case "weibo":
                        fromSource = "find_friends_weibo";
                        break;

                    case "googleplus":
                        fromSource = "find_friends_googleplus";
                        break;

                    case "flipboard":
                        fromSource = "find_friends_flipboard";
                        break;

                    default:
                        fromSource = "find_friends";
                        break;
                }
            }
        }

        scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int count, int total) {
                int last = view.getLastVisiblePosition();

                // The load-more row is the only row at index items.size(), so reaching it means
                // the end of the loaded items is visible. Once hasMore is false that row is gone,
                // and this position is never reached.
                if (last == items.size()) {
                    loadMore();
                }
            }
        };

        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < items.size()) {
                    FeedSectionLink fsl = items.get(position);
                    if (!"magazineFollowerCount".equals(fsl.subhead)) {
                        ActivityUtil.openSectionLink(UserListFragment.this.getActivity(), fsl, fromSource);
                    }
                }
            }
        };

        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);
        // This runs before any data arrives, so the empty view already has text and button state
        // for the list type.
        updateEmptyState();
        // This observer is removed again in onDestroy(). Both FOLLOWING_CHANGED and ACCOUNT_ADDED reach
        // onNotify through it.
        FlipboardManager.sharedInstance.currentUser.addObserver(this);
        return v;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // This stops user notifications for this fragment and releases the contacts cursor opened
        // by loadMore, if one was opened.
        FlipboardManager.sharedInstance.currentUser.removeObserver(this);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * inject is the count placed in the plural follower title. A value of 1 uses the singular
     * string. Types with no title here return null after a warning.
     */
    public static String getTitle(Flap.FollowListType listType, int inject) {
        String title = null;
        if (listType == Flap.FollowListType.FOLLOWERS) {
            if (inject == 1) {
                title = FlipboardApplication.instance.getString(R.string.one_magazine_follower_singular);
            } else {
                title = FlipboardApplication.instance.getString(R.string.one_magazine_follower_plural_fmt);
                title = Format.format(title, inject);
            }
        } else if (listType == Flap.FollowListType.FOLLOWING) {
            title = FlipboardApplication.instance.getString(R.string.following);
        } else if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS) {
            title = FlipboardApplication.instance.getString(R.string.follow_suggestions_actionbar_title);
        } else {
            FlipboardManager.log.warn("Missing UserListFragment title for type %s", listType.name());
        }

        return title;
    }

    public final void loadMore() {
        // The loading flag stops overlapping requests. The success and failure callbacks clear it
        // again.
        if (hasMore && !loading) {
            loading = true;
            if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                // The number of emails per request is limited by the config settings

                FlipboardManager.executeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        int maxEmailsPerLookupRequest = FlipboardManager.sharedInstance.getConfigSettings().MaxNumberEmailsPerLookupRequest;
                        final ArrayList<String> emails = new ArrayList<>();

                        // The resolver and the contacts cursor are kept across calls, so each page
                        // continues from the contact where the last one stopped. The cursor is
                        // closed only in onDestroy().
                        if (contentResolver == null) {
                            contentResolver = UserListFragment.this.getActivity().getContentResolver();
                        }
                        if (cursor == null) {
                            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                                    null, null, null, null);
                        }

                        String[] whereParams = new String[1];
                        // read contacts until enough emails are collected
                        while (emails.size() < maxEmailsPerLookupRequest && hasMore) {
                            // loop until no additional records are found
                            if (!cursor.isClosed() && cursor.moveToNext()) {
                                // iterate through each contact one at a time
                                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                                whereParams[0] = contactId;
                                // query the emails of this contact
                                Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                        null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", whereParams, null);
                                // loop through cursor for each email
                                while (emailCursor.moveToNext()) {
                                    String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    if (!JavaUtil.isEmpty(email)) {
                                        emails.add(email);
                                    }
                                }
                                emailCursor.close();

                            } else {
                                // Once the contacts run out, the emails gathered so far are still
                                // sent, and no further page is asked for.
                                hasMore = false;
                            }
                        }

                        // Contact reading happens off the main thread, and the request is built
                        // and submitted back on the posted thread.
                        FlipboardManager.sharedInstance.post(new Runnable() {
                            @Override
                            public void run() {
                                Flap.FollowListRequest request = FlipboardManager.sharedInstance.new FollowListRequest(FlipboardManager.sharedInstance.currentUser);
                                request.serviceUserId = userId;
                                request.friendServices = emails;
                                request.type = Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
                                if (!JavaUtil.isEmpty(serviceId)) {
                                    request.service = serviceId;
                                }
                                request.observer = UserListFragment.this;
                                request.submit();
                            }
                        });

                    }
                });
            } else {
                // isFlipboardService is true when no serviceId is given or when it is "flipboard".
                boolean debug = serviceId == null || serviceId.equals("flipboard");
                Flap.FollowListRequest request = FlipboardManager.sharedInstance.new FollowListRequest(FlipboardManager.sharedInstance.currentUser);
                request.serviceUserId = userId;
                request.pageKey = nextPageKey;
                request.type = listType;
                request.showStaffPicks = debug;
                if (!JavaUtil.isEmpty(serviceId)) {
                    request.service = serviceId;
                }
                request.observer = UserListFragment.this;
                request.submit();
            }
        }
    }

    final void updateEmptyState() {
        // A failed load shows an offline or generic error message with no action button, whatever
        // the list type.
        if (loadFailed) {
            if (NetworkManager.instance.isOffline()) {
                messageView.setText(R.string.error_offline);
            } else {
                messageView.setText(R.string.stream_load_error);
            }
            actionButton.setVisibility(View.GONE);
        } else {
            boolean isCurrentUser = FlipboardManager.sharedInstance.currentUser.uid.equals(userId);
            if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS) {
                // For another user's suggestions nothing is set here, and the message keeps its
                // earlier text.
                if (isCurrentUser) {
                    // Determine whether a service account needs to be connected before a message is displayed.
                    boolean needsToConnectAccount = false;
                    // No service, or the flipboard service, needs no account connection.
                    if (JavaUtil.isEmpty(serviceId) || "flipboard".equals(serviceId)) {
                    } else {
                        needsToConnectAccount = true;
                    }

                    boolean connectedForService = FlipboardManager.sharedInstance.currentUser.isLoggedIn(serviceId);

                    if (needsToConnectAccount && !connectedForService) {
                        // The user can connect an account for the service so a request for follow suggestions can proceed.
                        ConfigService configService = FlipboardManager.sharedInstance.getConfigService(serviceId);
                        messageView.setText(Format.format(getResources().getString(R.string.suggested_users_service_login_fmt, configService.displayName())));
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(R.string.connect);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(UserListFragment.this.getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                // The login screen is told not to open the section afterwards, so
                                // control returns here with request code 0.
                                intent.putExtra("viewSectionAfterSuccess", false);
                                UserListFragment.this.startActivityForResult(intent, 0);
                            }
                        });
                    } else if (!needsToConnectAccount) { // No account needs to be connected.
                        messageView.setText(R.string.find_friends_select_account);
                        showInviteButton();
                    } else {
                        // The account for the service is already connected.
                        ConfigService service = FlipboardManager.sharedInstance.getConfigService(serviceId);
                        messageView.setText(Format.format(FlipboardApplication.instance.getString(R.string.find_friends_select_account_or_invite_fmt), service.displayName()));
                        showInviteButton();
                    }
                }

            } else if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                if (isCurrentUser) {
                    messageView.setText(R.string.find_contacts_on_flipboard);
                    showInviteButton();
                }

            } else if (listType == Flap.FollowListType.FOLLOWING) {
                if (isCurrentUser) {
                    messageView.setText(R.string.not_following_anyone);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.follow_suggestions_actionbar_title);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityUtil.openUserActivity(UserListFragment.this.getActivity(),
                                    FlipboardManager.sharedInstance.currentUser.uid, fromSource);
                        }
                    });
                } else {
                    messageView.setText(R.string.not_followed_anyone);
                    actionButton.setVisibility(View.GONE);
                }
            } else if (listType == Flap.FollowListType.FOLLOWERS) {
                if (isCurrentUser) {
                    messageView.setText(R.string.no_magazine_followers);
                    showInviteButton();
                } else {
                    messageView.setText(R.string.no_magazine_followers_for_user);
                    actionButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showInviteButton() {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.find_friends_nudge);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialHelper.sendEmailIntent((FlipboardActivity) UserListFragment.this.getActivity(),
                        UserListFragment.this.getString(R.string.find_friends_subject),
                        UserListFragment.this.getString(R.string.find_friends_nudge_body), null);
            }
        });
    }

    /**
     * success is 1 with the item count when a result list arrived, and 0 otherwise.
     */
    private void logFindFriendsUsage(List<FeedSectionLink> items) {

        UsageEvent usage = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (items != null) {
            usage.set(UsageEvent.CommonEventData.success, 1);
            usage.set(UsageEvent.CommonEventData.num_items, items.size());
        } else {
            usage.set(UsageEvent.CommonEventData.success, 0);
        }
        usage.submit();
        // This clears the flag so later pages of the same list are not logged again.
        awaitingLoginResult = false;
    }

}
