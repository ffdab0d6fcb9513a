package flipboard.toolbox;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells observers when the app comes to the foreground (its first activity starts) and when it
 * goes to the background (its last started activity stops); the data is that activity. It hears
 * the activities once the application registers it with registerActivityLifecycleCallbacks.
 */
public class AppStateHelper extends Observable<AppStateHelper, AppStateHelper.Message, Activity> implements Application.ActivityLifecycleCallbacks {
    public enum Message {
        FOREGROUNDED, BACKGROUNDED
    }

    private static AppStateHelper instance;

    private int startedActivities;

    public static synchronized AppStateHelper getInstance() {
        if (instance == null) {
            instance = new AppStateHelper();
        }
        return instance;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            notifyObservers(Message.FOREGROUNDED, activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            notifyObservers(Message.BACKGROUNDED, activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
