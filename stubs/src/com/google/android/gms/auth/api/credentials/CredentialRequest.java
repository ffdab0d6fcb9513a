// Stand-in for Smart Lock for Passwords (play-services-auth,
// com.google.android.gms.auth.api.credentials): which saved credentials are asked for.
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {
    private CredentialRequest() {
    }

    public static final class Builder {
        public Builder setPasswordLoginSupported(boolean supported) {
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest();
        }
    }
}
