/*
 * Supports sharing and managing magazines and sections: it scales and saves a share image, sends
 * magazine edit and delete requests through FlipboardManager, passes chosen share targets through
 * an Intent, and builds share and contributor-invite messages. Network work goes to
 * FlipboardManager request objects or to FlapClient.shortenSection, with results coming back
 * through callbacks. Invites go through inviteContributor, which branches into a rendered-cover
 * share or a text-only share, and both submit a tap_invite_contributor usage event. The static
 * methods keep no state beyond the shared log and read the current user from
 * FlipboardManager.sharedInstance each time they are called.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.Pair;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.section.cover.SectionCover;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

public class ShareHelper {
    /**
     * Reuses ShareActivity's logger, so messages from both classes go to the same log.
     */
    public static final Log log = ShareActivity.log;

    /**
     * Returns whatever FlipboardUtil.scaleAndSaveImage returns for the chosen limit, or null after
     * logging if that call throws IOException.
     */
    public static String cacheShareImage(Activity activity, String imagePath) {
        // This default limit is kept for a China build on Wi-Fi and for other builds off Wi-Fi.
        // Example: a non-China build on Wi-Fi takes 2097152, and a China build off Wi-Fi drops to
        // 262144.
        int sizeLimit = 589824;
        if (FlipboardManager.isChinaBuild) {
            if (!NetworkManager.instance.isWifiConnected()) {
                sizeLimit = 262144;
            }
        } else if (NetworkManager.instance.isWifiConnected()) {
            sizeLimit = 2097152;
        }
        try {
            return FlipboardUtil.scaleAndSaveImage(activity, imagePath, sizeLimit);
        } catch (IOException e) {
            Log.mainLog.error("%-e", e);
            return null;
        }
    }

    /**
     * Starts a RemoveFromMagazineRequest only when the item resolves to a magazine target and the
     * current user owns the section or authored the item. In every other case it only logs a
     * warning and never calls the observer, so a caller cannot learn of that outcome from the
     * observer.
     */
    public static void removeItemFromMagazine(Section section, FeedItem feedItem, Flap.TypedResultObserver<Map<String, Object>> typedResultObserver) {
        FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
        String magazineTarget = FlipboardUtil.getMagazineTarget(section, feedItem);
        if (magazineTarget != null && (section.isOwnedBy(flipboardManager.currentUser) || feedItem.isAuthor(flipboardManager.currentUser))) {
            User user = flipboardManager.currentUser;
            flipboardManager.new RemoveFromMagazineRequest(user).start(magazineTarget, feedItem, typedResultObserver);
            return;
        }
        Log.mainLog.warn("can't remove item %s from magazine %s", feedItem.getTitle(), magazineTarget);
    }

    /**
     * Sends a PromoteToCoverRequest for the section's own magazine target. There is no ownership
     * check here, and success or failure reaches only the given observer.
     */
    public static void promoteToCover(Section section, FeedItem feedItem, Flap.TypedResultObserver<Map<String, Object>> promoteResultObserver) {
        FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
        User user = flipboardManager.currentUser;
        flipboardManager.new PromoteToCoverRequest(user).start(section.sectionData.magazineTarget, feedItem, promoteResultObserver);
    }

    /**
     * Asks the server to delete the magazine. Local state changes only after success; a failure is
     * only logged.
     */
    public static void deleteMagazine(final String magazineTarget) {
        final FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
        flipboardManager.new DeleteMagazineRequest(flipboardManager.currentUser).start(magazineTarget, new Flap.TypedResultObserver<Map<String, Object>>() {
            @Override // flipboard.service.Flap.TypedResultObserver
            public void notifySuccess(Map<String, Object> map) {
                ShareHelper.log.debug("magazine deleted %s", map);
                User user = flipboardManager.currentUser;
                Magazine magazine = null;
                // A linear search for the first magazine whose target matches. With a null list or
                // no match, magazine stays null and nothing is removed.
                List<Magazine> list = user.magazines;
                if (list != null) {
                    Iterator<Magazine> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Magazine candidate = iterator.next();
                        if (candidate.magazineTarget.equals(magazineTarget)) {
                            magazine = candidate;
                            break;
                        }
                    }
                }
                if (magazine != null) {
                    user.magazines.remove(magazine);
                    // The user's subscription to the magazine is looked up by its remote id and
                    // removed as well, so the deleted magazine does not stay among the user's
                    // sections.
                    Section section = user.findSection(magazine.remoteid);
                    if (section != null && user.removeSection(section, true, true, null)) {
                        User.log.info("Removed magazine from subscriptions because it was removed from 'My magazines'");
                    }
                }
                // The change is announced on both the event stream and the observer list even when
                // no local magazine matched, so listeners of either kind refresh.
                user.userEvents.post(new User.UserEvent(User.Message.MAGAZINES_CHANGED, user, null, null));
                user.notifyObservers(User.Message.MAGAZINES_CHANGED, null);
            }

            @Override // flipboard.service.Flap.TypedResultObserver
            public void notifyFailure(String message) {
                ShareHelper.log.debug("deleting magazine failed %s", message);
            }
        });
    }

    /**
     * Moves the magazine to just after anchorTarget in the user's list (null: to the top). The
     * result is only logged.
     */
    public static void sendContributorInvite(String magazineTarget, String anchorTarget) {
        FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
        flipboardManager.moveMagazine(flipboardManager.currentUser, magazineTarget, anchorTarget, new Flap.TypedResultObserver<Map<String, Object>>() {
            @Override
            public void notifySuccess(Map<String, Object> map) {
                Log.mainLog.debug("magazine moved: %s", map);
            }

            @Override
            public void notifyFailure(String reason) {
                Log.mainLog.debug("moving magazine failed: %s", reason);
            }
        });
    }

    /**
     * Sends the invite through FlipboardManager.sendInvite for the current user. Both outcomes are
     * only logged, so the caller gets no result back.
     */
    public static void sendInvite(String byLineText, String contributorCmsId) {
        FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
        flipboardManager.sendInvite(flipboardManager.currentUser, byLineText, contributorCmsId, new Flap.TypedResultObserver<Map<String, Object>>() {
            @Override // flipboard.service.Flap.TypedResultObserver
            public void notifySuccess(Map<String, Object> map) {
                Log.mainLog.debug("success: %s", map);
            }

            @Override // flipboard.service.Flap.TypedResultObserver
            public void notifyFailure(String reason) {
                Log.mainLog.debug("failure: %s", reason);
            }
        });
    }

    /**
     * Flattens the map into one string list of alternating keys and values, turning each value
     * into a string with toString(). Example: {a=1, b=true} becomes ["a", "1", "b", "true"]. A
     * null or empty map writes no extra, which getSelectedShareTargets then reads back as null.
     */
    public static void putSelectedShareTargets(Intent intent, Map<String, Object> map) {
        if (map != null && map.size() > 0) {
            ArrayList<String> arrayList = new ArrayList<>(map.size() * 2);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                arrayList.add(entry.getKey());
                arrayList.add(entry.getValue().toString());
            }
            intent.putStringArrayListExtra("flipboard.extra.selectedShareTargets", arrayList);
        }
    }

    /**
     * Rebuilds the map written by putSelectedShareTargets by reading the list two items at a time,
     * as key then value. Every value comes back as a String even if the original map held other
     * types, and a later duplicate key overwrites an earlier one. Returns null when the extra is
     * missing or empty.
     */
    public static Map<String, Object> getSelectedShareTargets(Intent intent) {
        ArrayList<String> arrayList = intent.getStringArrayListExtra("flipboard.extra.selectedShareTargets");
        if (arrayList == null || arrayList.size() <= 0) {
            return null;
        }
        Map<String, Object> arrayMap = new ArrayMap<>();
        // The bound of size - 1 drops a trailing key that has no value. For ["a", "1", "b"] only i
        // = 0 runs, which gives {a=1}.
        for (int i = 0; i < arrayList.size() - 1; i += 2) {
            String key = arrayList.get(i);
            String value = arrayList.get(i + 1);
            // A pair whose value is null is skipped rather than stored.
            if (value != null) {
                arrayMap.put(key, value);
            }
        }
        return arrayMap;
    }

    /** Shares the magazine's invite link when inviteToContribute is set, otherwise its plain link. */
    public static void shareSection(final FlipboardActivity activity, final Section section, boolean inviteToContribute, final String navFrom) {
        if (inviteToContribute) {
            inviteContributor(activity, section, false, navFrom);
            return;
        }
        // The share runs in doOnNext, so it happens only when shortenSection emits a pair. The
        // pair's first and second values go to shareFormattedText, together with the name of the
        // current user's account and no image. The chain is composed with the activity's bind
        // transformer before it is subscribed.
        FlapClient.shortenSection(activity, section.sectionData.remoteid, section.getDisplayTitle(), section.sectionData.getImage(), false).doOnNext(new Action1<Pair<String, String>>() {
            @Override
            public void call(Pair<String, String> pair) {
                SocialHelper.shareFormattedText(activity, FlipboardManager.sharedInstance.currentUser.getAccount("flipboard").getName(), section.getDisplayTitle(), pair.first, pair.second, null);
            }
        }).compose(BindTransformer.bindActivity(activity)).subscribe(new ObserverAdapter());
    }

    /**
     * Requests the shortened section data with the invite flag set, then shares it either as a
     * rendered cover image or as plain text. The pair's first value is passed on as accountId and
     * its second as inviteUrl.
     */
    public static void inviteContributor(final FlipboardActivity flipboardActivity, final Section section, final boolean isCoverInvite, final String navFrom) {
        FlapClient.shortenSection(flipboardActivity, section.sectionData.remoteid, section.getDisplayTitle(), section.sectionData.getImage(), true).doOnNext(new Action1<Pair<String, String>>() {
            @Override
            public void call(Pair<String, String> pair) {
                String first = pair.first;
                String second = pair.second;
                if (isCoverInvite) {
                    ShareHelper.shareInviteWithCover(flipboardActivity, section, first, second, navFrom);
                } else {
                    ShareHelper.shareInviteText(flipboardActivity, section, first, second, navFrom);
                }
            }
        }).compose(BindTransformer.bindActivity(flipboardActivity)).subscribe(new ObserverAdapter());
    }

    /**
     * Renders a SectionCover that is inflated but never attached to a window into a bitmap, then
     * shares that bitmap with the invite text. The ready listener is registered before bind, so it
     * is already in place whenever the cover reports that it is ready.
     */
    static void shareInviteWithCover(final FlipboardActivity flipboardActivity, final Section section, final String accountId, final String inviteUrl, final String navFrom) {
        final SectionCover sectionCover = (SectionCover) View.inflate(flipboardActivity, 2130903394, null);
        sectionCover.setOnSectionCoverReadyListener(new SectionCover.OnSectionCoverReadyListener() {
            @Override // flipboard.gui.section.cover.SectionCover.OnSectionCoverReadyListener
            public void onCoverReady() {
                // Measured and laid out again once binding is ready, so the bitmap matches the
                // bound content.
                sectionCover.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtil.getScreenWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(AndroidUtil.getScreenHeight(), View.MeasureSpec.EXACTLY));
                sectionCover.layout(0, 0, sectionCover.getMeasuredWidth(), sectionCover.getMeasuredHeight());
                // RGB_565 uses two bytes per pixel and has no alpha, so this full-screen bitmap
                // takes half the memory of ARGB_8888.
                Bitmap createBitmap = Bitmap.createBitmap(sectionCover.getWidth(), sectionCover.getHeight(), Bitmap.Config.RGB_565);
                sectionCover.draw(new Canvas(createBitmap));
                // recycle runs right after this call and shareFormattedText return, so neither may
                // keep using the bitmap after it returns.
                Uri saveShareImage = SocialHelper.saveShareImage(flipboardActivity, createBitmap);
                SocialHelper.shareFormattedText(flipboardActivity, section.sectionCoverItem.authorDisplayName, section.getDisplayTitle(), accountId, inviteUrl, saveShareImage);
                createBitmap.recycle();
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general);
                event.set(UsageEvent.CommonEventData.magazine_id, section.sectionData.remoteid);
                event.set(UsageEvent.CommonEventData.url, inviteUrl);
                event.set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId);
                // Unlike the text-only path, this event records email as the invite target.
                event.set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email);
                event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                event.submit();
            }
        });
        // Gives the cover screen-sized bounds before bind, so it has real dimensions while it
        // binds.
        sectionCover.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtil.getScreenWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(AndroidUtil.getScreenHeight(), View.MeasureSpec.EXACTLY));
        sectionCover.layout(0, 0, sectionCover.getMeasuredWidth(), sectionCover.getMeasuredHeight());
        sectionCover.bind(section, section.sectionCoverItem);
    }

    /**
     * Shares a formatted string built from the section title and accountId. inviteUrl goes only
     * into the usage event, not into the shared text, and this event sets no target_id.
     */
    static void shareInviteText(FlipboardActivity flipboardActivity, Section section, String accountId, String inviteUrl, String navFrom) {
        AndroidUtil.shareText(flipboardActivity, String.format(FlipboardApplication.instance.getString(2131427877), section.getDisplayTitle(), accountId));
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general);
        event.set(UsageEvent.CommonEventData.magazine_id, section.sectionData.remoteid);
        event.set(UsageEvent.CommonEventData.url, inviteUrl);
        event.set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.submit();
    }
}
