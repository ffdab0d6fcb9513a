/*
 * Shows one service's sections and folders as a tappable list, lets the user open them, and offers
 * web links and sign-out in the toolbar menu. newInstance packs the arguments. onCreateView reads
 * them and either lists the children of a serialized SectionListItem or fetches a page from Flap
 * by page key. Taps on feeds open a section, and taps on folders open another service list. The
 * sign-out menu item leads to signOut, whose dialog depends on serviceId and isGoogleReader, both
 * of which onCreateView sets.
 */
package flipboard.gui.personal;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.EditableListView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;

import java.util.List;

/**
 * serviceId is set in onCreateView and read by the menu and by signOut. isGoogleReader is set only
 * in the page-key branch, so it stays false when the list comes from a SectionListItem.
 */
public class ServiceListFragment extends FlipboardFragment implements AdapterView.OnItemClickListener {
    /**
     * ButterKnife.bind in onCreateView fills toolbar and serviceList; both are null before that
     * call.
     */
    FLToolbar toolbar;
    String serviceId;
    EditableListView serviceList;
    private boolean isGoogleReader;

    /**
     * The pageKey value selects the mode: null or empty means the list is built locally from the
     * sectionListItem JSON, and otherwise the page is fetched. The values travel in the arguments
     * bundle, so a recreated fragment gets them back.
     */
    public static ServiceListFragment newInstance(String serviceId, String pageKey, String title, String sectionListItem) {
        Bundle bundle = new Bundle();
        bundle.putString("service_id", serviceId);
        bundle.putString("pageKey", pageKey);
        bundle.putString("title", title);
        bundle.putString("sectionListItem", sectionListItem);

        ServiceListFragment serviceListFragment = new ServiceListFragment();
        serviceListFragment.setArguments(bundle);
        return serviceListFragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root must be a ContentDrawerView, because its adapter receives the items and its
        // showEmptyState covers the empty and failed cases.
        final ContentDrawerView view = (ContentDrawerView) View.inflate(getActivity(), 2130903162, null);
        // Binding has to come before setSupportActionBar, since toolbar is still null until bind
        // runs.
        ButterKnife.bind(this, view);
        ((FlipboardActivity) getActivity()).setSupportActionBar(toolbar);

        // Without this call onCreateOptionsMenu would not be invoked, and the web link and
        // sign-out items would never appear.
        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        serviceId = args.getString("service_id");

        // The page-key branch dereferences service through getName and id, so it expects a config
        // for serviceId to exist.
        final ConfigService service = FlipboardManager.sharedInstance.getConfigService(serviceId);

        serviceList.setOnItemClickListener(this);

        String title = args.getString("title");
        // TextUtils.isEmpty treats both null and "" as the local SectionListItem mode.
        if (TextUtils.isEmpty(args.getString("pageKey"))) {
            // We have a SectionListItem
            toolbar.setTitle(title);
            // If parsing yields null, the list simply stays empty; this branch never calls
            // showEmptyState.
            SectionListItem item = JsonSerializationWrapper.fromJson(args.getString("sectionListItem"), SectionListItem.class);
            if (item != null) {
                for (ContentDrawerListItem child : item.getChildren()) {
                    view.adapter.addItem(child);
                }
            }
        } else {
            // An explicit title wins; the service's own name is only the fallback.
            if (title == null) {
                title = service.getName();
            }
            toolbar.setTitle(title);
            // This flag later picks the sign-out label and the dialog variant used in signOut.
            isGoogleReader = serviceId.equals("googlereader");
            String pageKey = args.getString("pageKey");
            User user = FlipboardManager.sharedInstance.currentUser;
            // The result arrives through the observer. A null or empty item list shows the empty
            // state, and otherwise the items go through addItems.
            FlipboardManager.sharedInstance.getFlap().getSectionList(user, service, pageKey, new Flap.SectionListObserver() {
                @Override
                public void notifySuccess(SectionListResult sectionListResult) {
                    List<ContentDrawerListItem> items = sectionListResult.getItems();
                    if (items == null || items.isEmpty()) {
                        view.showEmptyState();
                    } else {
                        if (service.id.equals("flipboard")) {
                            final Account account = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard");
                            addItems(items, sectionListResult.pageKey, account);
                        } else {
                            addItems(items, sectionListResult.pageKey, null);
                        }
                    }
                }

                @Override
                public void notifyFailure(String message) {
                    view.showEmptyState();
                }

                // Adding to the adapter is posted to the main thread, because the callback is not
                // assumed to run there.
                private void addItems(final List<ContentDrawerListItem> items, final String pageKey, final Account account) {
                    FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ContentDrawerListItem item : items) {
                                view.adapter.addItem(item);
                            }
                        }
                    });
                }
            });
        }

        return view;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first means every call rebuilds the menu from scratch instead of stacking
        // duplicate items.
        menu.clear();
        // Web link URLs keyed by the hash of their menu item title
        final SparseArray<String> urls = new SparseArray<>();
        final List<UserService.WebLink> webLinks = FlipboardManager.sharedInstance.currentUser.getWebLinks(serviceId);
        for (UserService.WebLink webLink : webLinks) {
            menu.add(webLink.title);
            // Keys are title hashes, so two links with the same title keep only the later URL. For
            // example, two links both titled "Help" leave only the second URL in urls.
            urls.put(webLink.title.hashCode(), webLink.url);
        }
        if (urls.size() > 0) {
            toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem menuItem) {
                    boolean handled = false;
                    // The item is looked up by its title hash. It returns false for items that did
                    // not come from a web link, such as the sign-out item, so the other listener
                    // can handle them.
                    int hashCode = menuItem.getTitle().hashCode();
                    if (menuItem.getTitle() != null && urls.get(hashCode) != null) {
                        FlipboardUtil.openArticleShare(getActivity(), urls.get(hashCode), null);
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        // This is the single fixed-id item that the second listener matches. Its label comes from
        // isGoogleReader.
        menu.add(Menu.NONE, 2131886099, 0, isGoogleReader ? 2131427965 : 2131428100);
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                if (item.getItemId() == 2131886099) {
                    signOut();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // Every row is cast to SectionListItem. Type "feed" opens a section, "folder" opens a
        // nested list, and any other type is ignored.
        ContentDrawerListItem item = (ContentDrawerListItem) serviceList.getItemAtPosition(index);
        SectionListItem sectionListItem = (SectionListItem) item;
        if (sectionListItem.type.equals("feed")) {
            // An already known section is reused by remote id. Otherwise a new one is built from
            // the item and registered as pending before it is opened.
            Section section = FlipboardManager.sharedInstance.currentUser.findSection(sectionListItem.remoteid.toString());
            if (section == null) {
                section = Section.fromContentDrawerItem(item);
                FlipboardManager.sharedInstance.currentUser.addPendingSection(section);
            }
            ActivityUtil.openSection(getActivity(), section, "toc");
        } else if (sectionListItem.type.equals("folder")) {
            ConfigService service = FlipboardManager.sharedInstance.getConfigService(sectionListItem.service);
            // Without a page key, the folder is opened from the item itself; with one, the next
            // page is fetched by key together with the folder's title.
            if (sectionListItem.pageKey == null) {
                ActivityUtil.openServiceListItem(getActivity(), service, sectionListItem);
            } else {
                ActivityUtil.openServiceList(getActivity(), service, sectionListItem.pageKey, sectionListItem.getTitle());
            }
        }
    }

    public void signOut() {
        // When isMoving reports true, no dialog is shown at all.
        if (FlipboardManager.sharedInstance.isMoving()) {
            return;
        }
        ConfigService service = FlipboardManager.sharedInstance.getConfigService(serviceId);
        String serviceName;
        serviceName = service.getName();
        final FlipboardActivity activity = (FlipboardActivity) getActivity();

        // There are three variants, for googlereader, flipboard and all other services; they share
        // only the negative button.
        FLAlertDialogFragment fragment = new FLAlertDialogFragment();
        fragment.setNegativeButton(2131427497);
        if (isGoogleReader) {
            fragment.title = activity.getString(2131427537);
            fragment.message = activity.getString(2131427536);
            fragment.setPositiveButton(2131427965);
            fragment.dialogListener = new FLDialogAdapter() {
                @Override
                public final void onPositiveClick(DialogFragment dialog) {
                    dialog.dismiss();
                    // The dialog is dismissed, the service is logged out, and then the hosting
                    // activity is finished.
                    FlipboardManager.sharedInstance.logoutService(serviceId);
                    getActivity().finish();
                }
            };
        } else {
            fragment.title = Format.format(activity.getString(2131427540), serviceName);
            fragment.setPositiveButton(2131428100);
            // Signing out of flipboard does not call logoutService. It finishes the activity and
            // relaunches the app.
            if (serviceId != null && serviceId.equals("flipboard")) {
                fragment.setMessage(2131427538);
                fragment.dialogListener = new FLDialogAdapter() {
                    @Override
                    public final void onPositiveClick(DialogFragment dialog) {
                        dialog.dismiss();
                        activity.finish();
                        FlipboardManager.sharedInstance.relaunchApp((FlipboardActivity) getActivity());
                    }
                };
            } else {
                // The title and message both have the service name formatted into them.
                fragment.message = Format.format(activity.getString(2131427539), serviceName);
                fragment.dialogListener = new FLDialogAdapter() {
                    @Override
                    public final void onPositiveClick(DialogFragment dialog) {
                        dialog.dismiss();
                        FlipboardManager.sharedInstance.logoutService(serviceId);
                        getActivity().finish();
                    }
                };
            }
        }

        // The dialog is shown under the tag "sign_out" in the activity's support fragment manager.
        fragment.show(activity.getSupportFragmentManager(), "sign_out");
    }
}
