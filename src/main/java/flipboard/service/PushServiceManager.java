package flipboard.service;

/**
 * Push notifications of the server: the flavor's service (FlavorModule.providePushServiceManager).
 */
public abstract class PushServiceManager {
    /** A push notification was opened. */
    public abstract void onServiceMessageClicked();
}
