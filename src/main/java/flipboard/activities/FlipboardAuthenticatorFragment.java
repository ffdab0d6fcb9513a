/*
 * Runs a device authorization from a URI, taken either from the fragment's arguments when its view
 * is first built or from a barcode scan whose result arrives in onActivityResult. Both paths go
 * through handleAuthUri, which checks the URI's scheme and host, checks the network, sends the
 * token on a background thread and shows a success or failure dialog on the main thread. The scan
 * itself is started by the click listener that the generated view binder attaches.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import flipboard.gui.dialog.FLAlertDialog;
import flipboard.io.NetworkManager;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlapClient;
import flipboard.toolbox.JavaUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FlipboardAuthenticatorFragment extends FlipboardFragment {
    private static final String EXTRA_TOKEN_URI = "extra_token_uri";

    public static FlipboardAuthenticatorFragment newInstance(Uri tokenUri) {
        FlipboardAuthenticatorFragment fragment = new FlipboardAuthenticatorFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_TOKEN_URI, tokenUri);
        fragment.setArguments(arguments);

        return fragment;
    }

    private Uri tokenUri;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the host passed no token; onCreateView then only shows the view and waits for
        // a scan.
        tokenUri = (Uri) getArguments().get(EXTRA_TOKEN_URI);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130903222, container, false);
        // Runs the generated view binder, which attaches the scan click listener.
        ButterKnife.bind(this, view);

        if (tokenUri != null) {
            handleAuthUri(getActivity(), tokenUri);
            tokenUri = null;

            // Clear the arguments so the token is not handled again when the view is recreated.
            getArguments().clear();
        }

        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // parseActivityResult returns null for results that do not carry the scanner's request
        // code, and empty contents, as from a cancelled scan, are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && !JavaUtil.isEmpty(scanResult.getContents())) {
            String authUriContents = scanResult.getContents();
            handleAuthUri(getActivity(), Uri.parse(authUriContents));
            // Drops any pending argument token so only the scanned URI is handled.
            tokenUri = null;
        }
    }

    private static void handleAuthUri(final Context context, Uri authUri) {
        if (!"flipboard".equals(authUri.getScheme()) || !"authorize".equals(authUri.getHost())) {
            new FLAlertDialog.Builder(context)
                    .setTitle(2131427994)
                    .setMessage(2131427993)
                    .setPositiveButton(2131427922, null)
                    .show();
            return;
        }

        // When offline, no request is made and only an error dialog is shown.
        if (!NetworkManager.instance.isNetworkUsable()) {
            new FLAlertDialog.Builder(context)
                    .setTitle(2131427992)
                    .setMessage(2131427635)
                    .setPositiveButton(2131427922, null)
                    .show();
        } else {
            String tokenValue = authUri.getQueryParameter("token");

            // The request runs on the IO scheduler and its result is observed on the main thread,
            // so the dialogs below are built on the UI thread.
            FlapClient.getNetwork().authorizeToken(tokenValue)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(new Func1() {
                        @Override
                        public Object call(Object ignored) {
                            // Falls back to an empty result, which reports no success.
                            return new FlapObjectResult<>();
                        }
                    })
                    .subscribe(new Action1<FlapObjectResult<?>>() {
                        @Override
                        public void call(FlapObjectResult<?> result) {
                            // success is false both for a rejected token and, through the error
                            // fallback, for any failed request, so both cases show the same
                            // failure dialog.
                            if (result.success) {
                                new FLAlertDialog.Builder(context)
                                        .setTitle(2131427995)
                                        .setPositiveButton(2131427922, null)
                                        .show();
                            } else {
                                new FLAlertDialog.Builder(context)
                                        .setTitle(2131427992)
                                        .setMessage(2131427991)
                                        .setPositiveButton(2131427922, null)
                                        .show();
                            }
                        }
                    });
        }
    }
}
