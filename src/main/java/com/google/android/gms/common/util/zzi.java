package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Each check runs once per process and its result is cached in a static field, so later arguments
 * are ignored.
 */
public final class zzi {
   private static Boolean a;
   private static Boolean b;
   private static Boolean c;

   public static boolean a(Resources resources) {
      boolean result = false;
      // Null returns false without caching, so a later non-null call still computes the result.
      if (resources == null) {
         return result;
      } else {
         if (a == null) {
            // Screen size class above "large", i.e. xlarge
            boolean tablet = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
            // b is computed only when this first test fails, and it stays cached even after a is
            // set.
            if (zzs.a() && tablet) {
               tablet = true;
            } else {
               if (b == null) {
                  Configuration configuration = resources.getConfiguration();
                  // Size class at most "large" but smallest width at least 600dp.
                  b = (zzs.c() && (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_LARGE && configuration.smallestScreenWidthDp >= 600);
               }

               if (b) {
                  tablet = true;
               } else {
                  tablet = false;
               }
            }

            a = tablet;
         }

         result = a;
         return result;
      }
   }

   @TargetApi(20)
   public static boolean a(Context context) {
      // Context must be non-null on the first call only. Later calls return the cached value
      // without touching it.
      if (c == null) {
         boolean watch;
         if (zzs.i() && context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
            watch = true;
         } else {
            watch = false;
         }

         c = watch;
      }

      return c;
   }
}
