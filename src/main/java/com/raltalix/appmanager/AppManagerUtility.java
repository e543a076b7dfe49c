/*
 * Static helpers for launching packages: pick a launch intent with a TV fallback, tell Amazon
 * devices apart by manufacturer, and record when an activity was started.
 */
package com.raltalix.appmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public class AppManagerUtility {

    /**
     * The package's launch intent, else its leanback (TV) launch intent, else null.
     */
    static Intent getIntentForPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // The leanback intent is tried only when no regular launch intent exists.
        if (intent == null)
            intent = pm.getLeanbackLaunchIntentForPackage(packageName);
        return intent;
    }

    static boolean isAmazonFire(Context context) {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Stored under the "package/activityClass" key that byLastLaunch ordering reads.
     */
    static void saveAppStartTime(Context context, String packageName, String className, long time) {
        SharedPreferences settings = context.getSharedPreferences("AppManagerLastLaunchDate", Context.MODE_PRIVATE);
        // Example key: com.a/com.a.Main, which the tests read back right after a start.
        settings.edit().putLong(packageName + "/" + className, time).apply();
    }
}
