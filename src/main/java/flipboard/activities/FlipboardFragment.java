/*
 * Base fragment that publishes its lifecycle as a stream of FragmentEvent values, marks intents
 * passed to startActivity and startActivityForResult as launched from inside the app, and routes
 * toolbar menu clicks to onOptionsItemSelected. Creation events are sent after the superclass call
 * and teardown events before it, so subscribers see each stage while the fragment is still intact
 * at teardown.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.trello.rxlifecycle.android.FragmentEvent;

import flipboard.app.FlipboardApplication;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.toolbox.rx.LifecycleFragment;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class FlipboardFragment extends Fragment implements LifecycleFragment {

    public boolean detached;

    /**
     * A BehaviorSubject replays the latest event to each new subscriber, so a late subscriber
     * still learns the current stage.
     */
    private final BehaviorSubject<FragmentEvent> lifecycleSubject = BehaviorSubject.create();

    @Override
    public final Observable<FragmentEvent> lifecycle() {
        // Buffers events for subscribers that cannot keep up instead of failing with a
        // backpressure error.
        return this.lifecycleSubject.asObservable()
                .onBackpressureBuffer();
    }

    @Override
    public final void startActivity(Intent intent) {
        // The extra is added only when absent, so a value already set by the caller is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lifecycleSubject.onNext(FragmentEvent.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);

        if (hasOptionsMenu()) {
            // A toolbar inside the fragment's own view wins over the activity's; the host must be
            // a FlipboardActivity, or the cast in getFlipboardActivity fails.
            FLToolbar inlineToolbar = (FLToolbar) view.findViewById(2131886258);
            FLToolbar toolbar = inlineToolbar != null ? inlineToolbar : getFlipboardActivity().getToolbar();
            if (toolbar != null) {
                toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return FlipboardFragment.this.onOptionsItemSelected(menuItem);
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
        // Runs after the superclass teardown, so the fragment is fully destroyed when the leak
        // check is triggered.
        FlipboardApplication.triggerLeakCheck();
    }

    @Override
    public final void onAttach(Context context) {
        // Reset on every attach and set in onDetach, so detached follows the current attachment
        // state.
        detached = false;
        super.onAttach(context);
    }

    @Override
    public final void onDetach() {
        detached = true;
        lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.onDetach();
    }

    public final FlipboardActivity getFlipboardActivity() {
        return (FlipboardActivity) getActivity();
    }
}
