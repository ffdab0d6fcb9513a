// Stand-in for Google Play services (play-services-base, com.google.android.gms.common.api): names
// an API a GoogleApiClient is built with; O is the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
