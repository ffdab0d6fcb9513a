// Stand-in for Google Play services (play-services-basement, com.google.android.gms.common): the
// reason a GoogleApiClient failed to connect. The stand-in client never fails, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
