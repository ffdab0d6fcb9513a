/*
 * Lets the signed-in user edit the display name, username, bio, avatar and profile privacy of
 * their flipboard account. onCreate binds the views, fills them from the account and attaches
 * validators, and each text change calls updateSaveButton. Username edits pass through an Rx chain
 * that debounces, asks the network whether the name is free and records the answer in
 * lastCheckedUsername and usernameAvailable. The usernameChecking flag keeps the save button
 * disabled while a check is running. save() submits an UpdateAccountRequest, and its observer
 * copies the new values into the local account, broadcasts the change and finishes the activity,
 * or shows an error toast.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextWatcherAdapter;
import flipboard.gui.dialog.FLProgressDialog;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardManagerUpdateAccountObserver;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UpdateAccountActivity extends ChooseAvatarActivity {
    /**
     * Used to log the error text when an account update fails.
     */
    Log log = Log.forName("update account");

    FLEditText nameEditText;
    FLEditText usernameEditText;
    FLEditText bioEditText;
    SwitchCompat privateToggleSwitch;
    Button actionBarButton;

    /**
     * Set by the view binder from resources during ButterKnife.bind, before the name validator can
     * run.
     */
    int maxNameLength;

    /**
     * The trimmed username of the last availability check the server answered successfully, and
     * usernameAvailable holds that answer.
     */
    String lastCheckedUsername;
    boolean usernameAvailable;
    /**
     * Set true on every username edit and set false when an availability check ends, and
     * updateSaveButton disables saving while it is true.
     */
    boolean usernameChecking = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass may already have decided to finish, in which case no layout is inflated
        // and no views are touched.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.update_account);

        // Must follow setContentView, since the binder looks views up by id, and must precede
        // every use of the view fields below.
        ButterKnife.bind(this);

        User user = FlipboardManager.sharedInstance.currentUser;
        final Account account = user.getAccount("flipboard");
        // With no flipboard account there is nothing to edit, so the activity closes and a user
        // sync broadcast is sent.
        if (account == null) {
            finish();
            FlipboardUtil.broadcastUserSync(null, null, "flipboard", true);
            return;
        }

        nameEditText.setText(account.getName() == null ? "" : account.getName());
        nameEditText.addTextChangedListener(new FLTextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveButton();
            }
        });
        nameEditText.addValidator(new METValidator("") {
            @Override
            public final boolean isValid(CharSequence text, boolean isEmpty) {
                // An empty name and one longer than maxNameLength each fail with their own error
                // text, and any length in between passes.
                int length = text.length();
                if (length == 0) {
                    this.errorMessage = getString(R.string.add_your_fullname_caption);
                } else if (length > maxNameLength) {
                    this.errorMessage = getString(R.string.too_many_characters);
                } else {
                    return true;
                }
                return false;
            }
        });

        String username = account.userService.screenname == null ? "" : account.userService.screenname;
        usernameEditText.setText(username);

        // RxTextView emits the current text when subscribed, so the username set just above also
        // goes through this chain and the initial name is checked once the debounce has passed.
        RxTextView.textChanges(usernameEditText).doOnNext(new Action1<Object>() {
            @Override
            public void call(Object ignored) {
                // This runs before the validity filter, so every edit, valid or not, marks a check
                // as pending and refreshes the helper text and save button at once.
                usernameChecking = true;
                updateUsernameHelper();
                updateSaveButton();
            }
        })
                .map(new Func1<CharSequence, String>() {
                    @Override
                    public String call(CharSequence s) {
                        return s.toString().trim();
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String username) {
                        // The filter ignores its argument and asks isUsernameValid, which reads
                        // the editor's current text, so invalid names never reach the network.
                        return isUsernameValid();
                    }
                })
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap(new Func1<String, Observable<CheckUsernameResponse>>() {
                    @Override
                    public Observable<CheckUsernameResponse> call(final String username) {
                        final Observable<CheckUsernameResponse> request = FlapClient.getNetwork().checkUsernameAvailability(username);

                        return request.subscribeOn(Schedulers.io())
                                .filter(new Func1<Object, Boolean>() {
                                    @Override
                                    public Boolean call(Object r) {
                                        String newUsername = usernameEditText.getText().toString();
                                        return username != null && newUsername.equals(username);
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnUnsubscribe(new Action0() {
                                    @Override
                                    public void call() {
                                        usernameChecking = false;
                                        updateUsernameHelper();
                                        updateSaveButton();
                                    }
                                })
                                .doOnNext(new Action1<CheckUsernameResponse>() {
                                    @Override
                                    public void call(CheckUsernameResponse response) {
                                        // Only successful responses update the stored result, so a
                                        // failed check leaves the previous name and answer in
                                        // place.
                                        if (response.success) {
                                            lastCheckedUsername = username;
                                            usernameAvailable = response.available;
                                        }
                                    }
                                })
                                .onErrorResumeNext(Observable.<CheckUsernameResponse>empty());
                    }
                })
                .subscribe(new ObserverAdapter());

        bioEditText.setText(account.userService.description == null ? "" : account.userService.description);
        bioEditText.addTextChangedListener(new FLTextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        });
        // The bio may be empty and fails only when it exceeds 150 characters.
        bioEditText.addValidator(new METValidator("") {
            @Override
            public final boolean isValid(CharSequence text, boolean isEmpty) {
                int length = text.length();
                return length <= 150;
            }
        });

        // Runs after binding, so the checked-change listener sees this call, but the stored
        // privacy value equals the new state and the listener returns early without a dialog.
        privateToggleSwitch.setChecked(FlipboardManager.sharedInstance.currentUser.privateProfile);
    }

    public final void save() {
        // In read-only mode nothing is sent and the screen stays as it is.
        if (flipboardManager.isReadOnly()) {
            return;
        }

        // The values are trimmed and captured as final locals, and the same values are sent to the
        // server and later written into the local account on success.
        final String newName = nameEditText.getText().toString().trim();
        final String newBio = bioEditText.getText().toString().trim();
        final String newUsername = usernameEditText.getText().toString().trim();
        // The first entry of avatarPaths is sent as the profile image.
        final String newAvatarPath = this.avatarPaths[0];
        final FLProgressDialog dialog = new FLProgressDialog(this, R.string.update_account_progress_spinner_text);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialogSafely(dialog);
            }
        });

        // The progress dialog is shown only while the activity is active, and a failure to show it
        // is logged rather than stopping the save.
        if (activityActive) {
            try {
                dialog.show();
            } catch (Exception e) {
                Log.mainLog.error("%-E", e);
            }
        }
        Observer observer = new Observer() {
            @Override
            public final void onNotify(Object sender, Object messageObject, final Object data) {
                FlipboardManager manager = (FlipboardManager) sender;
                final FlipboardManager.UpdateAccountMessage message = (FlipboardManager.UpdateAccountMessage) messageObject;
                // The notification can arrive on any thread, and the handling touches dialogs,
                // views and the activity's lifecycle, so it is moved to the main thread.
                manager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (message) {
                            case SUCCEEDED: {
                                // The local account is updated only after the server reports
                                // success, using the trimmed values captured before the request
                                // was sent.
                                final Account account = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard");
                                account.userService.screenname = newUsername;
                                account.userService.name = newName;
                                account.userService.description = newBio;
                                account.userService.setProfileImage(newAvatarPath);
                                dismissDialogSafely(dialog);
                                Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_UPDATE");
                                intent.putExtra("name", newName);
                                intent.putExtra("profile", newAvatarPath);
                                // The broadcast carries the new name and avatar and is limited to
                                // receivers that hold the given permission, and the same intent is
                                // returned as this activity's result.
                                FlipboardApplication.instance.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                                setResult(RESULT_OK, intent);
                                finish();
                                onBackHandled();
                            }
                            break;

                            case FAILED_WITH_MESSAGE:
                            case FAILED: {
                                String errorMessage = (String) data;
                                dismissDialogSafely(dialog);
                                log.info("failed to update account: %s", errorMessage);
                                // The message passed as data is shown only for FAILED_WITH_MESSAGE
                                // and only when it is not null, and every other failure shows the
                                // generic failure text.
                                if (errorMessage != null && message == FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE) {
                                    getToast().showWithIcon(R.drawable.dialog_alert_icon, errorMessage);
                                } else {
                                    getToast().showWithIcon(R.drawable.dialog_alert_icon, getResources().getString(R.string.update_account_failed_new));
                                }
                            }
                            break;
                        }
                    }
                });
            }
        };
        FlipboardManager manager = flipboardManager;
        User user = manager.currentUser;
        // The observer reaches the request through FlipboardManagerUpdateAccountObserver, which is
        // set as the request callback.
        FlipboardManagerUpdateAccountObserver callback = new FlipboardManagerUpdateAccountObserver(manager, observer);
        // UpdateAccountRequest is an inner class of the manager, so it is created through that
        // instance, and every field is set before submit().
        Flap.UpdateAccountRequest request = manager.new UpdateAccountRequest(user);
        request.observer = callback;
        request.realName = newName;
        request.image = newAvatarPath;
        request.description = newBio;
        request.username = newUsername;
        request.submit();
    }

    public void more(View v) {
        // Opens the configured account-help page through the Flap URL builder, and does nothing
        // when no URL is configured.
        String helpUrl = flipboardManager.getConfigSettings().AccountHelpURLString;
        if (helpUrl != null) {
            FlipboardUtil.openArticleShare(this, flipboardManager.buildFlapUrl(helpUrl), null);
        }
    }

    /**
     * Update the helper text and the displayed color of username.
     */
    final void updateUsernameHelper() {
        User user = flipboardManager.currentUser;
        if (user == null || user.getAccount("flipboard") == null) {
            return;
        }
        Account account = user.getAccount("flipboard");
        // The saved screen name, or an empty string if none is stored, is what the edited text is
        // compared against.
        String currentName = account.userService.screenname == null ? "" : account.userService.screenname;

        String newUsername = usernameEditText.getText().toString();

        // The checks run in order and the first match sets the text, for example "ab-c" is not the
        // saved name, is not empty and is under 15 characters, so it stops at the character-class
        // check with the alphanumeric error.
        if (newUsername != null && newUsername.equals(currentName)) {
            // When the text equals the saved name and the field has no focus, the helper text is
            // left as it was.
            if (usernameEditText.isFocused()) {
                usernameEditText.setHelperText(getString(R.string.update_helpful_text_existing_username));
                usernameEditText.setHelperTextColor(getResources().getColor(R.color.gray_dark));
            }
        } else if (newUsername == null || newUsername.isEmpty()) {
            usernameEditText.setHelperText(getString(R.string.add_your_fullname_caption));
            usernameEditText.setHelperTextColor(getResources().getColor(R.color.red_alert));
        } else if (newUsername.length() > 15) {
            usernameEditText.setHelperText(getString(R.string.too_many_characters));
            usernameEditText.setHelperTextColor(getResources().getColor(R.color.red_alert));
        } else if (!Pattern.matches("[[a-z][A-Z][0-9][_]]*", newUsername)) {
            usernameEditText.setHelperText(getString(R.string.update_account_alphanumeric_username));
            usernameEditText.setHelperTextColor(getResources().getColor(R.color.red_alert));
        } else if (lastCheckedUsername != null && lastCheckedUsername.equals(newUsername)) {
            if (usernameAvailable) {
                usernameEditText.setHelperText(getString(R.string.update_helpful_text_username_available));
                usernameEditText.setHelperTextColor(getResources().getColor(R.color.gray_dark));
            } else {
                usernameEditText.setHelperText(getString(R.string.update_helpful_text_username_is_not_available));
                usernameEditText.setHelperTextColor(getResources().getColor(R.color.red_alert));
            }
        } else {
            if (usernameChecking) {
                usernameEditText.setHelperText(getString(R.string.update_helpful_text_username_checking));
                usernameEditText.setHelperTextColor(getResources().getColor(R.color.gray_dark));
            } else {
                usernameEditText.setHelperText(null);
            }
        }
    }

    /**
     * Update if the save button is enabled. The button is enabled only when every field validates and no username
     * availability check is running.
     */
    final void updateSaveButton() {
        // All three checks are needed, so for example a valid name and bio with the username "john
        // doe" (which contains a space) keeps the button disabled.
        boolean enabled = nameEditText.validate() && isUsernameValid() && bioEditText.validate();
        // A running availability check also disables the button, even when every field passes
        // validation.
        enabled &= !usernameChecking;

        actionBarButton.setEnabled(enabled);
        if (enabled) {
            actionBarButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            actionBarButton.setTextColor(getResources().getColor(R.color.gray_dark));
        }
    }

    final boolean isUsernameValid() {
        Editable s = usernameEditText.getText();
        // Accepts 1 to 15 characters drawn from letters, digits and underscore, applied to the
        // untrimmed editor text, so "john_doe" passes while an empty value or 16 characters fails.
        return !TextUtils.isEmpty(s) && Pattern.matches("[[a-z][A-Z][0-9][_]]{1,15}", s);
    }

    @Override
    public final String getPageId() {
        // A fixed page identifier for this screen.
        return "account_update";
    }
}
