package flipboard.service;

import android.content.ContentValues;

import flipboard.json.JsonSerializationWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.RxBus;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.schedulers.Schedulers;

/**
 * The user of the app: the uid, the followed sections (the cover stories first), the linked
 * service accounts, the magazines and the state that is kept on the server (getState/putState).
 * Sections, accounts and magazines are also kept in the database across starts.
 */
public class User extends Observable<User, User.Message, Object> {
    public static final Log log = Log.forName("user");
    static final String COVER_STORIES = "auth/flipboard/coverstories";

    public enum Message {
        SECTION_ADDED, SECTION_REMOVED, SECTIONS_CHANGED, SYNC_SUCCEEDED, SYNC_FAILED, ACCOUNT_ADDED, ACCOUNT_REMOVED,
        MAGAZINES_CHANGED, MUTED_AUTHORS_CHANGED, FOLLOWING_CHANGED, META_MODIFIED
    }

    /** A change of the user, as posted on {@link #userEvents}. */
    public static class UserEvent implements RxBus.Event<Message> {
        public final Message message;
        public final User user;
        public final Section section;
        public final Account account;

        public UserEvent(Message message, User user, Section section, Account account) {
            this.message = message;
            this.user = user;
            this.section = section;
            this.account = account;
        }

        @Override
        public final Message getType() {
            return message;
        }
    }

    /** A change of the user's server state; apply() makes it and tells whether anything changed. */
    public abstract static class StateChanger {
        public abstract boolean apply();
    }

    public String uid;
    public final FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
    public final List<Section> sections = new CopyOnWriteArrayList<>();
    public Section coverStoriesSection;
    private Section notificationsSection;
    /** Followed sections and sections opened without following them. */
    private final List<Section> pendingSections = new CopyOnWriteArrayList<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public List<Magazine> magazines = new CopyOnWriteArrayList<>();
    private List<Section> boards = new ArrayList<>();
    public UserState userState;
    public boolean privateProfile;
    public long lastRefreshTime;
    public long lastSyncTime;
    public long lastUpdateCheckTime;
    private boolean loaded;
    /** True while local changes of the state wait to be sent with putState. */
    private boolean stateDirty;
    public final RxBus<UserEvent, Message> userEvents = new RxBus<>();
    /** Items that screens should stop showing (e.g. flagged or removed from a magazine). */
    public final RxBus userBus = new RxBus();

    public User(String uid) {
        this.uid = uid;
        for (Section section : DatabaseHandler.readRows("sections", uid, "pos", new DatabaseHandler.RowReader<Section>() {
            @Override
            public Section read(DatabaseHandler handler) {
                return new Section(handler);
            }
        })) {
            sections.add(section);
        }
        for (Account account : DatabaseHandler.readRows("accounts", uid, null, new DatabaseHandler.RowReader<Account>() {
            @Override
            public Account read(DatabaseHandler handler) {
                return new Account(handler);
            }
        })) {
            accounts.put(account.getService(), account);
        }
        magazines.addAll(DatabaseHandler.readRows("magazines", uid, "id", new DatabaseHandler.RowReader<Magazine>() {
            @Override
            public Magazine read(DatabaseHandler handler) {
                return Magazine.magazineFromDatabaseHandler(handler);
            }
        }));
        coverStoriesSection = findSection(COVER_STORIES);
        if (coverStoriesSection == null) {
            coverStoriesSection = new Section(COVER_STORIES, null, "flipboard", null, false);
            sections.add(0, coverStoriesSection);
            saveSection(coverStoriesSection);
        }
        loaded = true;
    }

    /** The current user has no account of its own. */
    public static boolean isLoggedOut() {
        return FlipboardManager.sharedInstance.currentUser.isAnonymous();
    }

    /** Whether the user ever removed or moved a followed section. */
    public static boolean hasEditedSections() {
        return FlipboardManager.sharedInstance.settingsPrefs.getBoolean("user_edited_sections", false);
    }

