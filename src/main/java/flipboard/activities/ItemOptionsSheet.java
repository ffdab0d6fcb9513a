/*
 * Shows a bottom-sheet options menu for a single feed item, built the same way as the overflow
 * sheet but with a smaller set of conditions and no usage events. showOptionsSheet creates the
 * sheet with a click listener, inflates the menu, reveals entries according to the item's
 * capabilities, the user's relation to the section and the login state, then refreshes the sheet
 * and shows it peeking at two thirds of its height. The tune entry forwards to the optional
 * OnTuningMenuClickedListener, and the comment and tune icons are tinted with the sheet highlight
 * color.
 */
package flipboard.activities;

import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.flipboard.bottomsheet.commons.MenuSheetView;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.Format;
import flipboard.util.FlipboardUtil;
import flipboard.util.ImageSave;
import flipboard.util.SocialHelper;

import java.util.Collections;

public class ItemOptionsSheet {

    /**
     * Callback for the tune entry. It runs after the sheet has been dismissed, so the receiver can
     * open its own UI.
     */
    public interface OnTuningMenuClickedListener {
        void onMenuClicked();
    }

    public static void showOptionsSheet(final FlipboardActivity activity, final Section section, final FeedItem item, final String navFrom, final OnTuningMenuClickedListener lis) {
        // No undo-tag sheet is supplied, so the undo-tag entry only reports the click as handled
        final View undoTagAction = null;
        // Section and item are used below without further null checks, so the method returns early
        // and nothing is shown.
        if (section == null || item == null || item.type == null) {
            return;
        }
        MenuSheetView optionsMenuSheet = new MenuSheetView(activity, MenuSheetView.MenuType.LIST, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // handled starts true, so every listed case counts as handled. It only becomes
                // false for an unmatched id or for tune when no listener was given.
                boolean handled = true;
                switch (menuItem.getItemId()) {
                    case R.id.menu_magazine:
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.shareItem(activity, section, item, navFrom);
                        break;
                    case R.id.menu_comments:
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.showShareSheet(activity, item, section, navFrom);
                        break;
                    case R.id.menu_view_in_browser:
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.openInBrowser(activity, item);
                        break;
                    case R.id.menu_save_image:
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        ImageSave.saveImage(activity, item, section);
                        break;
                    case R.id.menu_report:
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.Reporter.showFlagItemDialog(activity, section, item, null);
                        break;
                    case R.id.menu_edit:
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.promoteToCover(activity, item, section);
                        break;
                    case R.id.menu_remove:
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.removeFromMagazine(activity, item, section);
                        break;
                    case R.id.menu_move:
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        activity.moveItems(section, Collections.singletonList(item));
                        break;
                    case R.id.menu_read_later_article:
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        SocialHelper.readLater(activity, item);
                        break;
                    case R.id.menu_undo_tag:
                        if (undoTagAction != null) {
                            activity.bottomSheet.setPeekSheetTranslation(0.0f);
                            activity.bottomSheet.showWithSheetView(undoTagAction);
                            activity.applyOpaqueBackground();
                        }
                        break;
                    // The sheet is dismissed even when no listener exists. In that case the click
                    // is reported as unhandled rather than silently swallowed.
                    case R.id.action_tune:
                        activity.bottomSheet.dismissSheet((Runnable) null);
                        if (lis != null) {
                            lis.onMenuClicked();
                            break;
                        }
                        handled = false;
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        optionsMenuSheet.inflateMenu(R.menu.struct_item_options_menu);

        Menu menu = optionsMenuSheet.getMenu();

        if (item.canShareLink && !FlipboardManager.sharedInstance.isMagazineOnly()) {
            menu.findItem(R.id.menu_magazine).setVisible(true);
        }

        if (item.canShareUrl()) {
            MenuItem commentItem = menu.findItem(R.id.menu_comments);
            // mutate() gives this icon its own drawable state, so the tint does not carry over to
            // other users of the same icon resource.
            Drawable icon = ColorFilterUtil.tintDrawable(
                    commentItem.getIcon().mutate(),
                    activity.getResources().getColor(R.color.sheet_text_highlight));
            commentItem.setVisible(true).setIcon(icon);
        }

        {
            // The tune entry is always shown. Its icon is read without a null check, so the menu
            // resource must define one.
            MenuItem tuneItem = menu.findItem(R.id.action_tune);
            Drawable icon = ColorFilterUtil.tintDrawable(
                    tuneItem.getIcon().mutate(),
                    activity.getResources().getColor(R.color.sheet_text_highlight));
            tuneItem.setVisible(true).setIcon(icon);
        }

        boolean isSectionOwner = section.isOwnedBy(FlipboardManager.sharedInstance.currentUser);
        boolean isAuthor = item.isAuthor(FlipboardManager.sharedInstance.currentUser);
        String magazineTarget = FlipboardUtil.getMagazineTarget(section, item);
        if ((isSectionOwner || isAuthor) && magazineTarget != null) {
            menu.findItem(R.id.menu_edit).setVisible(true);

            if (isSectionOwner) {
                menu.findItem(R.id.menu_remove).setVisible(true);
            }
        }

        if (item.canSaveImage()) {
            menu.findItem(R.id.menu_save_image).setVisible(true);
        }

        if (User.isLoggedOut()) {
            MenuItem readLaterArticleItem = menu.findItem(R.id.menu_read_later_article);
            String readLaterServiceName = activity.getString(R.string.read_serice_name);
            ConfigService primaryService = FlipboardManager.sharedInstance.currentUser.findLinkedService();
            if (primaryService != null && primaryService.displayName() != null) {
                readLaterServiceName = Format.format(activity.getString(R.string.read_also_serice_name), primaryService.displayName());
            }
            readLaterArticleItem.setVisible(true).setTitle(readLaterServiceName);
        }

        optionsMenuSheet.updateMenu();

        activity.getContentRootView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        // getHeight() is an int, so the peek uses integer division before widening to float. For
        // example, a height of 900 gives 600, and a sheet that has not been laid out yet (height
        // 0) peeks at 0.
        activity.bottomSheet.setPeekSheetTranslation(activity.bottomSheet.getHeight() * 2 / 3);

        activity.bottomSheet.showWithSheetView(optionsMenuSheet);
        activity.applyOpaqueBackground();
    }
}
