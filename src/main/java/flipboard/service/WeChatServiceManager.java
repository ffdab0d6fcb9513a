package flipboard.service;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Link to the WeChat app of China builds: sign-in asks it for an OAuth code, which arrives through
 * observeAuthCode; shares go to a chat (SCENE_SESSION) or the timeline (SCENE_TIMELINE). No WeChat
 * SDK is part of this build, so WeChat counts as absent: the sign-in button stays hidden and
 * nothing is sent.
 */
public class WeChatServiceManager {
    public static final String SCENE_SESSION = "wechat_session";
    public static final String SCENE_TIMELINE = "wechat_timeline";
    static final PublishSubject<String> authCodes = PublishSubject.create();

    public static Observable<String> observeAuthCode() {
        return authCodes.asObservable();
    }

    public boolean isAvailable() {
        return false;
    }

    public void requestAuth() {
    }

    public void sendShare() {
    }
}
