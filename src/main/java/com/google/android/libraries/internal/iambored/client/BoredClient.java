/*
 * Sends a content registration as an UPDATE_CONTENT broadcast, but only when the package manager
 * resolves at least one receiver for it. It also reads the is_bored flag from an incoming intent.
 */
package com.google.android.libraries.internal.iambored.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BoredClient {
   private static final String TAG = BoredClient.class.getSimpleName();

   public static void sendContentUpdate(ContentRegistration registration, Context context) {
      // Enum fields are sent as their constant names, such as WIFI and NORMAL, and the caller's
      // package name goes under the launch_intent key.
      Intent intent = (new Intent()).setAction("com.google.android.apps.internal.iambored.intent.action.UPDATE_CONTENT").putExtra("title", registration.title).putExtra("network_access", registration.networkAccess.toString()).putExtra("text", registration.text).putExtra("action", registration.action).putExtra("uri", registration.uri).putExtra("delay", registration.delay).putExtra("expiry", registration.expiry).putExtra("launch_intent", registration.packageName).putExtra("headphones", registration.headphones).putExtra("dynamic", registration.dynamic).putExtra("priority", registration.priority.toString());
      boolean available;
      // Checking for receivers first means that, when none exist, the update is dropped and only
      // logged.
      if (context.getPackageManager().queryBroadcastReceivers(intent, 32).size() > 0) {
         available = true;
      } else {
         available = false;
      }

      if (!available) {
         Log.d(TAG, "Bored Client unavailable, broadcast not sent.");
      } else {
         context.sendBroadcast(intent);
      }
   }

   public static boolean isBored(Intent intent) {
      boolean bored;
      // A null intent or a missing extra both give false.
      if (intent != null) {
         bored = intent.getBooleanExtra("is_bored", false);
      } else {
         bored = false;
      }

      return bored;
   }
}
