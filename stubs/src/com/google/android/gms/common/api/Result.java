// Stand-in for Google Play services (play-services-basement, com.google.android.gms.common.api): the
// outcome of a Play services call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
