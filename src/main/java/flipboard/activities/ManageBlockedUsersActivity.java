package flipboard.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.service.FlapClient;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Settings "blocked users": lists the users the current user blocked; tapping one offers to unblock
 * them.
 */
public class ManageBlockedUsersActivity extends FlipboardActivity {
    ArrayAdapter<String> adapter;
    private List<FeedSectionLink> users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_activity);
        getToolbar().setTitle(R.string.blocked_users_title);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        FlapClient.getNetwork().blocks("flipboard")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(BindTransformer.<BlockedUsersResponse>bindActivity(this))
                .subscribe(new ObserverAdapter<BlockedUsersResponse>() {
                    @Override
                    public void onNext(final BlockedUsersResponse response) {
                        users = new ArrayList<>(response.items);
                        for (FeedSectionLink user : response.items) {
                            adapter.add(user.title);
                        }
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                confirmUnblock(users.get(position));
                            }
                        });
                    }
                });
    }

    void confirmUnblock(final FeedSectionLink user) {
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.title = getString(R.string.unblock_user_title, user.title);
        dialog.setNegativeButton(R.string.cancel);
        dialog.setPositiveButton(R.string.ok);
        dialog.dialogListener = new FLDialogAdapter() {
            @Override
            public void onPositiveClick(DialogFragment fragment) {
                FlapClient.getNetwork().unblock(Collections.singletonList(user.userID), "flipboard")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ObserverAdapter<FlapObjectResult>() {
                            @Override
                            public void onNext(FlapObjectResult result) {
                                if (result.success && users.remove(user)) {
                                    adapter.remove(user.title);
                                }
                            }
                        });
            }
        };
        dialog.show(this, "unblock");
    }

    @Override
    public String getCurrentScreenName() {
        return "blocked_users";
    }
}
