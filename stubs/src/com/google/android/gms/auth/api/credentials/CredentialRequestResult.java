// Stand-in for Smart Lock for Passwords (play-services-auth,
// com.google.android.gms.auth.api.credentials): the outcome of a credential request.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result {
    Credential getCredential();
}
