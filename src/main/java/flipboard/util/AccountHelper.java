/*
 * Signs users in or creates accounts, either through FlipboardManager or through the FlapClient
 * network, and reports each outcome to a LoginResultListener. Token logins request a UserInfo on
 * the io scheduler, save its server experiments, pass it to FlipboardManager.loginWithUserInfo,
 * and report success only from that call's observer. Password login and account creation depend on
 * FlipboardManager observers, whose message enum decides between success and failure. Every
 * listener callback goes through notifySignInSucceeded or notifySignInFailed, which post it with
 * runOnMainThread. A successful password login, a successful account creation and a token login
 * with performLogin all clear the first-launch state.
 */
package flipboard.util;

import android.text.TextUtils;

import flipboard.abtest.Experiments;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.SubscriberAdapter;

import rx.Observable;
import rx.schedulers.Schedulers;

public class AccountHelper {

    /**
     * Sign-in kinds reported to the listener. parseSignInMethod produces only some of them from
     * service ids; flipboard comes from the password and account-creation paths.
     */
    public enum SignInMethod {
        flipboard, facebook, facebookaccountkit, google, samsung, twitter, wechat
    }

    /**
     * isNewUser is always true for password login and account creation, and userInfo.hasToc for
     * token logins. credential is null on token logins.
     */
    public interface LoginResultListener {
        void onSignInSucceeded(SignInMethod signInMethod, boolean isNewUser, UserCredential credential);
        void onSignInFailed(String message);
    }

    /**
     * Performs token login
     *
     * @param serviceName           service id of the sso token
     * @param token                 sso token
     * @param performLogin          logs in if true, connects to flipboard otherwise.
     * @param loginResultListener   listener for the result
     */
    public static void loginWithSsoToken(String serviceName, String token, boolean performLogin, final LoginResultListener loginResultListener) {
        // Uses the OAuth path with a null secret.
        loginWithOAuthCode(serviceName, token, null, performLogin, loginResultListener);
    }

    /**
     * Performs token and secret login
     *
     * @param serviceName           service id of the sso token
     * @param token                 sso token
     * @param secret                sso secret
     * @param performLogin          logs in if true, connects to flipboard otherwise.
     * @param loginResultListener   listener for the result
     */
    public static void loginWithOAuthCode(final String serviceName, String token, String secret, final boolean performLogin, final LoginResultListener loginResultListener) {
        // A null or empty token fails at once with a null message and no network call. The failure
        // is still posted through runOnMainThread, so it is not delivered synchronously.
        if (TextUtils.isEmpty(token)) {
            notifySignInFailed(loginResultListener, null);
            return;
        }
        Observable<UserInfo> ssoTokenLogin;
        // performLogin picks the network call: loginWithSsoToken signs in, and connectWithSsoToken
        // attaches the service to the account.
        if (performLogin) {
            ssoTokenLogin = FlapClient.getNetwork().loginWithSsoToken(serviceName, token, secret);
        } else {
            ssoTokenLogin = FlapClient.getNetwork().connectWithSsoToken(serviceName, token, secret);
        }
        // subscribeOn(io) runs the request off the caller's thread, so onNext and onError may run
        // on a background thread; the notify helpers move listener calls back through
        // runOnMainThread.
        ssoTokenLogin.subscribeOn(Schedulers.io()).subscribe(new SubscriberAdapter<UserInfo>() {
            @Override
            public final void onNext(final UserInfo userInfo) {
                // A null response fails with a fixed message. A response with success false fails
                // with the server's errormessage, which may itself be null.
                if (userInfo == null) {
                    notifySignInFailed(loginResultListener, "Unexpected null response from flap");
                } else if (!userInfo.success) {
                    notifySignInFailed(loginResultListener, userInfo.errormessage);
                } else {
                    // Experiments are saved before loginWithUserInfo starts, and the listener
                    // hears nothing until that call notifies its observer.
                    Experiments.saveServerExperiments(userInfo.experiments);
                    FlipboardManager.sharedInstance.loginWithUserInfo(userInfo, new Observer() {
                        @Override
                        public final void onNotify(Object value, Object arg1, Object arg2) {
                            // Only the login path clears first launch; a connect-only call leaves
                            // it set.
                            if (performLogin) {
                                FlipboardManager.sharedInstance.clearFirstLaunch();
                            }
                            // parseSignInMethod throws IllegalArgumentException for a serviceName
                            // outside its cases, such as "google". The exception is raised inside
                            // this observer, and then no success is reported.
                            notifySignInSucceeded(loginResultListener, parseSignInMethod(serviceName), userInfo.hasToc, null);
                        }
                    });
                }
            }

            @Override
            public final void onError(Throwable e) {
                notifySignInFailed(loginResultListener, e.getMessage());
            }
        });
    }

