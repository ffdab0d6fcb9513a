/*
 * Drives a compose screen. onCreate reads the launch arguments and picks an account. onCreateView
 * builds the editor and pulls in any shared text file or image. bindAccount rebinds the header,
 * share targets and prefilled text whenever the account changes. Text edits, account switches and
 * image attachment all feed updateCharCount, updateReferenceView and updateSendButton, which read
 * the shared fields account, sharedUrl, shareTargets and shareListRequest to set the limits and
 * decide whether sending is allowed. The account chooser, camera and gallery return through
 * onActivityResult by request code, and send posts through FlipboardManager.compose, uploading an
 * attached image first when there is one.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLTextIntf;
import flipboard.gui.FLTextView;
import flipboard.gui.FLToast;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceReloginObserver;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.ImageToUpload;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Compose screen: the user writes a post or reply, picks an account and its share targets, may
 * attach an image or a shared text file, and sends through FlipboardManager.compose.
 */
public class ComposeFragment extends FlipboardFragment {
    /**
     * Logger under the "compose" name, shared by the lifecycle methods and by every network
     * callback in this class.
     */
    static Log log = Log.forName("compose");

    /**
     * Captured once when the fragment is built. Network calls, config lookups and main-thread hops
     * all go through it, and the current user is read from it each time instead of being cached
     * here.
     */
    FlipboardManager flipboardManager = FlipboardManager.sharedInstance;

    /**
     * The account posts go to. It is null when no composing account exists, which keeps the send
     * button disabled and makes send show an error instead of posting.
     */
    Account account;

    /**
     * Selected share targets, keyed by remote id with the display name as value. For services
     * without target support, bindAccount replaces the map with a single entry mapping the service
     * id to itself. send passes only the keys.
     */
    private Map<String, Object> shareTargets;

    // Objects being shared
    String referenceId;
    /**
     * Title, author and service of the referenced item feed buildReferenceText and the Weibo
     * prefill. The service also chooses which account onCreateView emphasizes.
     */
    private String referenceTitle;
    private String referenceAuthor;
    /**
     * Link of the referenced item. It seeds sharedUrl, and the Twitter text watcher,
     * countUrlAwareLength and buildReferenceText all look for it in the text.
     */
    String referenceLink;
    private String referenceService;
    String referenceType;
    /**
     * URL sent with the post and shown in the reference preview. It starts as referenceLink,
     * becomes the first URL found in shared text, and is replaced by the reserved URL once an
     * image is attached.
     */
    String sharedUrl;
    private String sharedText;
    /**
     * Navigation origin from the extras, copied onto every usage event that send submits.
     */
    String navFrom;

    /**
     * Service key of an account that should take precedence. When present, onCreateView binds that
     * account over the one picked in onCreate.
     */
    private String postServiceId;

    /**
     * Service id of the bound account, assigned in bindAccount. send passes it to compose and to
     * usage events, and attachImage checks it for Twitter.
     */
    String service;
    /**
     * Section found from extra_section_id. It stays null when the extra is missing or there is no
     * current user, which changes which usage event send records.
     */
    Section section;

    /**
     * True once the text box holds text that counts as the user's own. While it is false,
     * bindAccount may overwrite the text with a per-service default, and hasTypedText reports
     * nothing typed.
     */
    boolean textEdited = false;
    /**
     * Camera output file in the external cache directory. It is null when there is no such
     * directory, and taking a picture then shows an error.
     */
    private String photoPath;
    private Bundle arguments;
    /**
     * Set only after a URL reservation succeeds. While it is non-null, send uploads this image
     * before composing.
     */
    ImageToUpload imageToUpload;

    /**
     * Composing accounts as returned by loadAccounts. They are reloaded when the account chooser
     * returns.
     */
    private List<Account> accounts;

    /**
     * Set when a share list fetch fails or yields no usable target, so bindAccount doesn't start
     * another fetch for the same account. It is cleared only when a different account is bound.
     */
    boolean shareTargetsFailed;
    /**
     * Non-null while a share list fetch is in flight. During that time the progress spinner shows
     * and the send button stays disabled, and bindAccount will not start a second fetch.
     */
    Flap.ShareListRequest shareListRequest;

