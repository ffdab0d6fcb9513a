/*
 * Answers whether the device is a tablet or a watch, from the screen configuration or a package
 * manager feature, and caches each answer in static fields for the life of the process. Once
 * computed, a result is returned for every later call, whatever Resources or Context that call
 * passes.
 */
package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class DeviceProperties {
   private static Boolean isTablet;
   private static Boolean isSw600dp;
   private static Boolean isWearable;

   /**
    * A null Resources returns false without caching anything, so a later call with real Resources
    * still computes the answer.
    */
   public static boolean isTablet(Resources resources) {
      if (resources == null) {
         return false;
      } else {
         if (isTablet == null) {
            // Screen size class above "large", i.e. xlarge
            boolean tablet = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
            // isSw600dp is computed only when this first test fails, and it stays cached even after
            // isTablet is set.
            if (PlatformVersion.isAtLeastHoneycomb() && tablet) {
               tablet = true;
            } else {
               if (isSw600dp == null) {
                  Configuration configuration = resources.getConfiguration();
                  // True when the size class is large or smaller but the smallest width reaches
                  // 600dp; for example, a large-class screen with smallestScreenWidthDp 600
                  // counts, while 599 does not.
                  isSw600dp = (PlatformVersion.isAtLeastHoneycombMR2() && (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_LARGE && configuration.smallestScreenWidthDp >= 600);
               }

               if (isSw600dp) {
                  tablet = true;
               } else {
                  tablet = false;
               }
            }

            isTablet = tablet;
         }

         return isTablet;
      }
   }

   @TargetApi(20)
   public static boolean isWearable(Context context) {
      // The platform check short-circuits, so on older versions the feature query never runs and
      // false is cached.
      if (isWearable == null) {
         boolean watch;
         if (PlatformVersion.isAtLeastKitKatWatch() && context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
            watch = true;
         } else {
            watch = false;
         }

         isWearable = watch;
      }

      return isWearable;
   }
}
