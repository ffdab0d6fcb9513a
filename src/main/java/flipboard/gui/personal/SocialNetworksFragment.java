/*
 * Lists the configured services as two groups: accounts the user is logged into, and services that
 * can still be signed in to. The list is built from services.json through a watched file.
 * onCreateView registers with the file watcher and the current user, and onDestroyView removes
 * both registrations. onLoad stores the filtered services and fills the adapter. onNotify rebuilds
 * the list when an account is added or removed. A tap either starts a login, possibly after a
 * confirmation dialog, or opens the list of an account the user already has.
 */
package flipboard.gui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.ContentDrawerListItemAdapter;
import flipboard.gui.FLToast;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteWatchedFile;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocialNetworksFragment extends FlipboardPageFragment implements AdapterView.OnItemClickListener,
        RemoteWatchedFile.Observer, Observer {
    /**
     * adapter exists only after onCreateView. services is set only after onLoad has parsed
     * services.json.
     */
    ContentDrawerListItemAdapter adapter;
    List<ConfigService> services;
    private RemoteWatchedFile servicesWatcher;
    /**
     * isTab is read in onCreate and decides whether resuming submits a usage event.
     */
    private boolean isTab;

    @Override
    public final void onNotify(Object subject, Object obj, Object arg) {
        // obj is cast to User.Message, so any other payload type would throw here.
        User.Message message = (User.Message) obj;
        if (message == User.Message.ACCOUNT_ADDED || message == User.Message.ACCOUNT_REMOVED) {
            // The rebuild is posted to the main thread, because the adapter is UI state.
            FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    // adapter is null until onCreateView has run.
                    // services is null until services.json has loaded.
                    if (adapter != null && services != null) {
                        adapter.setItems(buildListItems(services));
                    }
                }
            });
        }
    }

    public static SocialNetworksFragment newInstance(boolean isTab) {
        SocialNetworksFragment socialNetworksFragment = new SocialNetworksFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("argument_is_tab", isTab);
        socialNetworksFragment.setArguments(bundle);
        return socialNetworksFragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present, which holds when the fragment is created through
        // newInstance.
        isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardActivity activity = (FlipboardActivity) getActivity();
        ListView listView;
        listView = (ListView) View.inflate(activity, 2130903308, null);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        adapter = new ContentDrawerListItemAdapter(activity);
        listView.setAdapter(adapter);
        // The watcher delivers the file through onLoad, onError and onMaintenance. The user
        // observer makes onNotify fire on account changes.
        servicesWatcher = FlipboardManager.sharedInstance.watchFile("services.json", this);
        FlipboardManager.sharedInstance.currentUser.addObserver(this);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // These removals mirror the registrations in onCreateView, so onLoad and onNotify stop
        // firing once the view is gone.
        servicesWatcher.removeObserver(this);
        FlipboardManager.sharedInstance.currentUser.removeObserver(this);
    }

    @Override
    public final void setResumed(boolean isResumed) {
        super.setResumed(isResumed);

        // The enter event is sent only when the fragment is shown as a tab.
        if (isTab) {
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc);
            event.set(UsageEvent.CommonEventData.type, "accounts");
            event.submit();
        }
    }

    @Override
    public final void onLoad(String url, byte[] data, boolean isFinal) throws IOException {
        // On a parse failure it throws IOException, and services and the adapter keep their
        // previous state.
        ConfigServices configServices = JsonSerializationWrapper.fromJson(data, ConfigServices.class);
        if (configServices == null) {
            throw new IOException("Bad data in services.json");
        } else {
            // The filtered list is stored so that onNotify can rebuild from it later. Only
            // setItems is posted to the main thread.
            services = FlipboardManager.sharedInstance.filterIgnoredServices(configServices.services);
            List items = buildListItems(services);
            FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(items);
                }
            });
        }
    }

    @Override
    public final void onError(String url) {
        Log.mainLog.debug("Loading services failed");
    }

    @Override
    public final void onMaintenance(String url) {
        Log.mainLog.debug("Loading service failed due to maintenance");
    }

    /**
     * Logged-in accounts come first under one header, and then the remaining sign-in services
     * under a second header. For example, given twitter (logged in), facebook (not logged in),
     * googlereader (not logged in) and flipboard, with every service marked showSignIn, the result
     * is [header, twitter copy, header, facebook]. googlereader is dropped because it has no
     * account, and flipboard is never listed.
     */
    static List<ContentDrawerListItem> buildListItems(List<ConfigService> configServices) {
        final List<ConfigService> notLoggedInServices = new ArrayList<ConfigService>(configServices.size());
        for (ConfigService service : configServices) {
            // The first pass collects every service marked showSignIn, excluding flipboard. The
            // second pass removes logged-in services from this list.
            if (service.showSignIn && !service.id.equals("flipboard")) {
                notLoggedInServices.add(service);
            }
        }

        List<ContentDrawerListItem> contentDrawerListItems = new ArrayList<>(configServices.size());

        User user = FlipboardManager.sharedInstance.currentUser;
        boolean hasAddedHeader = false;
        for (ConfigService service : configServices) {
            Account account = user.getAccount(service.id);
            ContentDrawerHandler.log.debug("    service %s: logged in = %s", service.id, account != null);
            if (account == null && (service.id.equals("googlereader"))) {
                notLoggedInServices.remove(service);
            } else if (account != null && !service.id.equals("flipboard")) {
                // The copy, not the service stored in services, receives the profile image, round
                // clipping and screen name. String.valueOf turns a null value into "null".
                ConfigService item = service.copy();
                item.icon = String.valueOf(account.userService.getProfileImage());
                item.clipRound = true;
                item.description = String.valueOf(account.userService.screenname);
                // The header is added only once, and only if at least one account is found.
                if (!hasAddedHeader) {
                    String headerTitle = String.valueOf(FlipboardApplication.instance.getString(2131428181));
                    contentDrawerListItems.add(new ContentDrawerListItemHeader(headerTitle, null));
                    hasAddedHeader = true;
                }
                contentDrawerListItems.add(item);
                notLoggedInServices.remove(service);
            }
        }

        // With no remaining sign-in services, the second header is omitted too.
        if (notLoggedInServices.size() > 0) {
            final String headerTitle = FlipboardApplication.instance.getString(2131427455);
            contentDrawerListItems.add(new ContentDrawerListItemHeader(headerTitle, null));
            contentDrawerListItems.addAll(notLoggedInServices);
        }

        return contentDrawerListItems;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The clicked row is cast to ConfigService.
        final ConfigService service = (ConfigService) adapter.getListItem(index);

        User user = FlipboardManager.sharedInstance.currentUser;
        Account account = user.getAccount(service.id);
        if (account == null) {
            // For googleplus, facebook and twitter, while the user needs social login
            // confirmation, a dialog must be confirmed first. The positive button starts the
            // login, and the negative button does nothing.
            List<String> donorProviders = Arrays.asList("googleplus", "facebook", "twitter");
            if (user.needsSocialLoginConfirmation() && donorProviders.contains(service.id)) {
                String confirmationString = String.format(getString(2131427551),
                        service.getName());
                final FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                dialog.message = confirmationString;
                dialog.setPositiveButton(2131427922);
                dialog.setNegativeButton(2131427907);
                dialog.dialogListener = new FLDialogAdapter() {
                    @Override
                    public final void onPositiveClick(DialogFragment fragment) {
                        startLogin(service);
                    }
                };
                dialog.show(getFragmentManager(), "alert_dialog");
            } else {
                startLogin(service);
            }
        } else {
            // We're logged in.
            String path = "getMyLists?service=" + service.id;
            // A logged-in service opens with a page key such as "getMyLists?service=twitter" and a
            // null title.
            ActivityUtil.openServiceList(getActivity(), service, path, null);
        }
    }

    public final void startLogin(ConfigService service) {
        // Without a usable network it shows an error toast, and no login activity is started.
        if (!NetworkManager.instance.isNetworkUsable()) {
            FLToast.showError((FlipboardActivity) getActivity(), getString(2131427893));
        } else {
            Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
            intent.putExtra("service", service.id);
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
            startActivity(intent);
        }
    }
}
