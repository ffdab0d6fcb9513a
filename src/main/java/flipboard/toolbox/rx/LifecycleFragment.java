/*
 * Exposes a fragment's lifecycle events as an Observable; BindTransformer.bindFragment ends
 * streams at its DESTROY event.
 */
package flipboard.toolbox.rx;

import com.trello.rxlifecycle.android.FragmentEvent;

import rx.Observable;

public interface LifecycleFragment {
    Observable<FragmentEvent> lifecycle();
}