    /**
     * Maps service ids to SignInMethod. "googleplus" becomes google, and "flipboard" or any other
     * unlisted id throws IllegalArgumentException. A null argument throws NullPointerException,
     * because a switch on a String dereferences it.
     */
    public static SignInMethod parseSignInMethod(String signInMethodString) {
        switch (signInMethodString) {
            case "facebook":
                return SignInMethod.facebook;
            case "facebookaccountkit":
                return SignInMethod.facebookaccountkit;
            case "twitter":
                return SignInMethod.twitter;
            case "googleplus":
                return  SignInMethod.google;
            case "wechat":
                return SignInMethod.wechat;
            case "samsung":
                return  SignInMethod.samsung;
            default:
                throw new IllegalArgumentException("Service " + signInMethodString + " not supported!");
        }
    }

    /**
     * The UserCredential constructor takes socialToken before password, so it differs from this
     * method's parameter order. displayName comes only from a Smart Lock hint, so fromSmartLock is
     * true exactly when it is non-null.
     */
    public static void createAccount(String email, String password, String socialToken, String displayName, final LoginResultListener loginResultListener) {
        final UserCredential credential = new UserCredential(email, socialToken, password, displayName, displayName != null);
        // Fields are passed in FlipboardManager.createAccount's own order: password, login,
        // socialToken, a null argument, displayName, then the service id "flipboard".
        FlipboardManager.sharedInstance.createAccount(credential.password, credential.login, credential.socialToken, null, credential.displayName, "flipboard", new Observer() {
            @Override
            public void onNotify(Object sender, Object message, Object data) {
                // The message must be a CreateAccountMessage and failure data a String, or the
                // casts throw.
                switch ((FlipboardManager.CreateAccountMessage) message) {
                    // Success clears first launch and returns the credential with isNewUser true.
                    // Messages other than the three listed are ignored, and the listener is not
                    // called for them.
                    case SUCCEEDED:
                        FlipboardManager.sharedInstance.clearFirstLaunch();
                        notifySignInSucceeded(loginResultListener, SignInMethod.flipboard, true, credential);
                        break;
                    case FAILED_WITH_MESSAGE:
                    case FAILED:
                        notifySignInFailed(loginResultListener, (String) data);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public static void loginWithCredentials(String email, String password, final LoginResultListener loginResultListener) {
        // A plain email and password credential has no social token or display name, and
        // fromSmartLock is false.
        UserCredential credential = new UserCredential(email, null, password, null, false);
        loginWithUserCredential(credential, loginResultListener);
    }

    public static void loginWithUserCredential(final UserCredential credential, final LoginResultListener loginResultListener) {
        FlipboardManager.sharedInstance.loginWithPassword(credential.login, credential.password, new Observer() {
            @Override
            public void onNotify(Object sender, Object message, Object data) {
                switch ((FlipboardManager.LoginMessage) message) {
                    case SUCCEEDED:
                        FlipboardManager.sharedInstance.clearFirstLaunch();
                        // isNewUser is reported as true here as well, the same value account
                        // creation gives.
                        notifySignInSucceeded(loginResultListener, SignInMethod.flipboard, true, credential);
                        break;
                    case FAILED:
                        notifySignInFailed(loginResultListener, (String) data);
                        break;
                    // For SWITCHAROO the listener receives neither callback; only an empty
                    // runnable is posted.
                    case SWITCHAROO:
                        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Switcharoo is not handled here
                            }
                        });
                        break;
                    default:
                }
            }
        });
    }

    /**
     * Defers the success callback through runOnMainThread. The listener must be non-null, or the
     * runnable throws NullPointerException when it runs.
     */
    static void notifySignInSucceeded(final LoginResultListener loginResultListener, final SignInMethod signInMethod, final boolean isNewUser, final UserCredential credential) {
        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
            @Override public final void run() {
                loginResultListener.onSignInSucceeded(signInMethod, isNewUser, credential);
            }
        });
    }

    /**
     * Defers the failure callback through runOnMainThread. message may be null, for example when
     * the token is empty.
     */
    static void notifySignInFailed(final LoginResultListener loginResultListener, final String message) {
        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
            @Override public final void run() {
                loginResultListener.onSignInFailed(message);
            }
        });
    }

    /**
     * Mutable holder whose fields are public and set only by the constructor shown. Argument order
     * is login, socialToken, password, displayName, fromSmartLock.
     */
    public static class UserCredential {
        public UserCredential(String login, String socialToken, String password, String displayName, boolean fromSmartLock) {
            this.login = login;
            this.socialToken = socialToken;
            this.password = password;
            this.displayName = displayName;
            this.fromSmartLock = fromSmartLock;
        }

        public String login;
        public String socialToken;
        public String password;
        public String displayName;
        public boolean fromSmartLock;
    }

    public interface SwitcharooHandler {

    }
}
