package com.raltalix.appmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

/**
 * Keeps the module's app list current: on each package added, removed or changed it rebuilds the
 * cache and, where the package is listed before or after, sends "AppManagerPackageChanged".
 */
public class AppManagerPackageInstaller extends BroadcastReceiver {
    private final AppManagerModule module;

    public AppManagerPackageInstaller(AppManagerModule module, ReactApplicationContext reactContext) {
        this.module = module;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        reactContext.registerReceiver(this, filter);
    }

    /**
     * Runs on the module's worker thread, so no getApps task sees the cache while it is rebuilt.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();
        String action = intent.getAction();
        module.executorService.submit(() -> {
            boolean wasListed = module.cacheContainsPackage(packageName);
            module.rebuildCache();
            if (wasListed || module.cacheContainsPackage(packageName)) {
                WritableMap map = Arguments.createMap();
                map.putString("packageName", packageName);
                map.putString("action", action);
                module.sendEvent("AppManagerPackageChanged", map);
            }
        });
    }
}