    /** 0: no unread indicator on the notifications tab, 1: a count of unread notifications. */
    public static int getUnreadIndicatorMode() {
        return FlipboardManager.sharedInstance.settingsPrefs.getBoolean("show_unread_notifications", true) ? 1 : 0;
    }

    private static void markSectionsEdited() {
        FlipboardManager.sharedInstance.settingsPrefs.edit().putBoolean("user_edited_sections", true).apply();
    }

    public final void setUid(String uid) {
        if (!JavaUtil.safeEquals(this.uid, uid)) {
            log.info("uid %s becomes %s", this.uid, uid);
            String oldUid = this.uid;
            this.uid = uid;
            for (Section section : sections) {
                section.databaseId = 0;
                saveSection(section);
            }
            DatabaseHandler.deleteAll("sections", oldUid);
            flipboardManager.getUidPrefs().edit().putString("uid", uid).apply();
        }
    }

    /** A uid the server gave out; "0" is the not yet registered user of a first launch. */
    public final boolean hasValidUid() {
        return uid != null && !uid.equals("0");
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final boolean isAnonymous() {
        return getAccount("flipboard") == null;
    }

    public final boolean hasNoFlipboardAccount() {
        return isAnonymous();
    }

    public final boolean isLoggedIn() {
        return !isAnonymous();
    }

    public final boolean isLoggedIn(String service) {
        return getAccount(service) != null;
    }

    /** A user who already has a uid and followed sections of his own, unlike one in a first launch. */
    public final boolean isExistingUser() {
        return hasValidUid() && (!isAnonymous() || sections.size() > 1);
    }

    // ---- accounts

    public final Account getAccount(String service) {
        return service == null ? null : accounts.get(service);
    }

    /** Replaces the accounts by the server's list: accounts no longer listed are removed. */
    public final void syncAccounts(List<UserService> services, List<UserService> readLaterServices) {
        Map<String, Account> updated = new ConcurrentHashMap<>();
        if (services != null) {
            for (UserService service : services) {
                updated.put(service.service, new Account(service, false));
            }
        }
        if (readLaterServices != null) {
            for (UserService service : readLaterServices) {
                updated.put(service.service, new Account(service, true));
            }
        }
        for (Account account : accounts.values()) {
            if (!updated.containsKey(account.getService())) {
                accounts.remove(account.getService());
                DatabaseHandler.delete(account);
                notifyAccount(Message.ACCOUNT_REMOVED, account);
            }
        }
        for (Account account : updated.values()) {
            Account old = accounts.get(account.getService());
            if (old == null || !old.equals(account)) {
                if (old != null) {
                    account.accountId = old.accountId;
                }
                accounts.put(account.getService(), account);
                addOrUpdateAccount(account);
                notifyAccount(Message.ACCOUNT_ADDED, account);
            }
        }
    }

    private void notifyAccount(Message message, Account account) {
        notifyObservers(message, account);
        userEvents.post(new UserEvent(message, this, null, account));
    }

    /** Writes the account to the database. */
    final void addOrUpdateAccount(Account account) {
        ContentValues values = new ContentValues();
        UserService service = account.userService;
        values.put("service", service.service);
        values.put("serviceId", service.userid);
        values.put("name", service.name);
        values.put("screenName", service.screenname);
        values.put("email", service.email);
        values.put("image", service.getProfileImage());
        values.put("profile", service.profileURL);
        values.put("descriptor", JsonSerializationWrapper.toJson(service).getBytes());
        values.put("metaData", JsonSerializationWrapper.toJson(account.meta).getBytes());
        account.accountId = DatabaseHandler.save(account, uid, values);
    }

    /** Fetches the accounts of the user from the server. */
    public final void refreshAccounts(final Observer<User, Message, Object> observer) {
        refreshUserInfo(new Flap.TypedResultObserver<UserInfo>() {
            @Override
            public void notifySuccess(UserInfo result) {
                if (observer != null) {
                    observer.onNotify(User.this, Message.ACCOUNT_ADDED, null);
                }
            }

            @Override
            public void notifyFailure(String errorMessage) {
                if (observer != null) {
                    observer.onNotify(User.this, Message.SYNC_FAILED, errorMessage);
                }
            }
        });
    }

    /** Fetches the user info (accounts, magazines, privacy) and applies it. */
    public final void refreshUserInfo(final Flap.TypedResultObserver<UserInfo> observer) {
        FlapClient.getNetwork().userInfo(userState != null ? userState.getRevision() : 0).subscribeOn(Schedulers.io())
                .subscribe(new SubscriberAdapter<UserInfo>() {
                    @Override
                    public void onNext(UserInfo info) {
                        if (info != null && info.success) {
                            UserInfo userInfo = info.userInfo != null ? info.userInfo : info;
                            syncAccounts(userInfo.myServices, userInfo.myReadLaterServices);
                            setMagazines(userInfo.magazines);
                            privateProfile = userInfo.privateProfile;
                            if (observer != null) {
                                observer.notifySuccess(userInfo);
                            }
                        } else if (observer != null) {
                            observer.notifyFailure(info != null ? info.errormessage : null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (observer != null) {
                            observer.notifyFailure(e.getMessage());
                        }
                    }
                });
    }

    /** The id of the read-later service the user is signed in to (items are saved for later there), or null. */
    public final String getLinkedServiceId() {
        ConfigService service = findLinkedService();
        return service != null ? service.id : null;
    }

    public final ConfigService findLinkedService() {
        for (ConfigService service : flipboardManager.readLaterServiceList) {
            if (getAccount(service.id) != null) {
                return service;
            }
        }
        return null;
    }

    public final List<UserService.WebLink> getWebLinks(String service) {
        Account account = getAccount(service);
        return account != null && account.userService.webLinks != null ? account.userService.webLinks : Collections.<UserService.WebLink>emptyList();
    }

    public final String getSubscriptionLevel(String service) {
        Account account = getAccount(service);
        return account != null ? account.userService.subscriptionLevel : null;
    }

    /** "subscriber", "registered" (an account without a subscription) or "none". */
    public final String getSubscriptionStatus(String service) {
        Account account = getAccount(service);
        return account == null ? "none" : account.isSubscribed() ? "subscriber" : "registered";
    }

    /** "entitled" when the account may read all of the service's content, else its subscription status. */
    public final String getEntitlementStatus(String service) {
        Account account = getAccount(service);
        return account != null && account.isPremium() ? "entitled" : getSubscriptionStatus(service);
    }

    /** A user with no own account, who signed in with a social service only. */
    public final boolean needsSocialLoginConfirmation() {
        return isAnonymous() && !accounts.isEmpty();
    }

    /** After a relogin with the same service account, its private sections are fetched again. */
    public final void updateSectionsForAccount(Account account) {
        for (Section section : sections) {
            if (account != null && section.sectionData._private && account.getService().equals(section.getService())) {
                section.finished = true;
                section.updateNow(false);
            }
        }
    }

    /** Removes the private sections of a service whose account changed. */
    public final void removePrivateSections(String service) {
        for (Section section : sections) {
            if (section.sectionData._private && service.equals(section.getService())) {
                removeSection(section, false, true, "relogin");
            }
        }
    }

    // ---- sections

    public final List<Section> getSections() {
        return sections;
    }

    /** The followed section with the given remoteid, or one opened before without following. */
    public final Section findSection(String remoteid) {
        if (remoteid == null) {
            return null;
        }
        for (Section section : sections) {
            if (section.matchesRemoteid(remoteid)) {
                return section;
            }
        }
        for (Section section : pendingSections) {
            if (section.matchesRemoteid(remoteid)) {
                return section;
            }
        }
        return null;
    }

    public final Section getOrAddSection(FeedSectionLink link) {
        Section section = findSection(link.remoteid);
        if (section == null) {
            section = new Section(link);
            addPendingSection(section);
        }
        return section;
    }

    public final Section getOrCreateSection(String remoteid) {
        Section section = findSection(remoteid);
        if (section == null) {
            section = new Section(remoteid, null, "flipboard", null, false);
            addPendingSection(section);
        }
        return section;
    }

    /** Keeps a section that is shown but not followed, so later lookups find the same object. */
    public final void addPendingSection(Section section) {
        if (findSection(section.getRemoteid()) == null) {
            pendingSections.add(section);
        }
    }

    /**
     * Follows the section: it is added to the sections, saved, and sent with the state.
     *
     * @param notify whether observers hear of it
     * @param syncNow whether the state is sent now; a caller adding many passes true for the last
     */
    public final void subscribeSectionWithOptions(Section section, boolean notify, boolean syncNow, String from) {
        Section existing = findFollowedSection(section.getRemoteid());
        if (existing != null) {
            return;
        }
        log.info("subscribe %s from %s", section.getRemoteid(), from);
        pendingSections.remove(section);
        sections.add(section);
        saveSection(section);
        stateDirty = true;
        if (notify) {
            notifyObservers(Message.SECTIONS_CHANGED, section);
            userEvents.post(new UserEvent(Message.SECTION_ADDED, this, section, null));
        }
        if (syncNow) {
            saveState();
        }
    }

    /** Unfollows the section; returns false when it was not followed. The cover stories stay. */
    public final boolean removeSection(Section section, boolean notify, boolean syncNow, String from) {
        Section existing = findFollowedSection(section.getRemoteid());
        if (existing == null || existing.isCoverStories()) {
            return false;
        }
        log.info("unsubscribe %s from %s", section.getRemoteid(), from);
        sections.remove(existing);
        DatabaseHandler.delete(existing);
        existing.databaseId = 0;
        section.databaseId = 0;
        pendingSections.add(existing);
        markSectionsEdited();
        stateDirty = true;
        if (notify) {
            notifyObservers(Message.SECTIONS_CHANGED, existing);
            userEvents.post(new UserEvent(Message.SECTION_REMOVED, this, existing, null));
        }
        if (syncNow) {
            saveState();
        }
        return true;
    }

    private Section findFollowedSection(String remoteid) {
        for (Section section : sections) {
            if (section.matchesRemoteid(remoteid)) {
                return section;
            }
        }
        return null;
    }

    /** Moves a followed section from one position to another. */
    public final void moveSection(int from, int to, boolean notify) {
        if (from == to || from < 0 || to < 0 || from >= sections.size() || to >= sections.size()) {
            return;
        }
        sections.add(to, sections.remove(from));
        for (Section section : sections) {
            saveSection(section);
        }
        markSectionsEdited();
        stateDirty = true;
        if (notify) {
            notifyObservers(Message.SECTIONS_CHANGED, null);
        }
        saveState();
    }

    /** Follows the first-launch default sections, from the given position on. */
    public final void applyFirstLaunchConfig(ConfigFirstLaunch config, int index, String from) {
        List<FirstRunSection> defaults = config.DefaultSections;
        if (defaults == null) {
            return;
        }
        for (int i = index; i < defaults.size(); i++) {
            FirstRunSection firstRunSection = defaults.get(i);
            subscribeSectionWithOptions(new Section(firstRunSection, firstRunSection.title), true, i == defaults.size() - 1, from);
        }
    }

    /** Drops pending sections that nothing shows any more and keeps the cover stories first. */
    public final void checkSections() {
        if (!sections.isEmpty() && sections.get(0) != coverStoriesSection && sections.remove(coverStoriesSection)) {
            sections.add(0, coverStoriesSection);
        }
        for (Section section : pendingSections) {
            if (section.getObserverCount() == 0 && !section.isInProgress()) {
                pendingSections.remove(section);
            }
        }
    }

    /** Writes the section's descriptor, position and metadata to the database. */
    final void saveSection(Section section) {
        int pos = sections.indexOf(section);
        if (pos < 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("descriptor", JsonSerializationWrapper.toJson(section.sectionData).getBytes());
        values.put("pos", pos);
        values.put("metaData", JsonSerializationWrapper.toJson(section.getMeta()).getBytes());
        section.databaseId = DatabaseHandler.save(section, uid, values);
    }

    /** The section of the user's notifications (not followed, not in the sections). */
    public final synchronized Section getNotificationsSection() {
        if (notificationsSection == null) {
            notificationsSection = new Section("auth/flipboard/curator/notifications", null, "flipboard", null, true);
        }
        return notificationsSection;
    }

    /** Readies the followed sections for an update of all of them. */
    public final void prepareForUpdate() {
        for (Section section : sections) {
            section.finished = true;
        }
    }

    public final void saveLastRefresh() {
        lastRefreshTime = System.currentTimeMillis();
        flipboardManager.settingsPrefs.edit().putLong("last_refresh_time", lastRefreshTime).apply();
    }

    public final void recordRefresh() {
        saveLastRefresh();
    }

    /** Updates the followed sections from the server; with force also those updated lately. */
    public final void sync(boolean force) {
        lastSyncTime = System.currentTimeMillis();
        Flap.UpdateRequest request = flipboardManager.newUpdateRequest(this, force);
        for (Section section : sections) {
            if (force || section.items == null || section.items.isEmpty()
                    || System.currentTimeMillis() - section.sectionData.lastUpdated >= TocSection.MAX_TIME_SINCE_UPDATE) {
                request.addSection(section, null, null);
            }
        }
        saveLastRefresh();
        request.submit();
        if (hasValidUid()) {
            syncState(null);
        }
    }

    /** Asks the server whether the state changed since the last sync; the observer hears the outcome. */
    public final void checkForUpdates(final Flap.TypedResultObserver<UserState> observer) {
        lastUpdateCheckTime = System.currentTimeMillis();
        fetchState(observer);
    }

    // ---- boards and magazines

    public final void fetchBoards() {
        FlapClient.getNetwork().getBoards().subscribeOn(Schedulers.io()).subscribe(new SubscriberAdapter<BoardsResponse>() {
            @Override
            public void onNext(BoardsResponse response) {
                List<Section> list = new ArrayList<>();
                if (response != null && response.results != null) {
                    for (TocSection tocSection : response.results) {
                        list.add(new Section(tocSection));
                    }
                }
                boards = list;
            }
        });
    }

    public final List<Section> getBoards() {
        return boards;
    }

    public final void fetchMagazines() {
        if (!hasValidUid()) {
            return;
        }
        FlapClient.getNetwork().getUserMagazines(uid).subscribeOn(Schedulers.io()).subscribe(new SubscriberAdapter<MagazineListResult>() {
            @Override
            public void onNext(MagazineListResult result) {
                if (result != null && result.magazines != null) {
                    setMagazines(result.magazines);
                    userEvents.post(new UserEvent(Message.MAGAZINES_CHANGED, User.this, null, null));
                    notifyObservers(Message.MAGAZINES_CHANGED, null);
                }
            }
        });
    }

    /** Replaces the magazines and writes them to the database. */
    public final synchronized void setMagazines(List<Magazine> list) {
        if (list == null) {
            return;
        }
        magazines = new CopyOnWriteArrayList<>(list);
        saveMagazines();
    }

    private void saveMagazines() {
        DatabaseHandler.deleteAll("magazines", uid);
        for (Magazine magazine : magazines) {
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("descriptor", JsonSerializationWrapper.toJson(magazine).getBytes());
            DatabaseHandler.getDatabase().insert("magazines", null, values);
        }
    }

    public final List<Magazine> getAllMagazines() {
        return magazines;
    }

    public final boolean hasNoMagazines() {
        return magazines.isEmpty();
    }

    public final Magazine findMagazine(String remoteid) {
        for (Magazine magazine : magazines) {
            if (magazine.remoteid != null && magazine.remoteid.equals(remoteid)) {
                return magazine;
            }
        }
        return null;
    }

    public final synchronized void addMagazine(Magazine magazine) {
        magazines.add(0, magazine);
        saveMagazines();
        userEvents.post(new UserEvent(Message.MAGAZINES_CHANGED, this, null, null));
        notifyObservers(Message.MAGAZINES_CHANGED, magazine);
    }

    public final synchronized void updateMagazine(Magazine magazine) {
        for (int i = 0; i < magazines.size(); i++) {
            if (JavaUtil.safeEquals(magazines.get(i).remoteid, magazine.remoteid)) {
                magazines.set(i, magazine);
            }
        }
        saveMagazines();
        notifyObservers(Message.MAGAZINES_CHANGED, magazine);
    }

    // ---- server state

    public final boolean hasUserState() {
        return userState != null;
    }

    /** A copy of the state, for reading and editing without touching the user's own. */
    public final UserState getStateCopy() {
        UserState copy = userState != null ? JsonSerializationWrapper.fromJson(JsonSerializationWrapper.toJson(userState), UserState.class) : null;
        return copy != null ? copy : new UserState();
    }

    private UserState.Data stateData() {
        if (userState == null) {
            userState = new UserState();
        }
        return userState.state.data;
    }

    /** Fetches the server state and applies it; the observer hears SYNC_SUCCEEDED or SYNC_FAILED. */
    public final void fetchState(final Observer<User, Message, Object> observer) {
        fetchState(new Flap.TypedResultObserver<UserState>() {
            @Override
            public void notifySuccess(UserState result) {
                if (observer != null) {
                    observer.onNotify(User.this, Message.SYNC_SUCCEEDED, null);
                }
            }

            @Override
            public void notifyFailure(String errorMessage) {
                if (observer != null) {
                    observer.onNotify(User.this, Message.SYNC_FAILED, errorMessage);
                }
            }
        });
    }

    public final void fetchState(final Flap.TypedResultObserver<UserState> observer) {
        flipboardManager.getState(this, -1, new Flap.TypedResultObserver<UserState>() {
            @Override
            public void notifySuccess(UserState result) {
                if (result.success && result.state != null) {
                    applyState(result);
                    notifyObservers(Message.SYNC_SUCCEEDED, null);
                    if (observer != null) {
                        observer.notifySuccess(result);
                    }
                } else {
                    notifyFailure(result.errormessage);
                }
            }

            @Override
            public void notifyFailure(String errorMessage) {
                log.warn("getState failed: %s", errorMessage);
                notifyObservers(Message.SYNC_FAILED, errorMessage);
                userEvents.post(new UserEvent(Message.SYNC_FAILED, User.this, null, null));
                if (observer != null) {
                    observer.notifyFailure(errorMessage);
                }
            }
        });
    }

    /**
     * Takes the server's state: its sections become the followed sections, in its order. A section
     * already followed keeps its own data: the server's copy may have been sent before the
     * section's first update brought its title.
     */
    private synchronized void applyState(UserState state) {
        // an answer that was overtaken by a later put or fetch is not taken
        if (userState != null && state.state.revision < userState.getRevision()) {
            return;
        }
        userState = state;
        stateDirty = false;
        lastSyncTime = System.currentTimeMillis();
        List<TocSection> tocSections = state.state.data.tocSections;
        if (tocSections == null) {
            return;
        }
        List<Section> list = new ArrayList<>();
        list.add(coverStoriesSection);
        for (TocSection tocSection : tocSections) {
            if (COVER_STORIES.equals(tocSection.remoteid)) {
                continue;
            }
            Section section = findSection(tocSection.remoteid);
            if (section == null) {
                section = new Section(tocSection);
            }
            list.add(section);
        }
        for (Section section : sections) {
            if (!list.contains(section)) {
                DatabaseHandler.delete(section);
                section.databaseId = 0;
            }
        }
        sections.clear();
        sections.addAll(list);
        pendingSections.removeAll(list);
        for (Section section : sections) {
            saveSection(section);
        }
        notifyObservers(Message.SECTIONS_CHANGED, null);
    }

    /** Sends local changes of the state, or else fetches the server's. */
    public final void syncState(Observer<User, Message, Object> observer) {
        if (stateDirty) {
            saveState();
        } else {
            fetchState(observer);
        }
    }

    /** Sends the state, with the followed sections, to the server (putState). */
    public final synchronized void saveState() {
        stateDirty = true;
        if (!hasValidUid()) {
            // The state of a user the server does not know yet is sent once it gives out a uid.
            return;
        }
        List<TocSection> tocSections = new ArrayList<>();
        for (Section section : sections) {
            tocSections.add(section.sectionData);
        }
        stateData().tocSections = tocSections;
        final int sentRevision = userState.getRevision();
        flipboardManager.putState(this, userState, new Flap.TypedResultObserver<UserState>() {
            @Override
            public void notifySuccess(UserState result) {
                if (result.success && result.state != null) {
                    synchronized (User.this) {
                        userState.state.revision = result.state.revision;
                        stateDirty = false;
                    }
                    lastSyncTime = System.currentTimeMillis();
                    notifyObservers(Message.SYNC_SUCCEEDED, null);
                } else if (result.state != null && result.state.revision != sentRevision) {
                    // refused for an older revision: the local changes are sent again on the server's
                    synchronized (User.this) {
                        userState.state.revision = Math.max(userState.getRevision(), result.state.revision);
                    }
                    saveState();
                } else {
                    notifyFailure(result.errormessage);
                }
            }

            @Override
            public void notifyFailure(String errorMessage) {
                log.warn("putState failed: %s", errorMessage);
                notifyObservers(Message.SYNC_FAILED, errorMessage);
                userEvents.post(new UserEvent(Message.SYNC_FAILED, User.this, null, null));
            }
        });
    }

    /** Applies a state change (null: the state is sent as it is) and sends the state when it changed. */
    public final void runStateChange(StateChanger changer) {
        boolean changed;
        synchronized (this) {
            stateData();
            changed = changer == null || changer.apply();
        }
        if (changed) {
            saveState();
        }
    }

    public final boolean isMuted(FeedItem item) {
        if (userState == null || item == null) {
            return false;
        }
        FeedItem primary = item.getPrimaryItem();
        UserState.Data data = userState.state.data;
        if (data.mutedAuthors != null) {
            for (UserState.MutedAuthor author : data.mutedAuthors) {
                if (author.authorUsername != null && author.authorUsername.equals(primary.authorUsername)
                        && JavaUtil.safeEquals(author.serviceName, primary.service)) {
                    return true;
                }
            }
        }
        return primary.sourceDomain != null && data.mutedSourceDomains != null && data.mutedSourceDomains.contains(primary.sourceDomain);
    }

    public final boolean isUserMuted(String userid) {
        if (userState != null && userState.state.data.mutedAuthors != null) {
            for (UserState.MutedAuthor author : userState.state.data.mutedAuthors) {
                if (userid.equals(author.authorID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Items of muted authors and domains, and items the user flagged, are not shown. */
    public final boolean shouldHideItem(FeedItem item) {
        return isMuted(item) || (userState != null && userState.state.data.flaggedItems != null
                && userState.state.data.flaggedItems.contains(item.id));
    }

    public final void muteAuthors(final List<UserState.MutedAuthor> authors) {
        runStateChange(new StateChanger() {
            @Override
            public boolean apply() {
                UserState.Data data = userState.state.data;
                if (data.mutedAuthors == null) {
                    data.mutedAuthors = new ArrayList<>();
                }
                boolean changed = false;
                for (UserState.MutedAuthor author : authors) {
                    boolean muted = false;
                    for (UserState.MutedAuthor other : data.mutedAuthors) {
                        muted |= UnmuteAuthorsStateChanger.sameAuthor(author, other);
                    }
                    if (!muted) {
                        data.mutedAuthors.add(author);
                        changed = true;
                    }
                }
                return changed;
            }
        });
        userEvents.post(new UserEvent(Message.MUTED_AUTHORS_CHANGED, this, null, null));
    }

    /** A copy the caller may change and hand to setPushNotificationSettings; null when none were set. */
    public final Map<String, Boolean> getPushNotificationSettings() {
        Map<String, Boolean> settings = userState != null ? userState.state.data.pushNotificationSettings : null;
        return settings != null ? new HashMap<>(settings) : null;
    }

    public final void setPushNotificationSettings(final Map<String, Boolean> settings) {
        runStateChange(new StateChanger() {
            @Override
            public boolean apply() {
                boolean changed = !settings.equals(userState.state.data.pushNotificationSettings);
                userState.state.data.pushNotificationSettings = settings;
                return changed;
            }
        });
    }

    public final String toDebugString() {
        return "User[uid=" + uid + ", sections=" + sections.size() + ", accounts=" + accounts.keySet()
                + ", revision=" + (userState != null ? userState.getRevision() : -1) + "]";
    }

    @Override
    public String toString() {
        return "User[" + uid + "]";
    }

    /** Mutes all items of a source domain. */
    public static class MuteSourceStateChange extends StateChanger {
        final User user;
        final String domain;

        public MuteSourceStateChange(User user, String domain) {
            this.user = user;
            this.domain = domain;
        }

        @Override
        public boolean apply() {
            UserState.Data data = user.userState.state.data;
            if (data.mutedSourceDomains == null) {
                data.mutedSourceDomains = new ArrayList<>();
            }
            if (data.mutedSourceDomains.contains(domain)) {
                return false;
            }
            return data.mutedSourceDomains.add(domain);
        }
    }

    /** Stops offering to follow the service's company account. */
    public static class FollowPromptStateChange extends StateChanger {
        final User user;
        final String serviceId;

        public FollowPromptStateChange(User user, String serviceId) {
            this.user = user;
            this.serviceId = serviceId;
        }

        @Override
        public boolean apply() {
            UserState.Data data = user.userState.state.data;
            if (data.flipboardCompanyFollowPromptBlacklist == null) {
                data.flipboardCompanyFollowPromptBlacklist = new ArrayList<>();
            }
            if (data.flipboardCompanyFollowPromptBlacklist.contains(serviceId)) {
                return false;
            }
            return data.flipboardCompanyFollowPromptBlacklist.add(serviceId);
        }
    }

    /** Hides an item the user flagged. */
    public static class MarkFlaggedStateChange extends StateChanger {
        final User user;
        final String id;
        final FeedItem item;

        public MarkFlaggedStateChange(User user, String id, FeedItem item) {
            this.user = user;
            this.id = id;
            this.item = item;
        }

        @Override
        public boolean apply() {
            UserState.Data data = user.userState.state.data;
            if (data.flaggedItems == null) {
                data.flaggedItems = new ArrayList<>();
            }
            if (data.flaggedItems.contains(id)) {
                return false;
            }
            return data.flaggedItems.add(id);
        }
    }

    /** Tells the user's observers, on the main thread, that the muted authors or sources changed. */
    public static class MutedSourcesChangedNotification implements Runnable {
        final User user;

        public MutedSourcesChangedNotification(User user) {
            this.user = user;
        }

        @Override
        public void run() {
            user.notifyObservers(Message.MUTED_AUTHORS_CHANGED, null);
        }
    }
}
