/*
 * Binds the account-edit screen's views and click handlers onto an UpdateAccountActivity and
 * returns an unbinder that undoes them. The private-profile switch asks for confirmation in a
 * dialog, sends the new privacy setting to the network client, and flips the switch back if the
 * user cancels or the request fails. The save button calls the activity's save(), and tapping the
 * privacy row toggles the switch. The views that carry listeners are kept in InnerUnbinder so that
 * unbind() can detach those listeners and clear the activity's view fields.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.ObserverAdapter;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdateAccountActivity$$ViewBinder<T extends UpdateAccountActivity> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, final T target, Object source) {
        // The unbinder holds the views that get listeners, so unbind() can remove those listeners
        // later.
        final InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        // findRequiredView fails with a message naming the field if the id is absent from the
        // layout, and castView casts the found view to the field's type.
        target.nameEditText = finder.castView(finder.findRequiredView(source, R.id.update_account_name, "field 'nameEditText'"), R.id.update_account_name, "field 'nameEditText'");
        target.usernameEditText = finder.castView(finder.findRequiredView(source, R.id.update_account_enter_your_username_edit_text, "field 'usernameEditText'"), R.id.update_account_enter_your_username_edit_text, "field 'usernameEditText'");
        target.bioEditText = finder.castView(finder.findRequiredView(source, R.id.update_account_bio, "field 'bioEditText'"), R.id.update_account_bio, "field 'bioEditText'");

        // One lookup serves both the field and the checked-change listener, so the same view is
        // cast, stored and given a listener.
        View view = finder.findRequiredView(source, R.id.update_account_private_toggle, "field 'privateToggleSwitch' and method 'onTogglePrivate'");
        target.privateToggleSwitch = finder.castView(view, R.id.update_account_private_toggle, "field 'privateToggleSwitch'");
        unbinder.privateToggleView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This guard stops the flip-backs below from opening the dialog again: with
                // privateProfile false, checking opens the dialog, Cancel toggles the switch back
                // to false, and that second callback sees false == false and returns.
                if (FlipboardManager.sharedInstance.currentUser.privateProfile == isChecked)
                    return;
                int title;
                int message;
                int action;
                // Checked means the user is asking to make the profile private, so the private
                // wording is used; unchecked uses the public wording.
                if (isChecked) {
                    title = R.string.opt_out_confirmation_make_private_title;
                    message = R.string.opt_out_confirmation_make_private_message;
                    action = R.string.opt_out_confirmation_make_private_action;
                } else {
                    title = R.string.opt_out_confirmation_make_public_title;
                    message = R.string.opt_out_confirmation_make_public_message;
                    action = R.string.opt_out_confirmation_make_public_action;
                }
                // isChecked is copied to a final local so that the anonymous click listener can
                // capture it.
                final boolean checked = isChecked;
                FLAlertDialog.Builder builder = new FLAlertDialog.Builder(target).setTitle(title).setMessage(message).setPositiveButton(action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The request runs on the io scheduler, and results come back on the main
                        // thread because the handlers touch the switch and show a toast.
                        FlapClient.getNetwork().updateUserProfilePrivacy(checked).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter() {
                            @Override
                            public void onNext(Object val) {
                                UserInfo userInfo = (UserInfo) val;
                                // On success the stored privacy flag is taken from the server's
                                // reply rather than from the switch, and the user's magazines are
                                // fetched again.
                                if (userInfo.success) {
                                    FlipboardManager.sharedInstance.currentUser.privateProfile = userInfo.privateProfile;
                                    FlipboardManager.sharedInstance.currentUser.fetchMagazines();
                                } else {
                                    revertToggleAndShowError();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                revertToggleAndShowError();
                            }

                            // Toggling back re-enters onCheckedChanged, but privateProfile was
                            // left unchanged, so the guard at the top returns without a new
                            // dialog.
                            private void revertToggleAndShowError() {
                                target.privateToggleSwitch.toggle();
                                FLToast.showError(target, target.getResources().getString(R.string.failed_bottom_sheet_error_text));
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing Cancel puts the switch back to its state before the tap.
                        target.privateToggleSwitch.toggle();
                    }
                });
                // Dismissing the dialog without a button (for example with Back) reverts the
                // switch in the same way as Cancel.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        target.privateToggleSwitch.toggle();
                    }
                });
                builder.show();
            }
        });

        view = finder.findRequiredView(source, R.id.action_bar_button, "field 'actionBarButton' and method 'onSaveClicked'");
        target.actionBarButton = finder.castView(view, R.id.action_bar_button, "field 'actionBarButton'");
        unbinder.saveButtonView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                target.save();
            }
        });

        // The row has no field of its own and is kept only so its listener can be removed in
        // unbind().
        unbinder.privacyRowView = finder.findRequiredView(source, R.id.update_account_private_description_container, "method 'onClickPrivacyToggleRow'");
        unbinder.privacyRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Toggling the switch from the row fires the same checked-change listener, so the
                // row tap goes through the same confirmation dialog.
                target.privateToggleSwitch.toggle();
            }
        });

        // The limit is read from resources at bind time, and the activity's name validator
        // compares against it.
        target.maxNameLength = finder.getContext(source).getResources().getInteger(R.integer.max_name_length);

        return unbinder;
    }

    /**
     * Owns the link to the bound activity until unbind() runs, and then drops it.
     */
    protected static class InnerUnbinder<T extends UpdateAccountActivity> implements Unbinder {
        private T target;

        View privateToggleView;
        View saveButtonView;
        View privacyRowView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A null target means unbind() already ran, so a second call throws instead of failing
            // on the cleared views.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.nameEditText = null;
            target.usernameEditText = null;
            target.bioEditText = null;
            target.privateToggleSwitch = null;
            target.actionBarButton = null;
            ((CompoundButton) privateToggleView).setOnCheckedChangeListener(null);
            privateToggleView = null;
            saveButtonView.setOnClickListener(null);
            saveButtonView = null;
            privacyRowView.setOnClickListener(null);
            privacyRowView = null;
            target = null;
        }
    }
}
