package flipboard.toolbox.rx;

import com.trello.rxlifecycle.android.ActivityEvent;

import rx.Observable;

/**
 * Supplies the activity lifecycle events that BindTransformer.bindActivity watches for DESTROY.
 */
public interface LifecycleActivity {
    Observable<ActivityEvent> lifecycle();
}