    public ComposeFragment() {
        // The instance is retained across configuration changes, so account, targets, text state
        // and any attached image survive activity recreation. Only the view is rebuilt, through
        // onCreateView, and onCreate does not run again.
        setRetainInstance(true);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments become an empty Bundle, so the lookups below yield null or their
        // defaults instead of failing.
        arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        navFrom = arguments.getString("extra_nav_from");
        boolean fromFlipboardApp = arguments.getBoolean("launched_by_flipboard_activity", false);
        String sectionId = arguments.getString("extra_section_id");
        // The section lookup comes before the user check, so it needs its own null guard on
        // currentUser.
        if (sectionId != null && flipboardManager.currentUser != null) {
            section = FlipboardManager.sharedInstance.currentUser.findSection(sectionId);
        }
        // Without a user holding a valid uid nothing can be composed. The code marks a first
        // launch, brings the app's entry activity to the front, finishes this activity and returns
        // with every other field left unset.
        if (flipboardManager.currentUser == null || !flipboardManager.currentUser.hasValidUid()) {
            log.error("User id not exist because user has not built TOC yet, no way to compose anything. Cancelling compose");
            FlipboardActivity activity = ((FlipboardActivity) getActivity());
            if (activity != null) {
                FlipboardManager.sharedInstance.markFirstLaunch();
                Intent intent = ActivityUtil.createFlavorIntent((Context) getActivity());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                activity.finish();
            }
            return;
        }
        // loadAccounts never returns null, so only the empty case matters. With no composing
        // account the keyboard is hidden and the chooser is opened at once, and account stays null
        // below.
        accounts = loadAccounts();
        if (accounts == null || accounts.isEmpty()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            chooseAccount();
        }

        // The camera target path is built once. The slash is appended only when missing, so a
        // cache dir given as "/cache" or "/cache/" both yield "/cache/sharePhoto.jpg".
        File externalDir = getActivity().getExternalCacheDir();
        if (externalDir != null) {
            photoPath = externalDir.getAbsolutePath();
            if (!photoPath.endsWith("/")) {
                photoPath += "/";
            }
            photoPath += "sharePhoto.jpg";
        }

        // Account choice, in order: the explicit selectedAccount extra; else the last used account
        // from preferences; else a Weibo account on China builds; else the first list entry. An
        // explicit id that matches no account leaves account null, with no further fallback.
        if (account == null && !accounts.isEmpty()) {
            String selectedAccountId = arguments.getString("flipboard.extra.selectedAccount");
            if (selectedAccountId != null) {
                account = flipboardManager.currentUser.getAccount(selectedAccountId);
            } else {
                String previousAccountId = FlipboardManager.sharedInstance.settingsPrefs.getString("pref_compose_account_id", null);
                if (previousAccountId != null && flipboardManager.currentUser != null) {
                    account = flipboardManager.currentUser.getAccount(previousAccountId);
                }

                // The loop has no break, so with several Weibo accounts the last one in the list
                // is chosen.
                if (account == null && FlipboardManager.isChinaBuild) {
                    //default to Weibo if available
                    for (Account acc : accounts) {
                        if (acc.getService() != null && "weibo".equals(acc.getService())) {
                            account = acc;
                        }
                    }
                }

                if (account == null) {
                    account = accounts.get(0);
                }
            }
        }

        // arguments was replaced by an empty Bundle if missing, so this block always runs.
        if (arguments != null) {
            referenceId = arguments.getString("flipboard.extra.reference");
            referenceTitle = arguments.getString("flipboard.extra.reference.title");
            referenceAuthor = arguments.getString("flipboard.extra.reference.author");
            referenceLink = arguments.getString("flipboard.extra.reference.link");
            referenceService = arguments.getString("flipboard.extra.reference.service");
            postServiceId = arguments.getString("flipboard.extra.post.service.id");
            referenceType = arguments.getString("flipboard.extra.reference.type");
            // The reference link is the default shared URL. A URL found in shared text below takes
            // its place.
            sharedUrl = referenceLink;
            sharedText = arguments.getString(Intent.EXTRA_TEXT);
            log.info("User wants to share this text: " + sharedText);
        }

        // When shared text contains a URL, the first one extracted becomes sharedUrl. For
        // non-Twitter accounts, text that is nothing but that URL is cleared, because the
        // reference preview shows the link. Twitter keeps it, since the link has to sit in the
        // tweet text.
        if (sharedText != null) {
            Set<String> tokens = AndroidUtil.extractUrls(sharedText, 0);
            if (tokens.size() > 0) {
                sharedUrl = tokens.iterator().next();
                if (account != null && !account.getService().equals("twitter") && sharedUrl.equals(sharedText)) {
                    sharedText = "";
                }
            }

            // Non-empty text coming from outside this app counts as the user's own, so bindAccount
            // won't replace it. Text passed in with launched_by_flipboard_activity set stays
            // replaceable. Text cleared to "" above leaves textEdited false.
            if (sharedText.length() > 0) {
                textEdited = !fromFlipboardApp;
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.compose, container, false);
        final View rootView = view;
        setHasOptionsMenu(true);
        final TextView editText = (TextView) view.findViewById(R.id.textField);
        editText.setTypeface(FlipboardManager.sharedInstance.regularTypeface);
        // A retained instance already holds its own shareTargets, and those win over the saved
        // ones. Otherwise the account's saved selection is used. With no account, null is passed
        // and the header shows the choose-account prompt.
        bindAccount(view, account, shareTargets != null || account == null ? shareTargets : account.meta.selectedShareTargets);
        // bindAccount refreshes the counter and preview only for a non-null account, so this
        // covers the null-account case when a URL is already known.
        if (sharedUrl != null) {
            updateCharCount(view);
            updateReferenceView(view);
        }

        // Check if the user wants to share data from another application
        Uri sharedUri = arguments != null ? arguments.get(Intent.EXTRA_STREAM) != null ? (Uri) arguments.get(Intent.EXTRA_STREAM) : null : null;

        // User wants to share a URI: text file or image file. We support both.
        if (sharedUri != null) {
            log.debug("User wants to share this URI: %s", sharedUri);
            // The shared URI must resolve to a filesystem path outside this app's own data
            // directory. Otherwise only an error toast is shown and nothing is attached.
            String path = FlipboardUtil.getPathFromUri(sharedUri, getActivity());
            if (path == null || isAppDataPath(path)) {
                FlipboardActivity activity = ((FlipboardActivity) getActivity());
                FLToast.showError(activity, activity.getString(R.string.share_picture_failed));
            } else {
                File file = new File(path);
                // The MIME type is derived from the file. Only text/plain is read as text; every
                // other result, including a null type, is treated as an image.
                String type = HttpUtil.getMimeType(file);
                
                // sharedUri references a text file: read its content as if it was shared from any application
                if (type != null && type.equalsIgnoreCase("text/plain")) {
                    try {
                        log.debug("User wants to share a text file, trying to read it: %s", path);
                        // Any IOException from opening or closing lands in the outer catch and is
                        // only logged.
                        FileReader fileReader = new FileReader(file);
                        BufferedReader reader = new BufferedReader(fileReader); 
        
                        try {
                            // Warning: StringBuilder is not thread-safe but won't be an issue here
                            StringBuilder fileBuilder = new StringBuilder();
                            // Lines are joined with "\n", added only when another line follows, so
                            // the text never ends with a newline.
                            String line = reader.readLine();
        
                            // Don't read more than 10K characters
                            while (fileBuilder.length() < 10000 && line != null) {
                                // The 10000-character cap cuts the line that would cross it and
                                // adds "...". For example, a builder at 9990 with a 20-character
                                // line appends 7 characters plus "...", reaching exactly 10000.
                                // The newline for a following line is added before the loop
                                // rechecks, so the result can end at 10001.
                                if (fileBuilder.length() + line.length() > 10000) {
                                    fileBuilder.append(line.substring(0, Math.max(0, 10000 - fileBuilder.length() - 3)));
                                    fileBuilder.append("...");
                                } else {
                                    fileBuilder.append(line);
                                }
                                line = reader.readLine();
                                
                                if (line != null) {
                                    fileBuilder.append("\n");
                                }
                            }
                            
                            log.info("File read successfully");
                            // The file content replaces any EXTRA_TEXT and is put into the text
                            // box further down.
                            sharedText = fileBuilder.toString();
                        } catch (IOException ex) {
                            // A read failure is only logged, and sharedText keeps its earlier
                            // value.
                            Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            fileReader.close();
                            reader.close();
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    
                }
                // sharedUri references an image
                else {
                    log.debug("User wants to share this image: %s", path);
                    // attachImage reserves a URL asynchronously. sharedUrl and the preview change
                    // only when that call returns.
                    attachImage(path);
                }
            }
        }
        
        // An account named by postServiceId comes first. Otherwise the loop walks the list
        // backwards and takes the last account whose service equals the reference's service.
        Account emphasizedAccount = null;
        if (postServiceId != null) {
            emphasizedAccount = flipboardManager.currentUser.getAccount(postServiceId);
        }
        if (emphasizedAccount == null && referenceService != null) {
            // find the last account matching the reference service
            int i = accounts.size();
            while (i-- > 0) {
                Account account = accounts.get(i);
                if (referenceService.equals(account.getService())) {
                    emphasizedAccount = account;
                    break;
                }
            }
        }

        if (emphasizedAccount != null) {
            // Rebinding here overrides the account chosen in onCreate and any retained targets
            // with this account's saved selection.
            bindAccount(view, emphasizedAccount, emphasizedAccount.meta.selectedShareTargets);
        }

        // The text is set before the watcher below is attached, so filling it here does not change
        // textEdited.
        if (sharedText != null) {
            editText.setText("");
            editText.append(sharedText);
            updateCharCount(view);
        }

        // Attached last, so only later changes, from typing or from bindAccount and the menu
        // actions, pass through it.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed on each change because the bound account can switch while the screen
                // is open.
                boolean isTwitter = account != null && "twitter".equals(account.getService());
                TextView text = (TextView) rootView.findViewById(R.id.textField);
                String str = text.getText().toString();

                // Remove the rest of the reference link once its last character is deleted
                if (isTwitter && referenceLink != null && str!= null &&
                        str.endsWith(referenceLink.substring(0, referenceLink.length() - 1))) {
                    // This branch runs when a Twitter text ends with the reference link minus its
                    // last character, meaning that character was just deleted; the rest of the
                    // link is then removed too. With a 20-character link, the trailing 19
                    // characters are cut. The setText below fires this watcher again, and that
                    // pass, no longer matching, updates the count and sets textEdited.
                    str = str.substring(0, str.length() - (referenceLink.length() - 1));
                    EditText texts = (EditText) rootView.findViewById(R.id.textField);
                    texts.setText(str);
                    // Puts the cursor at the end of the shortened text.
                    texts.setSelection(str.length());
                } else {
                    // Any other change refreshes the counter and send button and marks the text as
                    // the user's own.
                    updateCharCount(rootView);
                    textEdited = true;
                }
            }
        });
        View shareAccount = view.findViewById(R.id.shareAccount);
        // Tapping the account header opens the chooser, the same as the choose_account menu item.
        shareAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAccount();
            }
        });
        return view;
    }

    @Override
    public final void onDestroy() {
        // Only the reference is cleared before teardown.
        if (shareListRequest != null) {
            shareListRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items from this menu are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.compose_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The chooser opens with the current account's service key and current targets preselected.
     * Its result comes back in onActivityResult under request code 7801.
     */
    final void chooseAccount() {
        Intent intent = new Intent(getActivity(), ChooseAccountActivity.class);
        if (account != null) {
            intent.putExtra("flipboard.extra.selectedAccount", account.getServiceKey());
        }

        if (shareTargets != null) {
            ShareHelper.putSelectedShareTargets(intent, shareTargets);
        }
        startActivityForResult(intent, 7801);
    }

    // Get the accounts of logged-in services that can compose
    private List<Account> loadAccounts() {
        // Keeps logged-in services flagged canCompose that have an account on the current user.
        // The list is then reversed, so accounts.get(0) in onCreate is the last such service.
        List<Account> accounts = new ArrayList<Account>();
        for (ConfigService configService : flipboardManager.getLoggedInServices()) {
            Account account = flipboardManager.currentUser.getAccount(configService.id);
            if (account != null && configService.canCompose) {
                accounts.add(account);
            }
        }
        // Reverse the order of the services
        Collections.reverse(accounts);
        return accounts;
    }

    public void send() {
        // Hides the soft keyboard first, if an activity and a focused view exist, so the result
        // dialogs are not covered.
        log.debug("Send pressed");
        //Hide Input Method
        FlipboardActivity appCompatActivity = ((FlipboardActivity) getActivity());
        if (appCompatActivity != null) {
            InputMethodManager imm =
                    (InputMethodManager) appCompatActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View currentFocusedView = appCompatActivity.getCurrentFocus();
                if (currentFocusedView != null) {
                    imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }

        // With no account there is nothing to post to: an error toast is shown and nothing is
        // sent.
        if (account == null) {
            log.error("No services logged in, no way to compose anything. Cancelling compose");
            if (appCompatActivity != null) {
                FLToast.showError(appCompatActivity, appCompatActivity.getString(R.string.compose_no_account));
            }
            return;
        }

        // text stays null when the view or the field is gone, and null is then passed to compose.
        // Prefixing "" turns the CharSequence into a String.
        String text = null;
        if (getView() != null) {
            TextView view = (TextView) getView().findViewById(R.id.textField);
            if (view != null) {
                text = "" + view.getText();
            }
        }

        // Only target ids are sent. The value is null when no targets are selected.
        final List<String> shareTargetsList = shareTargets != null ? new ArrayList<String>(shareTargets.keySet()) : null;
        // Each callback below posts its work through runOnMainThread before touching preferences,
        // dialogs or the activity.
        final ServiceReloginObserver reloginObserver = new ServiceReloginObserver() {

            @Override
            public final void notifySuccess(final Map<String, Object> obj) {
                log.info("Message posted");
                flipboardManager.runOnMainThread(new Runnable() {
                    public void run() {
                        // Stores the service as the preferred account for the next compose, read
                        // back in onCreate through pref_compose_account_id.
                        FlipboardManager.sharedInstance.settingsPrefs.edit().putString("pref_compose_account_id", account.userService.service).apply();
                        // Usage reporting picks one event. It records an item share when the
                        // referenced item is found in the section, a section share when the
                        // reference type is "section" and a section exists, and a plain compose
                        // event otherwise. Each carries navFrom.
                        FeedItem item = null;
                        if (section != null) {
                            item = section.findItemById(referenceId);
                        }
                        if (item != null) {
                            //record item share action
                            UsageEvent usageEvent = UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, service);
                            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
                            usageEvent.submit();
                        } else if ("section".equals(referenceType) && section != null) {
                            //record section share action
                            UsageEvent usageEvent = UsageHelper.buildSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.share, section, sharedUrl, service);
                            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
                            usageEvent.submit();
                        } else {
                            //record compose action
                            UsageEvent usageEvent = UsageHelper.buildSectionEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.compose, section, sharedUrl, service);
                            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
                            usageEvent.submit();
                        }
                        FlipboardActivity activity = getActivity();
                        if (activity != null) {
                            // The dialog is dismissed only while the activity is resumed, since
                            // dismissing a dialog fragment after state has been saved throws in
                            // Android. The toast and finish still run either way.
                            if (activity.resumed) {
                                DialogFragment uploader = (DialogFragment) getFragmentManager().findFragmentByTag("uploading");
                                if (uploader != null) {
                                    uploader.dismiss();
                                }
                            }

                            activity.getToast().showWithIcon(R.drawable.toast_posted,
                                    activity.getString(R.string.posted));
                            activity.finish();
                        }
                    }
                });
            }

            @Override
            public final void notifyFailure(String message) {
                log.info("Sending message failed: %s", message);
                flipboardManager.runOnMainThread(new Runnable() {
                    public void run() {
                        FlipboardActivity activity = getActivity();
                        // A failure that arrives while the activity is gone or paused shows
                        // nothing.
                        if (activity == null || !activity.resumed) {
                            return;
                        }
                        DialogFragment uploader = (DialogFragment) getFragmentManager().findFragmentByTag("uploading");
                        if (uploader != null) {
                            uploader.dismiss();
                        }
                        // The message depends on whether this was a reply (referenceId set) and on
                        // whether the network is usable, giving a connect-first wording when it is
                        // not.
                        String text = (referenceId != null) ?
                                activity.getString(NetworkManager.instance.isNetworkUsable() ? R.string.post_reply_failed : R.string.connect_and_post_reply) :
                                activity.getString(NetworkManager.instance.isNetworkUsable() ? R.string.post_failed : R.string.connect_and_post);
                        FLAlertDialogFragment alert = new FLAlertDialogFragment();
                        alert.setTitle((referenceId != null) ? R.string.post_reply_failed_title : R.string.post_failed_title);
                        alert.message = text;
                        alert.setPositiveButton(R.string.dialog_ok_button);
                        alert.show(getFragmentManager(), "error");
                    }
                });
            }

            @Override
            public final void showRelogin(String service, String userid) {
                // The base class handles the relogin prompt. Here the uploading dialog is closed
                // so it doesn't stay over that prompt.
                super.showRelogin(service, userid);
                // Hide uploader
                flipboardManager.runOnMainThread(new Runnable() {
                    public void run() {
                        DialogFragment uploader = (DialogFragment) getFragmentManager().findFragmentByTag("uploading");
                        if (uploader != null) {
                            uploader.dismiss();
                        }
                    }
                });
            }

            @Override
            protected final FlipboardActivity getActivity() {
                // Supplies the hosting activity to the base observer for its UI.
                return (FlipboardActivity) ComposeFragment.this.getActivity();
            }
        };
        // The "uploading" tag is how every observer callback above finds and dismisses this
        // dialog.
        final FLProgressDialogFragment progress = new FLProgressDialogFragment();
        progress.setMessage(R.string.uploading_url);
        // Cancelling only closes the dialog. The upload or post already started keeps running and
        // still reports to reloginObserver.
        progress.dialogListener = new FLDialogAdapter() {
            @Override
            public final void onCancel(DialogFragment dialog) {
                dialog.dismiss();
            }
        };
        progress.show(getFragmentManager(), "uploading");
        // With an attached image, the upload runs first and compose is called only when it emits.
        // The post carries sharedUrl, the URL that attachImage reserved and paired with this
        // image. The emitted value is only logged.
        if (imageToUpload != null) {
            final String postText = text;
            FlapClient.uploadImage(imageToUpload)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    // A failed upload posts nothing. The progress dialog is closed and an error
                    // alert is shown.
                    log.info("Uploading image failed: %s", e);
                    progress.dismiss();
                    FLAlertDialogFragment alert = new FLAlertDialogFragment();
                    alert.setTitle(R.string.image_upload_failed_title);
                    alert.setMessage(R.string.image_upload_failed_body);
                    alert.setPositiveButton(R.string.dialog_ok_button);
                    alert.show(getFragmentManager(), "error");
                }

                @Override
                public void onNext(Object t) {
                    String url = (String) t;
                    log.debug("Upload successful: %s", url);
                    flipboardManager.compose(referenceId,
                            postText, service, shareTargetsList, sharedUrl, section, reloginObserver);
                }
            });

        } else {
            // With no image attached, the post is sent directly with the current text.
            flipboardManager.compose(referenceId, text, service,
                    shareTargetsList, sharedUrl, section, reloginObserver);
        }
    }

    /**
     * True for a service that supports share targets while none are selected, whether the map is
     * null or empty. For example, a supporting service with an empty map yields true, and one with
     * a single entry yields false. The result decides whether bindAccount fetches a list and
     * whether the target label is shown.
     */
    final boolean needsShareTargets(ConfigService service) {
        return service.supportsShareTargets && (shareTargets == null || shareTargets.isEmpty());
    }


    /**
     * Makes the given account current and rebinds the header, counter, prefilled text and preview.
     * A null account shows only the choose-account prompt and changes no fields. The fetch
     * callbacks below call this again once targets are known, so each step must tolerate repeated
     * calls.
     */
    final void bindAccount(final View rootView, final Account account, Map<String, Object> shareTargets) {
        if (account == null) {
            rootView.findViewById(R.id.shareLogo).setBackgroundResource(R.drawable.generic_login);
            FLTextIntf serviceLabel = (FLTextIntf) rootView.findViewById(R.id.shareService);
            serviceLabel.setText(getResources().getString(R.string.choose_account_title));
        } else {

            // The field service gets the account's service id, and the local ConfigService of the
            // same name hides it for the rest of the method.
            service = account.getService();
            final ConfigService service = flipboardManager.getConfigService(String.valueOf(this.service));
            // Incoming targets are dropped for services without target support. They are replaced
            // further down by a single-entry map.
            if (!service.supportsShareTargets) {
                shareTargets = null;
            }

            // Switching to a different account resets the failure flag and the in-flight marker,
            // so the new account may fetch its own list.
            if (this.account != account) {
                if (shareListRequest != null) {
                    shareListRequest = null;
                }
                shareTargetsFailed = false;
            }

            this.account = account;
            this.shareTargets = shareTargets;

            Account selectedAccount = this.account;
            Map<String, Object> selectedTargets = this.shareTargets;
            Log.mainLog.info("saving selected targets for %s - %s", selectedAccount.getService(), selectedTargets);
            // The selection is saved into the account's meta before the single-entry replacement
            // below, so services without targets store null.
            selectedAccount.meta.selectedShareTargets = selectedTargets;
            selectedAccount.notifyMetaModified();

            // A fetch starts only when targets are needed, none is in flight and none has failed.
            // The last condition stops the rebind inside the callbacks from fetching again and
            // again.
            if (needsShareTargets(service) && shareListRequest == null && !shareTargetsFailed) {
                final Account requestAccount = this.account;
                shareListRequest = flipboardManager.getShareLists(flipboardManager.currentUser, service, new Flap.SectionListObserver() {
                    @Override
                    public final void notifySuccess(final SectionListResult result) {
                        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Results for an account that is no longer bound are ignored.
                                if (requestAccount == ComposeFragment.this.account) {
                                    shareListRequest = null;
                                    Map<String, Object> targets = new ArrayMap<String, Object>();
                                    // Collects items marked _default: all of them when the service
                                    // allows several targets, otherwise only the first. When none
                                    // is marked, the first item is used if it has a name.
                                    if (result.results != null && result.results.size() > 0 && needsShareTargets(service)) {
                                        for (SectionListItem item : result.results) {
                                            if (item._default) {
                                                targets.put(String.valueOf(item.remoteid), item.getName());
                                                if (!service.supportsMultipleSelectedShareTargets) {
                                                    break;
                                                }
                                            }
                                        }
                                        if (targets.size() == 0) {
                                            // no default target found, fall back to the first item
                                            SectionListItem item = result.results.get(0);
                                            if (item.getName() != null) {
                                                targets.put(String.valueOf(item.remoteid), item.getName());
                                            }
                                        }
                                    }
                                    // An empty result marks the fetch as failed, so the rebind
                                    // below won't start another request.
                                    if (targets.isEmpty()) {
                                        log.info("unable to fetch share targets for %s: %s", service.getName(), result);
                                        shareTargetsFailed = true;
                                    }
                                    View rootView = ComposeFragment.this.getView();
                                    if (rootView != null) {
                                        // Rebinding with the found targets makes needsShareTargets
                                        // false, so the header shows them and the send button
                                        // re-enables once shareListRequest is null.
                                        bindAccount(rootView, ComposeFragment.this.account, targets);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public final void notifyFailure(final String message) {
                        log.info("failed to fetch share targets for %s: %s", service.getName(), message);
                        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failure for the still-bound account clears the marker, sets
                                // the failed flag and rebinds with no targets, leaving the header
                                // without a target label.
                                if (requestAccount == ComposeFragment.this.account) {
                                    shareListRequest = null;
                                    shareTargetsFailed = true;
                                    View rootView = ComposeFragment.this.getView();
                                    if (rootView != null) {
                                        bindAccount(rootView, ComposeFragment.this.account, null);
                                    }

                                }
                            }
                        });
                    }
                });
            }

            ImageView shareLogo = (ImageView) rootView.findViewById(R.id.shareLogo);
            // Loads the profile image, showing the generic login drawable until it arrives or if
            // it fails.
            Load.newLoader((FlipboardActivity) getActivity()).load(account.userService.getProfileImage()).setPlaceholderRes(R.drawable.generic_login).into(shareLogo);

            FLTextIntf name = (FLTextIntf) rootView.findViewById(R.id.shareName);
            name.setText(account.getName());

            FLTextIntf serviceLabel = (FLTextIntf) rootView.findViewById(R.id.shareService);
            serviceLabel.setText(account.getService());

            String serviceName = service.getName();
            // needsShareTargets being false here means shareTargets is non-null and non-empty, so
            // reading the first entry is sound. One target shows its name; several show the count
            // and the plural name, such as "3 " followed by that name, after the share_to string.
            if (service.supportsShareTargets) {
                // append selected targets to service name
                if (!needsShareTargets(service)) {
                    String targetsLabel;
                    if (this.shareTargets.size() == 1) {
                        targetsLabel = this.shareTargets.entrySet().iterator().next().getValue().toString();
                    } else {
                        targetsLabel = Format.format("%d %s", this.shareTargets.size(), service.pluralShareTargetDisplayName());
                    }
                    assert targetsLabel != null;
                    serviceName += Format.format("%s%s", getResources().getString(R.string.share_to), targetsLabel);
                }
            } else {
                // Services without targets post to the service itself, so the map holds the
                // service id as both key and value.
                Map<String, Object> targets = new ArrayMap<String, Object>();
                targets.put(service.id, service.id);
                this.shareTargets = targets;
            }

            serviceLabel.setText(serviceName);

            //Progress
            rootView.findViewById(R.id.shareProgress).setVisibility(shareListRequest != null ? View.VISIBLE : View.GONE);


            // The character counter appears only for twitter, weibo, qzone and tcweibo. It fades
            // over 700 ms and only when its visibility actually changes.
            View charLimitView = rootView.findViewById(R.id.charCount);
            if ("twitter".equals(account.getService()) ||
                    "weibo".equals(account.getService()) ||
                    "qzone".equals(account.getService()) ||
                    "tcweibo".equals(account.getService())) {
                if (charLimitView.getVisibility() == View.GONE) {
                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(700);
                    animation.setFillAfter(true);
                    charLimitView.startAnimation(animation);
                    charLimitView.setVisibility(View.VISIBLE);
                }
            } else {
                if (charLimitView.getVisibility() == View.VISIBLE) {
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(700);
                    animation.setFillAfter(true);
                    charLimitView.startAnimation(animation);
                    charLimitView.setVisibility(View.GONE);
                }
            }


            TextView editText = (TextView) rootView.findViewById(R.id.textField);
            // While the text is not the user's own, a default replaces it: Twitter gets the
            // reference text or the shared URL, Weibo gets the referencing string with the title
            // (or "" without one), and others get sharedText. textEdited is reset afterwards
            // because setText fires the text watcher, which sets it true.
            if (!textEdited) {
                if ("twitter".equals(account.getService())) {
                    if (referenceId != null) {
                        editText.setText(buildReferenceText());
                    } else if (sharedUrl != null) {
                        editText.setText(sharedUrl);
                    }
                } else if ("weibo".equals(account.getService())) {
                    String title = (referenceTitle != null) ? referenceTitle : "";
                    editText.setText(Format.format(getResources().getString(R.string.compose_weibo_referencing), title));
                } else {
                    editText.setText(sharedText);
                }
                textEdited = false;
            } else {
                // Once edited, only Twitter text is touched. With a reference, an empty box gets
                // the reference text, and a text without any http or https link gets referenceLink
                // appended after a single space. Without a reference, sharedUrl is appended if it
                // is missing.
                String text = "" + editText.getText();
                if (referenceId != null) {
                    if ("twitter".equals(account.getService())) {
                        // User has started editing but there is still no text. Add the reference text
                        if (text.length() == 0) {
                            editText.setText(buildReferenceText());
                        } else if (referenceLink != null && !text.contains("http://") && !text.contains("https://")) {
                            // User has some text. Don't overwrite it. Just append the link to status.
                            String format = (text.endsWith(" ")) ? "%s%s" : "%s %s";
                            editText.setText(Format.format(format, editText.getText(), referenceLink));
                        }
                    }
                } else if (sharedUrl != null && "twitter".equals(account.getService())) {
                    if (!text.contains(sharedUrl)) {
                        if (!text.endsWith(" ")) {
                            editText.append(" ");
                        }
                        editText.append(sharedUrl);
                    }
                }
            }

            // The hint comes from the bound service's config.
            String placeholderText = flipboardManager.getConfigService(String.valueOf(account.getService())).shareItemPlaceholderString();
            editText.setHint(placeholderText == null ? null : placeholderText);

            // The counter and preview are refreshed for the new account's limits and preview
            // rules.
            updateCharCount(rootView);

            updateReferenceView(rootView);
        }
    }

    private String buildReferenceText() {
        assert referenceId != null;

        String quote = "";
        if ("twitter".equals(referenceService) && referenceAuthor != null && referenceTitle != null) {
            quote = Format.format("RT @%s: %s", referenceAuthor, referenceTitle);
        } else if (referenceTitle != null && referenceLink != null) {
            quote = referenceTitle;
            if (!quote.contains(referenceLink)) {
                // Avoids a double space when the title already ends with one.
                String format = (quote.endsWith(" ")) ? "%s%s" : "%s %s";
                quote = Format.format(format, quote, referenceLink);
            }
        } else if (referenceLink != null) {
            quote = referenceLink;
        }

        return quote;
    }

    private void updateSendButton(View rootView) {

        // Recomputed from the live text each time the counter or preview updates.
        Button sendButton = (Button) rootView.findViewById(R.id.sendButton);
        TextView editText = (TextView) rootView.findViewById(R.id.textField);
        int textCount = editText.getText().length();
        if (account != null && "twitter".equals(account.getService())) {
            // For Twitter the reference link is counted at its shortened length.
            textCount = countUrlAwareLength(editText.getText().toString());
        }
        boolean enabled;
        if (account != null && account.getService() != null) {
            if (account.getService().equals("twitter")
                    || account.getService().equals("tcweibo")
                    || account.getService().equals("qzone")) {
                // Twitter, tcweibo and qzone require 1 to 140 counted characters: 140 enables the
                // button and 141 disables it. tcweibo and qzone use the raw length.
                enabled = textCount > 0 && textCount <= 140;
            } else if (account.getService().equals("weibo")) {
                int weighted = weightedLength(editText.getText());
                // Weibo uses the weighted length, and a shared URL overrides it, so with a URL
                // even empty or over-long text can be sent.
                enabled = (weighted > 0 && weighted <= 140) || sharedUrl != null;
            } else {
                // Other services need either some text or a shared URL.
                enabled = textCount > 0 || sharedUrl != null;
            }

        } else {
            enabled = false;
        }

        // Sending is held back while a share list fetch is pending, so a post can't go out before
        // its targets are chosen.
        sendButton.setEnabled(enabled && shareListRequest == null);
    }

    final void updateCharCount(View rootView) {
        // For Twitter and Weibo the same length rules apply as in updateSendButton.
        CharSequence charSequence = ((TextView) rootView.findViewById(R.id.textField)).getText();
        int length = charSequence.length();
        TextView charLimitView = (TextView) rootView.findViewById(R.id.charCount);
        if (account != null && "twitter".equals(account.getService())) {
            length = countUrlAwareLength(charSequence.toString());
        }
        if (account != null && "weibo".equals(account.getService())) {
            length = weightedLength(charSequence);
        }
        // Shows the remaining budget. For example, a counted length of 150 shows "-10" in the
        // warning colour, while 140 shows "0" in grey.
        charLimitView.setText(String.valueOf(140 - length));
        if (length > 140) {
            charLimitView.setTextColor(getResources().getColor(R.color.badge_background_light));
        } else {
            charLimitView.setTextColor(getResources().getColor(R.color.textLightGray));
        }
        // Keeps the send button in step with the counter.
        updateSendButton(rootView);
    }

    final void updateReferenceView(View rootView) {
        FLTextView referenceView = (FLTextView) rootView.findViewById(R.id.referenceText);
        ImageView referenceImage = (ImageView) rootView.findViewById(R.id.referenceImage);
        // The preview shows sharedUrl for every case except a bound Twitter account, whose link
        // sits in the text itself.
        if (sharedUrl != null && (account == null || !account.getService().equals("twitter"))) {
            // A hidden preview gets the URL and fades in together with its image.
            if (referenceView.getVisibility() == View.GONE) {
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(700);
                animation.setFillAfter(true);
                referenceView.setText(sharedUrl);
                referenceView.startAnimation(animation);
                referenceView.setVisibility(View.VISIBLE);
                referenceImage.startAnimation(animation);
                referenceImage.setVisibility(View.VISIBLE);
            } else {
                // A visible preview showing a different URL fades out, and the text is swapped
                // when the animation ends. The check there skips a swap that is already done.
                if (!sharedUrl.equals(referenceView.getText())) {
                    final String newText = sharedUrl;
                    final FLTextView textView = (FLTextView) rootView.findViewById(R.id.referenceText);

                    Animation animation1 = new AlphaAnimation(1.0f, 0.0f);
                    animation1.setDuration(700);
                    animation1.setFillAfter(true);

                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (!textView.getText().toString().equals(newText)) {
                                textView.setText(newText);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    textView.startAnimation(animation1);
                }
            }
        } else {
            // Without a URL, or on Twitter, a visible preview fades out and is hidden.
            if (referenceView.getVisibility() == View.VISIBLE) {
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(700);
                animation.setFillAfter(true);
                referenceView.startAnimation(animation);
                referenceView.setVisibility(View.GONE);
                referenceImage.startAnimation(animation);
                referenceImage.setVisibility(View.GONE);
            }

        }

        // The send rules depend on sharedUrl, so the button is rechecked here too.
        updateSendButton(rootView);
    }

    /**
     * Handles the three sub-screens by request code: 7801 account chooser, 7802 camera, 7803
     * gallery. Any result other than RESULT_OK is ignored for all of them.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String path = null;
        if (requestCode == 7802) {
            log.debug("Picture taken, using path %s", photoPath);
            // The camera was given photoPath as its output, so the image is read from there.
            path = photoPath;
        } else if (requestCode == 7803) {
            path = FlipboardUtil.getPathFromUri(data.getData(), getActivity());
            log.info("Selected image with path: " + path);
            // A gallery pick must resolve to a path outside this app's data directory. Otherwise
            // an error toast is shown and nothing is attached.
            if (path == null || isAppDataPath(path)) {
                FlipboardActivity activity = (FlipboardActivity) getActivity();
                if (activity != null) {
                    FLToast.showError(activity, activity.getString(R.string.share_picture_failed));
                }
                return;
            }
        }
        if (path != null) {
            attachImage(path);
        }
        // The chooser returns a service key and targets. Accounts are reloaded and the matching
        // one is bound with the returned targets; no match leaves the current binding.
        if (requestCode == 7801 && data != null) {
            String accountId = data.getStringExtra("flipboard.extra.selectedAccount");
            Map<String, Object> shareTargets = ShareHelper.getSelectedShareTargets(data);

            if (accountId != null) {
                accounts = loadAccounts();
                for (Account account : accounts) {
                    if (account.getServiceKey().equals(accountId)) {
                        bindAccount(getView(), account, shareTargets);
                        break;
                    }
                }
            }
        }
    }

    private void attachImage(String path) {
        // A spinner shows while the image is cached and a URL is reserved.
        View rootView = getView();
        if (rootView != null) {
            rootView.findViewById(R.id.imageProgress).setVisibility(View.VISIBLE);
        }
        // The image is cached through ShareHelper first. A null result stops here and hides the
        // spinner.
        String compressedPath = ShareHelper.cacheShareImage(getActivity(), path);
        if (compressedPath == null) {
            if (rootView != null) {
                rootView.findViewById(R.id.imageProgress).setVisibility(View.GONE);
            }
            return;
        }

        // A URL is reserved before any upload, so it can be shown and typed into the post while
        // the image is still local.
        flipboardManager.reserveUrl(new Flap.TypedResultObserver() {
            @Override
            public final void notifySuccess(final Object data) {
                final Map response = (Map) data;
                log.debug("reserve url successful: %s", response);
                flipboardManager.runOnMainThread(new Runnable() {
                    public void run() {
                        // The reserved URL from the "result" key becomes sharedUrl and is paired
                        // with the cached image. send uploads that image.
                        sharedUrl = JavaUtil.getString(response, "result");
                        imageToUpload = new ImageToUpload(compressedPath, sharedUrl);

                        View rootView = getView();
                        if (rootView != null) {
                            updateReferenceView(rootView);
                            rootView.findViewById(R.id.imageProgress).setVisibility(View.GONE);
                            TextView editText = (TextView) rootView.findViewById(R.id.textField);
                            // Twitter needs the link in the text itself, so it is appended after a
                            // space.
                            if ("twitter".equals(service)) {
                                editText.append(" " + sharedUrl);
                            }
                        }
                    }
                });
            }

            @Override
            public final void notifyFailure(String message) {
                log.info("reserve url failed: %s", message);
                FlipboardActivity activity = ((FlipboardActivity) getActivity());
                // A failure that arrives while the activity is gone or paused shows nothing, and
                // the spinner is left as is.
                if (activity == null || !activity.resumed) {
                    return;
                }
                flipboardManager.runOnMainThread(new Runnable() {
                    public void run() {
                        View rootView = getView();
                        if (rootView != null) {
                            rootView.findViewById(R.id.imageProgress).setVisibility(View.GONE);
                        }
                        FLAlertDialogFragment alert = new FLAlertDialogFragment();
                        alert.setTitle(R.string.upload_url_failed_title);
                        alert.setMessage(R.string.upload_url_failed_body);
                        alert.setPositiveButton(R.string.dialog_ok_button);
                        FragmentManager fragmentManager = ComposeFragment.this.getFragmentManager();
                        // The alert is skipped when the fragment is no longer attached to a
                        // manager.
                        if (fragmentManager != null) {
                            alert.show(fragmentManager, "error");
                        }
                    }
                });
            }
        });
    }

    private boolean isAppDataPath(String path) {
        // Without an activity the check returns false.
        Context context = (Context) getActivity();
        if (context == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." and symbolic links before comparing. A path matches
            // when it equals the data dir or lies under the data dir plus a separator, so
            // "/data/data/app/files/x" matches while "/data/data/appx" does not.
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that can't be resolved is reported as inside the data dir, so callers refuse
            // it.
            return true;
        }
    }

    /**
     * Reports typed text only when the box is non-empty and its content counts as the user's own.
     * Prefilled defaults don't count.
     */
    final boolean hasTypedText() {
        if (getView() == null) {
            return false;
        }
        CharSequence text = ((TextView) getView().findViewById(R.id.textField)).getText();
        return text != null && text.length() > 0 && textEdited;
    }

    private int countUrlAwareLength(String text) {
        // If the text holds referenceLink, its length is swapped for the configured shortened
        // length. For example, a 60-character text holding a 40-character link, with a configured
        // count of 23, counts 43.
        int count = text.length();
        if (referenceLink != null && text.contains(referenceLink)) {
            count -= referenceLink.length();
            count += FlipboardManager.sharedInstance.getConfigSettings().ShortenedURLCharacterCount;
        }
        return count;
    }

    /**
     * Counts length of text but treats ASCII characters as 0.5 count
     *
     * @param str String to measure length
     * @return Length of String
     */
    private static int weightedLength(CharSequence str) {

        // Math.round rounds halves up. For example, "hello" gives 2.5, counted as 3. Two non-ASCII
        // characters count 2, and characters 0 and 127 also count a full 1.
        double len = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch > 0 && ch < 127) {
                len += 0.5;
            } else {
                len += 1.0;
            }
        }
        return (int) Math.round(len);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each handled item returns true. Unknown items fall through to false at the end.
        if (menuItem.getItemId() == R.id.choose_account) {
            chooseAccount();
            return true;
        } else if (menuItem.getItemId() == R.id.take_picture) {
            // Without an external cache path there is nowhere for the camera to write, so an error
            // toast is shown instead.
            if (photoPath == null) {
                FlipboardActivity activity = ((FlipboardActivity) getActivity());
                if (activity != null) {
                    FLToast.showError(activity, activity.getString(R.string.take_picture_failed));
                }
                return true;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            log.debug("Starting camera with output path %s", photoPath);
            File photo = new File(photoPath);
            // Any earlier capture is deleted so that after the camera returns the file holds only
            // the new photo.
            if (photo.exists()) {
                photo.delete();
            }
            // The camera writes to photoPath, which onActivityResult reads under request code
            // 7802.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            startActivityForResult(intent, 7802);
            return true;
        } else if (menuItem.getItemId() == R.id.share_picture) {
            // Opens any content picker for images. The pick returns under request code 7803.
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 7803);
            return true;
        } else if (menuItem.getItemId() == R.id.shorten_url) {
            // URLs are collected from the current text, with 21 passed to the extractor as given.
            // sharedUrl is added even when it is not in the text, in which case its replacement
            // has no effect.
            final TextView textView = (TextView) getView().findViewById(R.id.textField);
            String originalText = String.valueOf(textView.getText());
            Set<String> stringSet = AndroidUtil.extractUrls(originalText, 21);
            if (sharedUrl != null) {
                stringSet.add(sharedUrl);
            }
            if (!stringSet.isEmpty()) {
                final String text = textView.getText().toString();
                // On the io scheduler, flatMap shortens each URL, toList gathers the responses,
                // and map replaces every long URL with its short form in the text captured at tap
                // time. The chain is bound to this fragment's lifecycle and delivers on the main
                // thread.
                Observable progressObs = Observable.from(stringSet)
                        .subscribeOn(Schedulers.io())

                        // Shorten each url
                        .flatMap(new Func1() {
                            @Override
                            public Object call(Object url) {
                                return FlapClient.getNetwork().shortenURL((String) url);
                            }
                        })

                        // Make a list
                        .toList()

                        // Replace urls in original descriptionText
                        .map(new Func1() {
                            @Override
                            public Object call(Object responses) {
                                String d = text;
                                // Responses without a long URL are skipped, so their URLs stay
                                // unchanged.
                                for (ShortenURLResponse shortenURLResponse : (List<ShortenURLResponse>) responses) {
                                    if (shortenURLResponse.getLongUrl() != null) {
                                        d = d.replace(shortenURLResponse.getLongUrl(), shortenURLResponse.result);
                                    }
                                }

                                return d;
                            }
                        })
                        .compose(BindTransformer.bindFragment(this))
                        .observeOn(AndroidSchedulers.mainThread());

                // The progress dialog is delayed, so a quick shortening may finish without showing
                // it.
                FlipboardActivity.ProgressDialogParams progressFlipboardActivity = ((FlipboardActivity) getActivity()).newProgressDialogParams();
                progressFlipboardActivity.delayed = true;

                // Any failure shows a toast and leaves the text as it was. Success replaces the
                // whole box, so typing done while the request ran is lost.
                progressObs.compose(progressFlipboardActivity.progressTransformer()).doOnError(new Action1() {
                    @Override
                    public void call(Object throwable) {
                        FlipboardActivity activity = (FlipboardActivity) getActivity();
                        if (activity != null) {
                            FLToast.showError(activity, activity.getString(R.string.shorten_url_failed));
                        }
                    }
                }).doOnNext(new Action1() {
                    @Override
                    public void call(Object response) {
                        textView.setText((String) response);
                    }
                }).subscribe(new ObserverAdapter());
            }
            return true;
        }
        else if (menuItem.getItemId() ==R.id.compose_title){
            ((ComposeActivity)getActivity()).showDataLossDialog( new Runnable() {
                @Override
                public void run() {
                    // Runs only after the user confirms the data-loss dialog. It clears the text,
                    // makes the box replaceable again, and drops the reference link and shared
                    // URL, so updateReferenceView hides the preview.
                    final ComposeFragment fragment=ComposeFragment.this;
                    final TextView textView = (TextView) getView().findViewById(R.id.textField);
                    fragment.flipboardManager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            //reset
                            textView.setText("");
                            fragment.textEdited = false;
                            fragment.referenceLink = null;
                            fragment.sharedUrl = null;
                            fragment.updateReferenceView(fragment.getView());
                        }
                    });
                }
            });
            return true;

        }
        // Returning false leaves other menu items to the rest of the menu handling.
        return false;
    }
}
