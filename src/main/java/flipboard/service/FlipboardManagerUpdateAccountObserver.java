package flipboard.service;

import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.model.UserInfo;
import flipboard.toolbox.Observer;
import flipboard.util.Log;

public class FlipboardManagerUpdateAccountObserver extends Flap.AccountRequestObserver {
    final Observer observer;
    final FlipboardManager manager;

    public FlipboardManagerUpdateAccountObserver(FlipboardManager manager, Observer observer) {
        this.manager = manager;
        this.observer = observer;
    }

    /**
     * Updates the existing currentUser in place and reapplies it through setCurrentUser. It then
     * starts a state fetch with no observer and reports SUCCEEDED without waiting for that fetch.
     * The caller's observer hears before sectionsObservable.
     */
    @Override
    public final void notifySuccess(UserInfo userInfo) {
        this.manager.currentUser.syncAccounts(userInfo.myServices, userInfo.myReadLaterServices);
        this.manager.currentUser.setMagazines(userInfo.magazines);
        this.manager.setCurrentUser(this.manager.currentUser);
        this.manager.currentUser.fetchState((Observer) null);
        this.observer.onNotify(this.manager, FlipboardManager.UpdateAccountMessage.SUCCEEDED, null);
        this.manager.sectionsObservable.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, this.manager.currentUser);
    }

    /**
     * When the network is unusable, errClass becomes 0 and errMsg the no-connection text, so the
     * caller gets FAILED_WITH_MESSAGE. Any other non-zero class gives plain FAILED with errMsg.
     */
    @Override
    public final void onError(int errClass, String errMsg) {
        Log.mainLog.warn("failure [%s]: %s", Integer.valueOf(errClass), errMsg);
        if (!NetworkManager.instance.isNetworkUsable()) {
            errClass = 0;
            errMsg = this.manager.appContext.getResources().getString(R.string.empty_list_no_internet_connection);
        }
        if (errClass == 0) {
            this.observer.onNotify(this.manager, FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE, errMsg);
        } else {
            this.observer.onNotify(this.manager, FlipboardManager.UpdateAccountMessage.FAILED, errMsg);
        }
    }
}
