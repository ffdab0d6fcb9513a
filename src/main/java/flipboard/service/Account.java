/*
 * An account of a linked service: a UserService paired with a Meta of JSON-stored settings, kept
 * as a row of the "accounts" table and shown as a content-drawer item. Every meta change goes
 * through notifyMetaModified, which sets the modified flag and posts META_MODIFIED on this
 * account's own event bus. The constructor subscribes to that bus with a one-second debounce and,
 * on the io scheduler, has the event's user add or update this account, then clears the flag. The
 * database constructor rebuilds the fields from a JSON descriptor and meta blob, or from legacy
 * columns and legacy meta, which it then marks modified. Static helpers map a service key to
 * resource ids and support checks.
 */
package flipboard.service;

import flipboard.app.FlipboardApplication;
import flipboard.json.JsonSerializable;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.UserService;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.RxBus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class Account implements ContentDrawerListItem, DatabaseRow {
    public UserService userService;
    /**
     * Database row id, set only by the database constructor and otherwise left at 0.
     */
    int accountId;

    /**
     * Per-instance bus; the only subscriber is the one the constructor sets up.
     */
    private final RxBus<User.UserEvent, User.Message> userEvents = new RxBus<>();

    public final String getScreenName() {
        return userService.screenname;
    }

    public final String getProfileImageUrl() {
        return this.userService.getProfileImage();
    }

    /**
     * Settings stored as JSON in the metaData column. Equality and the hash use only
     * isReadLaterService and selectedShareTargets, so the tokens and the modified flag do not
     * affect them.
     */
    public static class Meta extends JsonSerializable {

        public boolean isReadLaterService;

        public Map<String, Object> selectedShareTargets;

        public String accessToken;

        public String refreshToken;

        /** On memory flag */
        transient boolean modified;

        @Override
        public int hashCode() {
            // For example, read-later true with null targets gives (553 + 1) * 79 = 43766.
            int hash = 553;
            hash += isReadLaterService ? 1 : 0;
            hash *= 79;
            hash += selectedShareTargets != null ? selectedShareTargets.hashCode() : 0;
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Meta) {
                Meta meta = (Meta) other;
                return meta.isReadLaterService == isReadLaterService
                        && JavaUtil.safeEquals(meta.selectedShareTargets, selectedShareTargets);
            }
            return false;
        }
    }

    public Meta meta = new Meta();

    public Account(UserService userService) {
        this.userService = userService;

        // The debounce turns a burst of changes within one second into a single write of the
        // latest state. The write and the flag reset run on an io thread.
        userEvents.observeOf(new User.Message[]{User.Message.META_MODIFIED}).debounce(1000, TimeUnit.MILLISECONDS).observeOn(Schedulers.io()).subscribe(new Action1<User.UserEvent>() {
            @Override
            public void call(User.UserEvent event) {
                event.user.addOrUpdateAccount(Account.this);
                meta.modified = false;
            }
        });
    }

    public Account(UserService userService, boolean isReadLaterService) {
        this(userService);
        // Posts only when the value differs from the default false, so passing false queues no
        // write.
        if (meta.isReadLaterService != isReadLaterService) {
            meta.isReadLaterService = isReadLaterService;
            notifyMetaModified();
        }
    }

    /**
     * Creates a new Account object from the databasehandler.
     * @param dh The database handler to bind details from
     */
    public Account(DatabaseHandler dh) {
        // Chains to the main constructor with null so that the bus subscription exists;
        // userService is filled in below.
        this((UserService) null);

        accountId = dh.getInt("id");

        byte[] descriptorBytes = dh.getBlob("descriptor");
        boolean hasDescriptor = descriptorBytes != null;

        // Check if we have a descriptor
        if (hasDescriptor) {
            // When the descriptor JSON yields null, the code falls through to the column-by-column
            // rebuild below.
            userService = JsonSerializationWrapper.fromJson(descriptorBytes, UserService.class);
        }

        if (userService == null) {
            userService = new UserService();
            userService.service = dh.getString("service");
            userService.userid = dh.getString("serviceId");
            userService.name = dh.getString("name");
            userService.screenname = dh.getString("screenName");
            userService.email = dh.getString("email");
            userService.setProfileImage(dh.getString("image"));
            userService.profileURL = dh.getString("profile");
        }

        byte[] metaData = dh.getBlob("metaData");
        // With a descriptor, meta comes from its JSON blob and stays at defaults when that column
        // is null or cannot be parsed.
        if (hasDescriptor) {
            if (metaData != null) {
                Meta parsedMeta = JsonSerializationWrapper.fromJson(metaData, Meta.class);
                if (parsedMeta != null) {
                    meta = parsedMeta;
                }
            }
        } else {
            // Deal with legacy metaData storage
            MetaData legacyMetaData = new MetaData(this);
            // Reads the legacy blob and copies its two settings into the new Meta. Marking meta
            // modified then queues a write in the JSON form, but only if a current user exists.
            legacyMetaData.parse(metaData);
            meta.isReadLaterService = JavaUtil.getBoolean(legacyMetaData.getData(), "isReadLaterService", false);
            meta.selectedShareTargets = JavaUtil.getMap(legacyMetaData.getData(), "selectedShareTargets");
            notifyMetaModified();
        }
    }

    @Override
    public final int getDatabaseId() {
        return accountId;
    }

    @Override
    public final String getTableName() {
        return "accounts";
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Account) {
            Account account = (Account) other;
            // Two accounts are equal when their UserService objects and their Meta settings match;
            // accountId is ignored.
            return userService.equals(account.userService)
                    && JavaUtil.safeEquals(meta, account.meta);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines both parts as (205 + userService hash) * 41 + meta hash, using 0 for a null
        // part.
        int hash = 205;
        hash += userService != null ? userService.hashCode() : 0;
        hash *= 41;
        hash += meta != null ? meta.hashCode() : 0;
        return hash;
    }

    public final boolean isSameAccount(String service, String userId) {
        // Returns false for a null service or user id instead of matching.
        return service != null && userId != null && service.equals(userService.service) && userId.equals(userService.userid);
    }

    public final String getServiceKey() {
        // Joins service and user id with a colon; service "x" and user id "42" give "x:42".
        return userService.service + ':' + userService.userid;
    }

    @Override
    public String toString() {
        return Format.format("Account[%s:%s: %s: meta=%s]", userService.service, userService.userid, userService.screenname, meta);
    }

    @Override
    public String getName() {
        return userService.name;
    }

    @Override
    public String getDescription() {
        return userService.screenname;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public String getIcon() {
        return userService.getProfileImage();
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public void setTitle(String title) {
        // Cannot set title directly on an account
        throw new RuntimeException("Cannot set title on an account!");
    }

    @Override
    public void setIsInvisible(boolean invisible) {
        // No invisible attribute on accounts
    }

    public final boolean isSubscribed() {
        // Only the two supported services can count as subscribed. Any level other than "none"
        // qualifies, and a null level does too, because "none".equals(null) is false.
        if ("nytimes".equals(userService.service)) {
            return !"none".equals(userService.subscriptionLevel);
        } else if ("ft".equals(userService.service)) {
            return !"none".equals(userService.subscriptionLevel);
        }
        return false;
    }

    /**
     * For the first service, the accepted levels depend on the device mode: phone mode accepts
     * "all" or "smartphone" and other modes accept "all" or "tablet". The second service needs
     * "premium", and any other service needs a non-null level that is not "none".
     */
    public final boolean isPremium() {
        if ("nytimes".equals(userService.service)) {
            if (FlipboardApplication.instance.isPhoneMode()) {
                return "all".equals(userService.subscriptionLevel) || "smartphone".equals(userService.subscriptionLevel);
            } else {
                return "all".equals(userService.subscriptionLevel) || "tablet".equals(userService.subscriptionLevel);
            }
        } else if ("ft".equals(userService.service)) {
            return "premium".equals(userService.subscriptionLevel);
        }

        return userService.subscriptionLevel != null && !"none".equals(userService.subscriptionLevel);
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    /**
     * The flag is always set, but the write event is posted only when a current user exists;
     * without one, nothing is saved and the flag stays true.
     */
    public final void notifyMetaModified() {
        meta.modified = true;
        User user = FlipboardManager.sharedInstance.currentUser;
        if (user != null) {
            userEvents.post(new User.UserEvent(User.Message.META_MODIFIED, user, null, this));
        }
    }

    /**
     * Gives 0 for any service other than the two supported keys, and callers must treat 0 as
     * having no resource; the same holds for the lookups below.
     */
    public static int getIconRes(String service) {
        if ("nytimes".equals(service)) {
            return 2131427921;
        } else if ("ft".equals(service)) {
            return 2131427702;
        }

        return 0;
    }

    public static int getLogoRes(String service) {
        if ("nytimes".equals(service)) {
            return 2131428116;
        } else if ("ft".equals(service)) {
            return 2131428158;
        }
        return 0;
    }

    public static int getSmallIconRes(String service) {
        if ("nytimes".equals(service)) {
            return 2131427921;
        } else if ("ft".equals(service)) {
            return 2131428317;
        }

        return 0;
    }

    public static int getColorRes(String service, boolean isLight) {
        if ("nytimes".equals(service)) {
            return 2131428158;
        } else if ("ft".equals(service)) {
            // The light flag changes the result only for the second service.
            return isLight ? 2131428158 : 2131427703;
        }
        return 0;
    }

    /**
     * Accepts exactly the two keys the resource lookups handle.
     */
    public static boolean isSupportedService(String service) {
        return "nytimes".equals(service) || "ft".equals(service);
    }

    public String getService() {
        return userService.service;
    }
}
