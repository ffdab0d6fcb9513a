// Stand-in for Smart Lock for Passwords (play-services-auth,
// com.google.android.gms.auth.api.credentials). There is no saved credential (status 4, sign-in
// required) unless a test handed one over with handOver; saving is declined as by a user who says
// no (status 16, cancelled); the hint picker is an activity that nothing answers but a test.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class CredentialsApi {
    private static Credential saved;

    /** For tests: the credential Smart Lock has saved from now on; a null id takes it back. */
    public static void handOver(String id, String password) {
        saved = id == null ? null : new Credential(id, password);
    }

    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        final Credential credential = saved;
        return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return credential;
            }

            @Override
            public Status getStatus() {
                return new Status(credential != null ? 0 : 4);
            }
        });
    }

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        return new PendingResult<>(new Status(16));
    }

    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        Intent intent = new Intent("com.google.android.gms.auth.api.credentials.HINT_PICKER");
        return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
