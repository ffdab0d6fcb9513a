package flipboard.gui.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.gui.ContentDrawerListItemAdapter;
import flipboard.io.NetworkManager;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.BindTransformer;

import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** The verticals the server offers, as a list; a tap opens one. */
public class VerticalsFragment extends FlipboardPageFragment {
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        ContentDrawerListItemAdapter adapter = new ContentDrawerListItemAdapter((FlipboardActivity) getActivity());
        listView.setAdapter(adapter);
        final FlipboardManager manager = FlipboardManager.sharedInstance;
        Observable.fromCallable(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                String url = manager.getFlap().buildUrl("/v1/static/verticals.json", manager.currentUser);
                return NetworkManager.instance.client.newCall(new Request.Builder().url(url).build()).execute();
            }
        })
                .map(VerticalsFragmentResponseParser.INSTANCE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(BindTransformer.bindFragment(this))
                .subscribe(new VerticalsFragmentListObserver(this, adapter, getActivity()));
        return listView;
    }
}
