// Stand-in for Google+ (play-services-plus, com.google.android.gms.plus): the API a GoogleApiClient
// can be built with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api<Void> API = new Api<>();

    private Plus() {
    }
}
