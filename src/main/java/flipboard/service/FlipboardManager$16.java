package flipboard.service;

import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.model.UserInfo;
import flipboard.toolbox.Observer;
import flipboard.util.Log;

public class FlipboardManager$16 extends Flap.AccountRequestObserver {
    final /* synthetic */ Observer observer;
    final /* synthetic */ FlipboardManager this$0;

    public FlipboardManager$16(FlipboardManager this$0, Observer observer) {
        this.this$0 = this$0;
        this.observer = observer;
    }

    /**
     * Updates the existing currentUser in place and reapplies it through setCurrentUser. It then
     * starts a state fetch with no observer and reports SUCCEEDED without waiting for that fetch.
     * The caller's observer hears before sectionsObservable.
     */
    @Override
    public final void notifySuccess(UserInfo userInfo) {
        this.this$0.currentUser.syncAccounts(userInfo.myServices, userInfo.myReadLaterServices);
        this.this$0.currentUser.setMagazines(userInfo.magazines);
        this.this$0.setCurrentUser(this.this$0.currentUser);
        this.this$0.currentUser.fetchState((Observer) null);
        this.observer.onNotify(this.this$0, FlipboardManager.UpdateAccountMessage.SUCCEEDED, null);
        this.this$0.sectionsObservable.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, this.this$0.currentUser);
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
            errMsg = this.this$0.appContext.getResources().getString(R.string.empty_list_no_internet_connection);
        }
        if (errClass == 0) {
            this.observer.onNotify(this.this$0, FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE, errMsg);
        } else {
            this.observer.onNotify(this.this$0, FlipboardManager.UpdateAccountMessage.FAILED, errMsg);
        }
    }
}
