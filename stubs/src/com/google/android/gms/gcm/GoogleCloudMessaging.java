// Stand-in for Google Cloud Messaging (play-services-gcm, com.google.android.gms.gcm): the scope
// of the tokens that receive messages.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
