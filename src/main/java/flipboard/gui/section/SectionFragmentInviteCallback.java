/*
 * Handles the result of an invite acceptance request. On success it runs first-launch setup if
 * still pending and refreshes the user's magazines. It then shows an invite dialog, waiting for
 * the section to finish loading if it has no content yet. On failure it shows an error dialog.
 * Both dialogs reach the screen through SectionFragmentAcceptInviteRunnable on the main thread,
 * which shows them only if the activity is resumed.
 */
package flipboard.gui.section;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.model.Invite;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.service.UserFirstLaunchFileFilter;
import flipboard.service.UserFirstLaunchSectionsParser;
import flipboard.service.UserFirstLaunchSectionsSubscriber;
import flipboard.toolbox.Format;

import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class SectionFragmentInviteCallback implements Flap.TypedResultObserver<Map<String, Object>> {
    final SectionFragment fragment;
    final FlipboardActivity activity;
    final Invite invite;

    SectionFragmentInviteCallback(SectionFragment fragment, FlipboardActivity activity, Invite invite) {
        this.fragment = fragment;
        this.activity = activity;
        this.invite = invite;
    }

    @Override
    public final void notifySuccess(Map<String, Object> result) {
        // The first-launch flag is cleared before the static sections file is fetched on an IO
        // thread and then filtered, parsed and subscribed on the main thread. A later success
        // therefore skips this block.
        if (FlipboardManager.sharedInstance.isFirstLaunch()) {
            FlipboardManager.sharedInstance.clearFirstLaunch();
            final User user = FlipboardManager.sharedInstance.currentUser;
            Observable o1 = FlapClient.fetchStaticFile("firstLaunchFeedDirect.json", null, null).subscribeOn(Schedulers.io());
            Observable next = o1.observeOn(AndroidSchedulers.mainThread()).filter(new UserFirstLaunchFileFilter(user)).map(new UserFirstLaunchSectionsParser(user));
            next.subscribe(new UserFirstLaunchSectionsSubscriber(user));
        }
        fragment.flipboardManager.currentUser.fetchMagazines();

        // An empty section gets an observer that shows the dialog when loading ends, and an update
        // is then started.
        if (!fragment.section.hasContent()) {
            fragment.section.addObserver(new SectionFragmentInviteSectionObserver(this));
            fragment.section.updateNow(false);
        } else {
            showInviteDialog();
        }
    }

    void showInviteDialog() {
        int textResource;
        // Content is checked again because this also runs from the section observer after loading
        // ends; the button text differs with and without items.
        if (fragment.section.hasContent()) {
            textResource = R.string.invite_dialog_text_has_items;
        } else {
            textResource = R.string.invite_dialog_text_no_items;
        }
        FLAlertDialogFragment dialog = createAlertDialog(0, Format.format(activity.getString(R.string.invite_dialog_title), invite.title));
        dialog.setPositiveButton(textResource);
        dialog.dialogListener = new SectionFragmentInviteDialogAdapter(this);
        showDialog(dialog);
    }

    @Override
    public final void notifyFailure(String message) {
        FLAlertDialogFragment dialog = createAlertDialog(R.string.error_invite_note, activity.getString(R.string.error_invite_message));
        dialog.setPositiveButton(R.string.cancel);
        showDialog(dialog);
    }

    private static FLAlertDialogFragment createAlertDialog(int titleRes, String message) {
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.message = message;
        // Only a positive resource id sets a title, so the invite dialog, created with 0, has no
        // title and carries the invite title in its message.
        if (titleRes > 0) {
            dialog.setTitle(titleRes);
        }
        return dialog;
    }

    private void showDialog(FLAlertDialogFragment dialog) {
        fragment.flipboardManager.runOnMainThread(new SectionFragmentAcceptInviteRunnable(this, dialog));
    }
}
