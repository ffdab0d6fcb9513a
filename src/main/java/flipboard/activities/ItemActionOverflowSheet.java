/*
 * Builds and shows a long-press overflow menu for a single feed item inside the activity's bottom
 * sheet. showOverflowSheet inflates a menu and changes entry visibility based on the item's
 * capabilities, the current user's relation to the section and item, and the login state. It then
 * refreshes the sheet, triggers haptic feedback, sets the peek height and shows the sheet. The
 * click listener maps each entry id to an action: most dismiss the sheet and call a SocialHelper
 * or activity method, and several also submit a usage event tagged with navFrom. A tap_overflow
 * usage event is submitted each time the sheet is opened.
 */
package flipboard.activities;

import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.flipboard.bottomsheet.commons.MenuSheetView;

import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.FlipboardUtil;
import flipboard.util.ImageSave;
import flipboard.util.SocialHelper;

import java.util.Collections;

import rx.Observable;
import rx.schedulers.Schedulers;

public class ItemActionOverflowSheet {
    public static void showOverflowSheet(final FlipboardActivity activity, final Section section, final FeedItem item, final String navFrom) {
        // No undo-tag sheet is supplied, so the undo-tag entry only reports the click as handled
        final View undoTagAction = null;
        // Section and item are dereferenced below without further checks, so a missing section,
        // item or item type returns without showing anything or logging usage.
        if (section == null || item == null || item.type == null) {
            return;
        }
        MenuSheetView overflowMenuSheet = new MenuSheetView(activity, MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // handled starts false and each listed case sets it to true, so an id with no case
                // here is reported back to the menu sheet as unhandled.
                boolean handled = false;
                switch (menuItem.getItemId()) {
                    case R.id.menu_flip:
                        SocialHelper.likeItem(item, activity, section, navFrom);
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        handled = true;
                        break;
                    case R.id.menu_show_less:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        // Records a negative preference keyed by "url", using the primary item's
                        // source URL, the section's remote id and the current time.
                        // subscribeOn(io) keeps the request off the calling thread, and the
                        // adapter subscriber ignores the outcome, so the toast below appears
                        // without waiting for the server.
                        Observable observable = FlapClient.getNetwork().negativePreferences("url", item.getPrimaryItem().getSourceURL(),
                                section.sectionData.remoteid, System.currentTimeMillis(), false).subscribeOn(Schedulers.io());
                        observable.subscribe(new SubscriberAdapter());
                        FLToast.showMessage(activity, activity.getString(R.string.flipboard_hensinu_toast));
                        UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, item, item.service)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit();
                        break;
                    case R.id.menu_magazine:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.shareItem(activity, section, item, navFrom);
                        break;
                    case R.id.menu_comments:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.showShareSheet(activity, item, section, navFrom);
                        break;
                    case R.id.menu_view_in_browser:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.openInBrowser(activity, item);
                        UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit();
                        break;
                    case R.id.menu_save_image:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        ImageSave.saveImage(activity, item, section);
                        break;
                    case R.id.menu_report:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.Reporter.showFlagItemDialog(activity, section, item, null);
                        break;
                    case R.id.menu_edit:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.promoteToCover(activity, item, section);
                        break;
                    case R.id.menu_remove:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.removeFromMagazine(activity, item, section);
                        break;
                    case R.id.menu_move:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        // moveItems works on a list, so the single item is wrapped in a
                        // one-element list.
                        activity.moveItems(section, Collections.singletonList(item));
                        break;
                    case R.id.menu_read_later_article:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.readLater(activity, item);
                        UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later, section, item, item.service)
                                .submit();
                        break;
                    case R.id.menu_mute_site:
                        handled = true;
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.showMuteOptions(activity, section, item, (View.OnClickListener) null);
                        UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_mute_site, section, item, item.service)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit();
                        break;
                    case R.id.menu_undo_tag:
                        handled = true;
                        if (undoTagAction != null) {
                            activity.bottomSheet.setPeekSheetTranslation(0.0f);
                            activity.bottomSheet.showWithSheetView(undoTagAction);
                            activity.applyOpaqueBackground();
                        }
                        break;
                }
                return handled;
            }
        });
        // The row layout is set before the menu is inflated, so every row created from this menu
        // uses it.
        overflowMenuSheet.setListItemLayoutRes(R.layout.overlay_menu_action_item);
        overflowMenuSheet.inflateMenu(R.menu.struct_item_overflow_menu);

        // Visibility changes below only alter the inflated menu model; the visible list reflects
        // them after updateMenu is called further down.
        Menu menu = overflowMenuSheet.getMenu();
        if (item.canLike) {
            // The icon mirrors the primary item's current like state: an already liked item gets
            // the unlike icon.
            menu.findItem(R.id.menu_flip).setVisible(true).setIcon(item.getPrimaryItem().isLiked ? R.drawable.ic_menu_unlike : R.drawable.ic_menu_like);
        }

        menu.findItem(R.id.menu_show_less).setVisible(true);

        // Sharing to a magazine needs the item to allow link sharing, and it is also left hidden
        // when the manager reports magazine-only mode.
        if (item.canShareLink && !FlipboardManager.sharedInstance.isMagazineOnly()) {
            menu.findItem(R.id.menu_magazine).setVisible(true);
        }

        if (item.canShareUrl()) {
            menu.findItem(R.id.menu_comments).setVisible(true);
        }

        boolean isSectionOwner = section.isOwnedBy(FlipboardManager.sharedInstance.currentUser);
        boolean isAuthor = item.isAuthor(FlipboardManager.sharedInstance.currentUser);
        String magazineTarget = FlipboardUtil.getMagazineTarget(section, item);
        // Edit needs ownership or authorship and also a non-null magazine target. Remove is nested
        // inside this check, so an author who does not own the section can edit but not remove,
        // and an owner without a magazine target gets neither.
        if ((isSectionOwner || isAuthor) && magazineTarget != null) {
            menu.findItem(R.id.menu_edit).setVisible(true);

            if (isSectionOwner) {
                menu.findItem(R.id.menu_remove).setVisible(true);
            }
        }

        if (item.canSaveImage()) {
            menu.findItem(R.id.menu_save_image).setVisible(true);
        }

        // Read-later is only revealed for a logged-out user. Its title defaults to a generic
        // string, and is replaced by a formatted string naming the linked service when one exists
        // and has a display name.
        if (User.isLoggedOut()) {
            MenuItem readLaterArticleItem = menu.findItem(R.id.menu_read_later_article);
            String readLaterServiceName = activity.getString(R.string.read_serice_name);
            ConfigService primaryService = FlipboardManager.sharedInstance.currentUser.findLinkedService();
            if (primaryService != null && primaryService.displayName() != null) {
                readLaterServiceName = Format.format(activity.getString(R.string.read_also_serice_name), primaryService.displayName());
            }
            readLaterArticleItem.setVisible(true).setTitle(readLaterServiceName);
        }

        // TextUtils.isEmpty treats both null and "" as empty, so mute-site is hidden when the item
        // has no source domain.
        if (TextUtils.isEmpty(item.sourceDomain)) {
            menu.findItem(R.id.menu_mute_site).setVisible(false);
        }

        overflowMenuSheet.updateMenu();

        activity.getContentRootView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        // getDimension returns pixels, so the sheet peeks by the bottom navigation footer height.
        activity.bottomSheet.setPeekSheetTranslation(activity.getResources().getDimension(R.dimen.bottom_nav_footer_height));

        activity.bottomSheet.showWithSheetView(overflowMenuSheet);
        activity.applyOpaqueBackground();

        // Logged after the sheet is shown, once per opening, whether or not any entry is then
        // chosen.
        UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_overflow, section, item, item.service)
                .submit();
    }
}
