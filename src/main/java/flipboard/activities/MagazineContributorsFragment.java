package flipboard.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.model.Commentary;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.rx.ObserverAdapter;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The contributors of a magazine (GenericFragmentActivity type 16): a tap on one asks whether to
 * remove that contributor from the magazine.
 */
public class MagazineContributorsFragment extends FlipboardFragment {
    private final List<Commentary> contributors = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static MagazineContributorsFragment newInstance(String sectionId) {
        MagazineContributorsFragment fragment = new MagazineContributorsFragment();
        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String sectionId = getArguments().getString("extra_section_id");
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmRemove(sectionId, contributors.get(position));
            }
        });
        FlapClient.getNetwork().magazineContributors(sectionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<ContributorsResponse>() {
                    @Override
                    public void onNext(ContributorsResponse response) {
                        if (response.contributors != null) {
                            contributors.addAll(response.contributors);
                            showContributors();
                        }
                    }
                });
        return list;
    }

    private void showContributors() {
        adapter.clear();
        for (Commentary contributor : contributors) {
            adapter.add(contributor.authorDisplayName);
        }
    }

    private void confirmRemove(final String sectionId, final Commentary contributor) {
        final Section section = FlipboardManager.instance.currentUser.findSection(sectionId);
        if (section == null) {
            return;
        }
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.title = contributor.authorDisplayName;
        dialog.setPositiveButton(R.string.remove_button);
        dialog.setNegativeButton(R.string.cancel_button);
        dialog.dialogListener = new FLDialogAdapter() {
            @Override
            public void onPositiveClick(DialogFragment dialogFragment) {
                section.removeContributor(sectionId, contributor, new Flap.TypedResultObserver<Map<String, Object>>() {
                    @Override
                    public void notifySuccess(Map<String, Object> result) {
                        FlipboardManager.instance.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                contributors.remove(contributor);
                                showContributors();
                            }
                        });
                    }

                    @Override
                    public void notifyFailure(String message) {
                    }
                });
            }
        };
        dialog.show(getActivity(), "remove_contributor");
    }
}
