/*
 * Pairs an installed package with one of its launcher activities and loads the activity's label
 * once, when the entry is built.
 */
package com.raltalix.appmanager;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * One launcher activity of one installed package, as cached by AppManagerModule.
 */
public class AppManagerActivityInfo {
    PackageInfo packageInfo;
    ActivityInfo activityInfo;
    String label;

    public AppManagerActivityInfo(Context context, PackageManager pm, PackageInfo packageInfo, ActivityInfo activityInfo) {
        this.packageInfo = packageInfo;
        this.activityInfo = activityInfo;
        // fillAppInfoFromPackageInfo reports this stored string instead of loading the label
        // again.
        this.label = activityInfo.loadLabel(pm).toString();
    }
}
