// Stand-in for Google Play services (play-services-basement, com.google.android.gms.common): thrown
// when Play services need an update. The stand-ins of this folder never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    private GooglePlayServicesRepairableException() {
    }
}
