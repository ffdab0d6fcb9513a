// Stand-in for Smart Lock for Passwords (play-services-auth,
// com.google.android.gms.auth.api.credentials): how the hint picker looks.
package com.google.android.gms.auth.api.credentials;

public final class CredentialPickerConfig {
    private CredentialPickerConfig() {
    }

    public static final class Builder {
        public Builder setShowAddAccountButton(boolean show) {
            return this;
        }

        public Builder setShowCancelButton(boolean show) {
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig();
        }
    }
}
