package com.raltalix.appmanager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The module's toolbox: which packages and activities it lists, filters, and what it reports of them.
 */
public class AppManagerPackageInfo {
    private final ReactApplicationContext reactContext;

    public AppManagerPackageInfo(AppManagerModule module, ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    boolean isPackageEnableAndValid(PackageInfo packageInfo) {
        return packageInfo.applicationInfo != null && packageInfo.applicationInfo.enabled;
    }

    /**
     * Activities that answer MAIN with the launcher or the leanback (TV) launcher category, each once.
     */
    List<ActivityInfo> getActivitiesForPackages(String packageName) {
        PackageManager pm = reactContext.getPackageManager();
        List<ActivityInfo> activities = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (String category : new String[]{Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(packageName);
            for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
                if (names.add(resolveInfo.activityInfo.name))
                    activities.add(resolveInfo.activityInfo);
            }
        }
        return activities;
    }

    /**
     * True when the entry is left out: a game while games are hidden, or an app of another category
     * than the one asked for. Categories exist only from API 26.
     */
    boolean isAppFiltered(AppManagerActivityInfo app, AppManagerFilters filters) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        int category = app.activityInfo.applicationInfo.category;
        if (!filters.filterShowGames && category == ApplicationInfo.CATEGORY_GAME)
            return true;
        return filters.filterCategory != null
                && !filters.filterCategory.equals(String.valueOf(ApplicationInfo.getCategoryTitle(reactContext, category)));
    }

    /**
     * Reads packageInfo, or the entry's own package info when it is null.
     */
    void fillAppInfoFromPackageInfo(WritableMap appInfo, AppManagerActivityInfo app, PackageInfo packageInfo) {
        PackageInfo info = packageInfo != null ? packageInfo : app.packageInfo;
        appInfo.putString("packageName", info.packageName);
        appInfo.putString("activityName", app.activityInfo.name);
        appInfo.putString("label", app.label);
        appInfo.putString("versionName", info.versionName);
        appInfo.putDouble("firstInstallTime", info.firstInstallTime);
        appInfo.putDouble("lastUpdateTime", info.lastUpdateTime);
    }
}
