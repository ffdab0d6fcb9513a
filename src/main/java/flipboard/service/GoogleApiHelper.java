/*
 * Wraps a Google Play services client that is set up for saved credentials, Google sign-in with
 * email and profile, and the Plus API, and it routes the results of those flows. The constructor
 * builds the client only when Play services is usable. Otherwise it runs the fail callback and
 * leaves apiClient null, which signOut and requestCredentialHints check before doing anything.
 * Pickers and resolutions report back to the activity under the fixed request codes. There,
 * getUserCredential turns the returned intent into a UserCredential, while the companion callback
 * classes push outcomes into credentialResults and signInResults.
 */
package flipboard.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import flipboard.util.AccountHelper;

import java.io.IOException;

import rx.subjects.PublishSubject;

public class GoogleApiHelper {
    /**
     * Emits a (credential, user credential) pair when a saved credential is found, and
     * (signInHints, null) when the hint picker could not be shown. Being a PublishSubject, it only
     * reaches subscribers that are present when it emits.
     */
    public final PublishSubject<Pair<CredentialResultType, AccountHelper.UserCredential>> credentialResults = PublishSubject.create();

    /**
     * Receives null for every sign-in outcome, success or failure, so an emission marks completion
     * rather than carrying a result.
     */
    public final PublishSubject<Object> signInResults = PublishSubject.create();

    public final int saveRequestCode;
    public final int hintRequestCode;
    /**
     * Stays null when Play services is unavailable, because it is only assigned at the end of the
     * constructor.
     */
    public GoogleApiClient apiClient;
    public final int credentialRequestCode;
    public String accessToken;
    public GoogleSignInAccount signInAccount;

    public enum CredentialResultType {
        credential,
        signInHints
    }

    public interface CredentialResultCallback {
        void onCredential(AccountHelper.UserCredential userCredential);

        void onNoCredential();
    }

    public interface AccessTokenResultHandler {
        void handleIntent(Intent intent);

        void handleToken(String str);
    }

    public GoogleApiHelper(FragmentActivity fragmentActivity, final Runnable failCallback) {
        // These three fixed codes let the activity's result handler tell the flows apart: 128 is
        // a picked saved credential, 129 is the save resolution and 130 is hints.
        credentialRequestCode = 128;
        hintRequestCode = 130;
        saveRequestCode = 129;
        // Any availability result other than 0 (success) stops setup here, so apiClient stays null
        // and no client is auto-managed.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(fragmentActivity) != 0) {
            failCallback.run();
            return;
        }
        // The same listener also receives failures of the auto-managed connection, so failCallback
        // can run after construction as well.
        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public final void onConnectionFailed(ConnectionResult connectionResult) {
                failCallback.run();
            }
        };
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().build();
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(fragmentActivity);
        // let the activity manage the client's connection
        clientBuilder.enableAutoManage(fragmentActivity, 0, connectionFailedListener);
        apiClient = clientBuilder.addApi(Auth.CREDENTIALS_API).addApi(Auth.GOOGLE_SIGN_IN_API, options).addApi(Plus.API).build();
    }

    public final void signOut(Context context) {
        // Sign-out is skipped when the client is missing or not connected, but the cached token is
        // still cleared below.
        if (apiClient != null && apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(apiClient);
        }
        if (accessToken != null) {
            try {
                GoogleAuthUtil.clearToken(context, accessToken);
            } catch (GoogleAuthException | IOException e) {
                e.printStackTrace();
            }
            accessToken = null;
        }
    }

    /**
     * Returns false when there is no client or the picker intent could not be sent. True means the
     * picker was started, and the user's choice comes back to the activity's result handler under
     * requestCode.
     */
    public final boolean requestCredentialHints(Activity activity, boolean showAddAccount, int requestCode) {
        if (apiClient == null) {
            return false;
        }
        HintRequest.Builder builder = new HintRequest.Builder();
        CredentialPickerConfig.Builder pickerConfigBuilder = new CredentialPickerConfig.Builder();
        pickerConfigBuilder.setShowAddAccountButton(showAddAccount);
        pickerConfigBuilder.setShowCancelButton(true);
        builder.setHintPickerConfig(pickerConfigBuilder.build());
        builder.setEmailAddressIdentifierSupported(true);
        // Limits hints to Google accounts, with email addresses allowed as identifiers.
        builder.setAccountTypes("https://accounts.google.com");
        HintRequest hintRequest = builder.build();
        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest);
        boolean started = true;
        try {
            activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            started = false;
        }
        return started;
    }

    /**
     * Returns null for a null intent or a missing credential extra. The fourth value is taken from
     * the first of the credential's ID tokens, or is null when it has none.
     */
    public static AccountHelper.UserCredential getUserCredential(Intent intent) {
        Credential credential;
        if (intent != null) {
            credential = (Credential) intent.getParcelableExtra("com.google.android.gms.credentials.Credential");
        } else {
            credential = null;
        }
        if (credential == null) {
            return null;
        }
        return new AccountHelper.UserCredential(credential.getId(), credential.getName(), credential.getPassword(), credential.getIdTokens().isEmpty() ? null : credential.getIdTokens().get(0).getIdToken(), true);
    }
}
