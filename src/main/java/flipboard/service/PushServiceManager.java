package flipboard.service;

/**
 * Push notifications of the server: the flavor's service (FlavorModule.providePushServiceManager).
 */
public abstract class PushServiceManager {
    /** A push notification was opened. */
    public abstract void onServiceMessageClicked();

    /** Another user became current: the device's push token goes from oldUser (may be null) to newUser. */
    public abstract void onUserChanged(User oldUser, User newUser);
}
