// Stand-in for Google Play services (play-services-basement, com.google.android.gms.common): thrown
// when Play services are missing. The stand-ins of this folder never throw it.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    private GooglePlayServicesNotAvailableException() {
    }
}
