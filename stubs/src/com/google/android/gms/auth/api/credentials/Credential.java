// Stand-in for Smart Lock for Passwords (play-services-auth,
// com.google.android.gms.auth.api.credentials): a saved sign-in.
package com.google.android.gms.auth.api.credentials;

import java.util.Collections;
import java.util.List;

public class Credential {
    private final String id;
    private final String password;

    Credential(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    /** Stand-in credentials carry no display name. */
    public String getName() {
        return null;
    }

    public String getPassword() {
        return password;
    }

    /** Stand-in credentials carry no ID tokens. */
    public List<IdToken> getIdTokens() {
        return Collections.emptyList();
    }

    public static final class Builder {
        private final String id;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, password);
        }
    }
}
