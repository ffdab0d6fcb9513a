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
import com.google.android.gms.common.internal.zzab;
import com.google.android.gms.internal.zzqi;
import com.google.android.gms.plus.Plus;

import flipboard.util.AccountHelper;

import java.io.IOException;

import rx.subjects.PublishSubject;

/**
 * Wraps one Play services client used for sign-in, saved credentials and the credential hint
 * picker. Results are pushed through the two subjects rather than returned, because most outcomes
 * arrive later via activity results.
 */
public class GoogleApiHelper {
    /**
     * Emits either a credential, or a signInHints pair with a null credential when the hint picker
     * could not be started.
     */
    public final PublishSubject<Pair<CredentialResultType, AccountHelper.UserCredential>> credentialResults = PublishSubject.create();

    /**
     * Emits null on success and on failure alike, so subscribers only learn that an attempt has
     * finished.
     */
    public final PublishSubject<Void> signInResults = PublishSubject.create();

    public final int resolutionRequestCode;
    public final int hintRequestCode;
    public GoogleApiClient apiClient;
    public final int signInRequestCode;
    public String accessToken;
    public GoogleSignInAccount signedInAccount;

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

    /**
     * If Play services is unavailable, failCallback runs and the constructor returns early,
     * leaving apiClient null; requestCredentialHints checks for this. failCallback also runs on
     * any later connection failure.
     */
    public GoogleApiHelper(FragmentActivity fragmentActivity, final Runnable failCallback) {
        // These three fixed codes let the activity's result handler tell the flows apart: 128 is
        // sign-in, 129 is resolution and 130 is hints.
        signInRequestCode = 128;
        hintRequestCode = 130;
        resolutionRequestCode = 129;
        // Any value other than 0 (ConnectionResult.SUCCESS) counts as unavailable, including
        // states the user could resolve.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(fragmentActivity) != 0) {
            failCallback.run();
            return;
        }
        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public final void onConnectionFailed(ConnectionResult connectionResult) {
                failCallback.run();
            }
        };
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.d);
        optionsBuilder.a.add(GoogleSignInOptions.b);
        GoogleSignInOptions options = optionsBuilder.b().build();
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(fragmentActivity);
        zzqi autoManageActivity = new zzqi(fragmentActivity);
        zzab.b(true, "clientId must be non-negative");
        // let the activity manage the client's connection
        clientBuilder.b = 0;
        clientBuilder.c = connectionFailedListener;
        clientBuilder.a = autoManageActivity;
        apiClient = clientBuilder.addApi(Auth.e).addApi(Auth.f, options).addApi(Plus.c).build();
    }

    public final void signOut(Context context) {
        if (apiClient.i()) {
            Auth.k.signOut(apiClient);
        }
        // The token is cleared even when the call on it throws; failures are only printed.
        if (accessToken != null) {
            try {
                GoogleAuthUtil.a(context, accessToken);
            } catch (GoogleAuthException | IOException e) {
                e.printStackTrace();
            }
            accessToken = null;
        }
    }

    /**
     * Returns false when there is no client or the picker intent cannot be sent. True only means
     * the picker was launched; the chosen hint comes back to the activity under requestCode.
     */
    public final boolean requestCredentialHints(Activity activity, boolean showAddAccount, int requestCode) {
        if (apiClient == null) {
            return false;
        }
        HintRequest.Builder builder = new HintRequest.Builder();
        CredentialPickerConfig.Builder builder2 = new CredentialPickerConfig.Builder();
        builder2.b = showAddAccount;
        builder2.a = true;
        builder.d = zzab.a(builder2.build());
        builder.a = true;
        builder.c = new String[]{"https://accounts.google.com"};
        if (builder.c == null) {
            builder.c = new String[0];
        }
        if (!builder.a && !builder.b && builder.c.length == 0) {
            throw new IllegalStateException("At least one authentication method must be specified");
        }
        HintRequest hintRequest = new HintRequest(builder, (byte) 0);
        PendingIntent intent = Auth.i.getHintPickerIntent(apiClient, hintRequest);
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
     * the first entry of credential.e, or is null when that list is empty.
     */
    public static AccountHelper.UserCredential credentialFromIntent(Intent intent) {
        Credential credential;
        if (intent != null) {
            credential = (Credential) intent.getParcelableExtra("com.google.android.gms.credentials.Credential");
        } else {
            credential = null;
        }
        if (credential == null) {
            return null;
        }
        return new AccountHelper.UserCredential(credential.b, credential.c, credential.f, credential.e.isEmpty() ? null : credential.e.get(0).c, true);
    }
}
