/*
 * Builds RxLifecycle transformers that end an Observable when its owner goes away: activities and
 * fragments at the DESTROY event of the lifecycle() stream they expose, and views through
 * RxLifecycleAndroid.bindView.
 */
package flipboard.toolbox.rx;

import android.view.View;

import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import rx.Observable;

public class BindTransformer {
    public static <T> Observable.Transformer<T, T> bindActivity(LifecycleActivity activity) {
        return RxLifecycle.bindUntilEvent(activity.lifecycle(), ActivityEvent.DESTROY);
    }

    public static <T> Observable.Transformer<T, T> bindFragment(LifecycleFragment fragment) {
        return RxLifecycle.bindUntilEvent(fragment.lifecycle(), FragmentEvent.DESTROY);
    }

    public static <T> Observable.Transformer<T, T> bindView(View view) {
        return RxLifecycleAndroid.bindView(view);
    }
}
