/*
 * Holds the values of one content update, with defaults that sendContentUpdate copies into intent
 * extras; the constructor records the caller's package name.
 */
package com.google.android.libraries.internal.iambored.client;

import android.content.Context;

public class ContentRegistration {
   public static final BoredNetworkAccess NETWORK_WIFI = BoredNetworkAccess.WIFI;
   public static final BoredNetworkAccess NETWORK_CELL = BoredNetworkAccess.CELL;
   public static final BoredNetworkAccess NETWORK_NONE = BoredNetworkAccess.NONE;
   public static final BoredNetworkAccess DEFAULT_NETWORK;
   public static final ContentPriority PRIORITY_NORMAL;
   public static final ContentPriority PRIORITY_LOW;
   public static final ContentPriority DEFAULT_PRIORITY;
   public String title;
   public String text;
   /**
    * Network access, delay, expiry, package name, headphones and priority are package-private, so
    * callers outside this package can change only title, text, action, uri and dynamic.
    */
   BoredNetworkAccess networkAccess;
   public String action;
   public String uri;
   int delay;
   int expiry;
   String packageName;
   boolean headphones;
   public boolean dynamic;
   ContentPriority priority;

   static {
      DEFAULT_NETWORK = NETWORK_WIFI;
      PRIORITY_NORMAL = ContentPriority.NORMAL;
      PRIORITY_LOW = ContentPriority.LOW;
      DEFAULT_PRIORITY = PRIORITY_NORMAL;
   }

   /**
    * Defaults are empty strings, the VIEW action, zero delay and expiry, WiFi network and normal
    * priority; context must be non-null because its package name is read.
    */
   public ContentRegistration(Context context) {
      this.title = "";
      this.text = "";
      this.networkAccess = DEFAULT_NETWORK;
      this.action = "android.intent.action.VIEW";
      this.uri = "";
      this.delay = 0;
      this.expiry = 0;
      this.headphones = false;
      this.dynamic = false;
      this.priority = DEFAULT_PRIORITY;
      this.packageName = context.getPackageName();
   }

   /**
    * These constant names are the values sent in the priority extra, so renaming one changes what
    * receivers get.
    */
   public static enum ContentPriority {
      NORMAL,
      LOW;
   }

   public static enum BoredNetworkAccess {
      NONE,
      CELL,
      WIFI;
   }
}
