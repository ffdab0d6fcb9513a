/*
 * Receives the outcome of a login request made for a FlipboardManager and reports it to the
 * Observer it was given. On success, it builds a User from the returned info, installs it as the
 * current user and starts the magazine, board and state fetches. The state fetch gets a
 * FlipboardManagerLoginSyncObserver that wraps this object. On rejection or error, it sends FAILED
 * with a localized message, or SWITCHAROO.
 */
package flipboard.service;

import android.content.res.Resources;

import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.model.UserInfo;
import flipboard.toolbox.Observer;

public class FlipboardManagerLoginObserver extends Flap.AccountRequestObserver {
    final Observer observer;
    final FlipboardManager manager;

    public FlipboardManagerLoginObserver(FlipboardManager manager, Observer observer) {
        this.manager = manager;
        this.observer = observer;
    }

    @Override
    public final void notifySuccess(UserInfo userInfo) {
        // The numeric userid is turned into the string id that User expects.
        User me = new User(String.valueOf(userInfo.userid));
        me.syncAccounts(userInfo.myServices, userInfo.myReadLaterServices);
        me.setMagazines(userInfo.magazines);
        this.manager.setCurrentUser(me);
        me.fetchMagazines();
        me.fetchBoards();
        me.fetchState(new FlipboardManagerLoginSyncObserver(this));
    }

    @Override
    public final void onRejected() {
        String rejectedMessage = this.manager.appContext.getResources().getString(R.string.login_via_api_rejected);
        this.observer.onNotify(this.manager, FlipboardManager.LoginMessage.FAILED, rejectedMessage);
    }

    @Override
    public final void onError(int errClass, String errMsg) {
        String failedMessage;
        Resources r = this.manager.appContext.getResources();
        // Codes 1102 and 1107 both map to the invalid-email text. Code 2100 sends SWITCHAROO with
        // a null message and returns early. Any other code picks its text by whether the network
        // is usable.
        if (errClass == 1102 || errClass == 1107) {
            failedMessage = r.getString(R.string.invalid_email_address);
        } else if (errClass == 2100) {
            this.observer.onNotify(this.manager, FlipboardManager.LoginMessage.SWITCHAROO, null);
            return;
        } else if (NetworkManager.instance.isNetworkUsable()) {
            failedMessage = r.getString(R.string.login_failed_retry_message);
        } else {
            failedMessage = r.getString(R.string.login_failed_message_no_network);
        }
        this.observer.onNotify(this.manager, FlipboardManager.LoginMessage.FAILED, failedMessage);
    }
}
