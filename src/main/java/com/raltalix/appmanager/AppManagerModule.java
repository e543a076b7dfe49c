/*
 * Exposes app launching, app-store fallback, install checks and a paged, sorted and filtered list
 * of installed activities to React Native JavaScript. The constructor registers the module for
 * activity results, creates the shared helper objects, seeds launch-date preferences on first run
 * and builds cachedPackageList, one entry per activity. getApps and getAppsCategories read that
 * cache on a single-thread executor, and getApps sorts it in place. launchMarket and startActivity
 * keep their promise in a field and launch with REQUEST_CODE, so onActivityResult can resolve it
 * later. Launch-date preferences use "package/activityClass" keys, which the byLastLaunch ordering
 * reads back.
 */
package com.raltalix.appmanager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

public class AppManagerModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String TAG = "AppManagerModule";
    private static final String errorCodeAppNotFound = "AppNotFound";
    private static final String errorCodeInvalidParam = "InvalidParam";

    /**
     * Tags the activities this module starts for a result, so onActivityResult can ignore results
     * meant for other modules.
     */
    private static final int REQUEST_CODE = 12;
    /**
     * Static, so one installer is shared by every instance of the module; it is created only when
     * the first instance is constructed.
     */
    private static AppManagerPackageInstaller installer = null;
    /**
     * Helper that validates packages, lists their activities, applies filters and fills the
     * JavaScript app maps. buildCachedAppsList and getApps both depend on it.
     */
    private AppManagerPackageInfo appManagerPackageInfo = null;

    /**
     * Holds the promise of the most recent launchMarket or startActivity call. Each call
     * overwrites it, so only the latest caller is resolved by onActivityResult.
     */
    Promise promise;


    /**
     * Null until the first build. buildCachedAppsList replaces it with a whole new list, and
     * getApps reorders it in place, so the last ordering persists between calls.
     */
    ArrayList<AppManagerActivityInfo> cachedPackageList = null;
    /**
     * A single worker runs the getApps and getAppsCategories tasks one at a time, in submission
     * order.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(1);

    private ReactApplicationContext reactContext;

    @Nonnull
    @Override
    public String getName() {
        return "AppManager";
    }


    /**
     * Order matters here: the helper objects must exist before buildCachedAppsList runs. With a
     * null appManagerPackageInfo the build loop breaks at once and leaves an empty cache.
     */
    public AppManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        reactContext.addActivityEventListener(this);

        if (installer == null)
            installer = new AppManagerPackageInstaller(this, reactContext);
        if (appManagerPackageInfo == null)
            appManagerPackageInfo = new AppManagerPackageInfo(this, reactContext);
        setupInitialOrdering();
        buildCachedAppsList();
    }

    /**
     * Runs only once, while "bIsFirstLaunch" is unset or true. Each resolved entry gets now plus a
     * countdown, so earlier entries sort as more recently launched. Example: for ["a/B", "c" (no
     * launch intent), "d/E"] at now=1000, a/B gets 1003 and d/E gets 1002. The counter only
     * decrements when a value is written, so the skipped entry costs nothing.
     */
    void setupInitialOrdering() {
        SharedPreferences settings = reactContext.getSharedPreferences("AppManagerLastLaunchDate", Context.MODE_PRIVATE);

        if (settings.getBoolean("bIsFirstLaunch", true)) {
            long now = System.currentTimeMillis();
            String[] initialOrderingArray = reactContext.getResources().getStringArray(R.array.initial_app_order);


            int counter = initialOrderingArray.length;
            SharedPreferences.Editor editor = settings.edit();

            for (String appString : initialOrderingArray) {
                // An entry that already contains "/" is taken as a full package/activity key. A
                // bare package name is expanded using the class of its launch intent.
                if (appString.contains("/")) {
                    editor.putLong(appString, counter-- + now);
                } else {
                    Intent intent = AppManagerUtility.getIntentForPackage(reactContext, appString);
                    if (intent != null && intent.getComponent() != null) {
                        String packageString = appString + "/" + intent.getComponent().getClassName();
                        editor.putLong(packageString, counter-- + now);
                    }
                }
            }
            // The flag is written in the same apply as the dates, so the seeding cannot repeat on
            // a later start.
            editor.putBoolean("bIsFirstLaunch", false);
            editor.apply();
        }
    }

    /**
     * A key that is present but holds null counts as missing, so callers can send null to mean
     * "not set".
     */
    static boolean isValidParam(ReadableMap params, String key) {
        if (params.hasKey(key) && !params.isNull(key)) {
            return true;
        }
        return false;
    }


    /**
     * Returns true as soon as the view intent is handed over without throwing. The store's outcome
     * arrives later through onActivityResult under REQUEST_CODE. A null name returns false without
     * launching anything.
     */
    public boolean launchMarket(String packageName) {
        if (packageName == null)
            return false;
        boolean bsuccess = false;
        String amazonPrefix = "amzn://apps/android?p=";
        String playStoreUrl = "https://play.google.com/store/apps/details?id=";
        String prefix = (AppManagerUtility.isAmazonFire(this.reactContext) ? amazonPrefix : playStoreUrl);
        try {
            Log.d(TAG, "launch market on : " + packageName);
            String url = prefix + packageName;
            Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));

            getReactApplicationContext().startActivityForResult(intent, REQUEST_CODE, null);
            bsuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bsuccess;
    }


    @ReactMethod
    public void launchMarket(ReadableMap params, Promise promise) {
        // The promise is stored before launching so onActivityResult can resolve it. On success
        // nothing is resolved here; only failures reject immediately.
        this.promise = promise;
        boolean bSucced = false;

        if (isValidParam(params, "packageName")) {
            bSucced = launchMarket(params.getString("packageName"));
        } else {
            Log.e(TAG, "cannot launch market, packageName is Invalid");
        }

        if (!bSucced) {
            promise.reject("error: app not found", (Throwable) null);
        }
    }

    /**
     * Builds one intent step by step. A "uri" takes precedence over activityName and packageName,
     * then action, data/type, extras, flags and category are layered on top. On success the
     * promise stays pending until onActivityResult. On failure it falls back to the store when
     * allowed, otherwise it rejects.
     */
    @ReactMethod
    public void startActivity(ReadableMap params, Promise promise) {
        this.promise = promise;
        boolean bSucced = false;
        boolean fallbackOnMarket = false;

        if (isValidParam(params, "fallbackOnMarket")) {
            fallbackOnMarket = params.getBoolean("fallbackOnMarket");
        }

        Intent intent = new Intent();

        if (isValidParam(params, "uri")) {
            try {
                // If parsing fails, the blank intent created above is kept and the remaining
                // params still apply to it.
                intent = Intent.parseUri(params.getString("uri"), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else
            // no uri, maybe component
            if (isValidParam(params, "activityName")) {
                ComponentName component;
                if (isValidParam(params, "packageName")) {
                    component = new ComponentName(params.getString("packageName"), params.getString("activityName"));
                } else {
                    // An activity name without a package is resolved inside this app's own
                    // package.
                    component = new ComponentName(getReactApplicationContext(), params.getString("activityName"));
                }
                intent.setComponent(component);
            } else {
                if (isValidParam(params, "packageName")) {
                    intent.setPackage(params.getString("packageName"));
                }
            }
        if (isValidParam(params, "action")) {
            intent.setAction(params.getString("action"));
        }
        // Both are set in one call because Intent.setData clears the type and setType clears the
        // data, so setting them one after another would drop the first.
        if (isValidParam(params, "data") && isValidParam(params, "type")) {
            intent.setDataAndType(Uri.parse(params.getString("data")), params.getString("type"));
        } else {
            if (isValidParam(params, "data")) {
                intent.setData(Uri.parse(params.getString("data")));
            }
            if (isValidParam(params, "type")) {
                intent.setType(params.getString("type"));
            }
        }
        if (isValidParam(params, "extra")) {
            Bundle extra = Arguments.toBundle(params.getMap("extra"));
            intent.putExtras(extra);
        }
        if (isValidParam(params, "flags")) {
            intent.addFlags(params.getInt("flags"));
        }
        if (isValidParam(params, "category")) {
            intent.addCategory(params.getString("category"));
        }
        try {
            // Runs only when nothing can handle the intent. If a package is known, its launch
            // intent replaces the whole built intent, discarding any action, data or extras.
            if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) == null) {
                String packageName = intent.getPackage();

                if (packageName != null) {
                    Intent realIntent = AppManagerUtility.getIntentForPackage(reactContext, packageName);

                    if (realIntent != null) {
                        intent = realIntent;
                    } else {
                        // if no activity can be found and the intent only carries the package,
                        // force a main intent nonetheless
                        Intent emptyIntent = new Intent();
                        emptyIntent.setPackage(intent.getPackage());
                        // The two URI forms are equal only when the intent carries nothing but the
                        // package. Only such a bare intent is turned into a MAIN launch; setFlags
                        // replaces any flags already set.
                        if (emptyIntent.toUri(Intent.URI_INTENT_SCHEME).equals(intent.toUri(Intent.URI_INTENT_SCHEME))) {
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        Log.d(TAG, "cannot get activity for package " + intent + " try anyway");
                    }
                }
            }
            // The start time is saved only for explicit components, and before the launch, so it
            // is recorded even if startActivityForResult then throws.
            if (intent.getComponent() != null) {
                AppManagerUtility.saveAppStartTime(reactContext, intent.getComponent().getPackageName(), intent.getComponent().getClassName(), System.currentTimeMillis());
            }
            getReactApplicationContext().startActivityForResult(intent, REQUEST_CODE, null);
            bSucced = true;

        } catch (Exception e) {
            Log.d(TAG, "cannot start Activity :" + intent);
            e.printStackTrace();
        }
        // The result of launchMarket is ignored, so the call counts as handled and the promise is
        // left for onActivityResult.
        if (!bSucced && fallbackOnMarket && intent.getPackage() != null) {
            launchMarket(intent.getPackage());
            bSucced = true;
        }
        if (!bSucced) {
            // The text includes a placeholder only when the intent has no package, and adds a
            // suffix when market fallback was off.
            String message = "error: app `'" + (intent.getPackage() == null ? "\"noPackageName\"" : "") + " 'not found" + (!fallbackOnMarket ? " no market fallback" : "");
            Log.w(TAG, message);
            promise.reject(message, (Throwable) null);
        }
    }


    /**
     * Resolves true or rejects; it never resolves false. Any installed package counts, including
     * ones with no launcher activity.
     */
    @ReactMethod
    public void isAppInstalled(String packageName, Promise promise) {
        try {
            reactContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            promise.reject("error: app not found", (Throwable) null);
            return;
        }
        promise.resolve(true);
    }

    /**
     * Unlike isAppInstalled, this never rejects. It resolves true only when AppManagerUtility
     * finds a launch intent for the package.
     */
    @ReactMethod
    public void isPackageInstalled(String packageName, Promise promise) {
        Intent i = AppManagerUtility.getIntentForPackage(reactContext, packageName);

        if (i == null) {
            promise.resolve(false);
        } else {
            promise.resolve(true);
        }

    }


    @ReactMethod
    public void openApp(String packageName, ReadableMap params, Promise promise) {
        Intent i = AppManagerUtility.getIntentForPackage(reactContext, packageName);
        if (i == null) {
            promise.resolve(false);
            return;
        }
        // Every param is read with getString and put as a string extra, so the values are expected
        // to be strings.
        ReadableMapKeySetIterator iterator = params.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            i.putExtra(key, params.getString(key));
        }
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // Started with startActivity rather than for a result, so no onActivityResult follows and
        // the promise resolves right away.
        reactContext.startActivity(i);
        promise.resolve(true);
    }

    @ReactMethod
    public void startAppByPackageName(String packageName, Promise promise) {
        if (packageName == null) {
            promise.reject(errorCodeInvalidParam, "package name missing");
            return;
        }
        Intent launchIntentForPackage = reactContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntentForPackage != null) {
            getReactApplicationContext().startActivity(launchIntentForPackage);
            promise.resolve(true);
        } else {
            promise.reject(errorCodeAppNotFound, "could not start app");
        }
    }

    @ReactMethod
    public void startLeanbackAppByPackageName(String packageName, Promise promise) {
        if (packageName == null) {
            promise.reject(errorCodeInvalidParam, "package name missing");
            return;
        }
        // Uses the TV leanback launcher intent. Packages that have only a regular launcher are
        // rejected with AppNotFound.
        Intent launchIntentForPackage = reactContext.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (launchIntentForPackage != null) {
            getReactApplicationContext().startActivity(launchIntentForPackage);
            promise.resolve(true);
        } else {
            promise.reject(errorCodeAppNotFound, "could not start app");
        }
    }

    /**
     * Results with other request codes are ignored. When data is null the resolved map is empty,
     * so resultCode is only present when an intent came back.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }

        WritableMap eventMapData = Arguments.createMap();
        if (data != null) {
            eventMapData.putInt("resultCode", resultCode);

            Uri uriData = data.getData();
            if (uriData != null) {
                eventMapData.putString("data", uriData.toString());
            }
            Bundle extras = data.getExtras();
            if (extras != null) {
                eventMapData.putMap("extra", Arguments.fromBundle(extras));
            }
        }

        // The field is not cleared after resolving.
        if (promise != null) {
            promise.resolve(eventMapData);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @ReactMethod
    public void getAppsCategories(final Promise promise) {
        Log.d(TAG, "getAppCategories");

        // ApplicationInfo.category exists only from Android O (API 26). Older devices get an empty
        // array instead of an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Runnable task = () -> {
                // The keys serve as a set of distinct titles, so apps that share a category add
                // one title. HashMap iteration gives no particular order to the returned array.
                HashMap<String, Boolean> categoryTitles = new HashMap<>();

                for (int i = 0; i < cachedPackageList.size(); i++) {
                    ApplicationInfo appInfo = cachedPackageList.get(i).activityInfo.applicationInfo;
                    if (appInfo.category != ApplicationInfo.CATEGORY_UNDEFINED) {
                        int category = appInfo.category;

                        CharSequence categoryText = ApplicationInfo.getCategoryTitle(getReactApplicationContext(), category);

                        String categoryTitle = String.valueOf(categoryText);
                        if (!categoryTitles.containsKey(categoryTitle)) {
                            categoryTitles.put(categoryTitle, true);
                        }
                    }
                }
                WritableArray array = Arguments.createArray();
                for (String str : categoryTitles.keySet()) {
                    array.pushString(str);
                }
                promise.resolve(array);
            };

            executorService.submit(task);
        } else {
            Log.i(TAG, "no category on old android < O");
            promise.resolve(Arguments.createArray());
        }
    }


    /**
     * The cache is null while the rebuild runs, so cacheContainsPackage answers false until the
     * new list is assigned.
     */
    public void rebuildCache() {
        cachedPackageList = null;
        buildCachedAppsList();

    }

    /**
     * Disabled or invalid packages are skipped, and each remaining package contributes one entry
     * per activity that appManagerPackageInfo returns for it. The new list is only assigned after
     * it is complete.
     */
    void buildCachedAppsList() {
        Log.d(TAG, "updating cache");
        PackageManager pm = reactContext.getPackageManager();
        List<PackageInfo> packageList = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        ArrayList<AppManagerActivityInfo> internalActivityList = new ArrayList<>();
        for (int i = 0; i < packageList.size(); i++) {
            PackageInfo packageInfo = packageList.get(i);

            if (appManagerPackageInfo == null) {
                Log.wtf(TAG, "invalid toolbox ?");
                break;
            }
            if (!appManagerPackageInfo.isPackageEnableAndValid(packageInfo)) {
                Log.d(TAG, "package is disable !");
                continue;
            }
            List<ActivityInfo> activities = appManagerPackageInfo.getActivitiesForPackages(packageInfo.packageName);
            for (ActivityInfo activity : activities) {
                AppManagerActivityInfo data = new AppManagerActivityInfo(reactContext, pm, packageInfo, activity);
                internalActivityList.add(data);
            }
        }
        cachedPackageList = internalActivityList;
        Log.d(TAG, "cache updated ! size: " + cachedPackageList.size());
    }


    /**
     * Pages through the filtered cache. For example, offset 10 and count 5 with 30 matching apps
     * returns matches 10 to 14 and availableResultCount 30. Any exception, such as a missing
     * offset or count, rejects the promise.
     */
    @ReactMethod
    public void getApps(final ReadableMap params, final Promise promise) {

        Runnable task = () -> {
            try {
                int requestedPageOffset = params.getInt("offset");
                int requestedPageSize = params.getInt("count");

                String orderingOption = params.getString("orderingOption");

                // "byName" is used only when the option is null; an unknown name leaves the
                // current order unchanged.
                if (orderingOption == null)
                    orderingOption = "byName";
                final ReadableMap filterMap = params.getMap("filter");
                final AppManagerFilters filters = AppManagerFilters.createFromReadableMap(filterMap);
                Log.d(TAG, "cachedPackageList " + cachedPackageList.size());
                Log.d(TAG, "getApps : order: " + orderingOption + " showgames: " + filters.filterShowGames + " category: " + filters.filterCategory);

                DisplayThread();

                // Sorts the shared cache itself, so the new order is kept for later getApps calls.
                orderApps(orderingOption, cachedPackageList);

                WritableArray array = Arguments.createArray();
                int num = 0;
                for (AppManagerActivityInfo app : cachedPackageList) {
                    if (appManagerPackageInfo.isAppFiltered(app, filters))
                        continue;

                    // num counts only apps that pass the filter, so the offset refers to positions
                    // in the filtered list, and the final num is the total number of matches.
                    boolean isWithinAvailableResult = (num >= requestedPageOffset && num < (requestedPageOffset + requestedPageSize));
                    if (isWithinAvailableResult) {
                        WritableMap appInfo = Arguments.createMap();
                        appManagerPackageInfo.fillAppInfoFromPackageInfo(appInfo, app, null);
                        array.pushMap(appInfo);
                    }
                    ++num;
                }
                WritableMap map = Arguments.createMap();
                map.putInt("requestedPageSize", requestedPageSize);
                map.putInt("requestedPageOffset", requestedPageOffset);
                map.putInt("availableResultCount", num);
                map.putArray("apps", array);
                Log.d(TAG, " found: " + num);
                promise.resolve(map);
            } catch (Exception e) {
                Log.w(TAG, "exception catch during getApps " + e.getMessage());
                promise.reject(e);
            }
        };

        executorService.submit(task);
    }


    /**
     * byInstall and byUpdate sort oldest first, byLastLaunch sorts newest first, and byName sorts
     * by label. Collections.sort is stable, so equal keys keep their previous relative order.
     */
    void orderApps(String orderingOption, ArrayList<AppManagerActivityInfo> packageList) {
        Log.d(TAG, "check order" + orderingOption);
        switch (orderingOption) {
            case "byInstall": {
                Collections.sort(packageList, (o1, o2) -> Long.compare(o1.packageInfo.firstInstallTime, o2.packageInfo.firstInstallTime));
                break;
            }
            case "byLastLaunch": {
                String preferenceFileName = "AppManagerLastLaunchDate";
                SharedPreferences settings = reactContext.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);

                // most recently launched activities first
                class LastLaunchComparator implements Comparator<AppManagerActivityInfo> {
                    @Override
                    public int compare(AppManagerActivityInfo info1, AppManagerActivityInfo info2) {
                        // Keys follow the same "package/activityClass" format that
                        // setupInitialOrdering writes.
                        String activityKey1 = info1.packageInfo.packageName + "/" + info1.activityInfo.name;
                        String activityKey2 = info2.packageInfo.packageName + "/" + info2.activityInfo.name;

                        // Activities with no stored date read as 0, so never-launched ones sort
                        // after every launched one.
                        long time1 = settings.getLong(activityKey1, 0);
                        long time2 = settings.getLong(activityKey2, 0);

                        return Long.compare(time2, time1);
                    }
                }
                Collections.sort(packageList, new LastLaunchComparator());
                break;
            }
            case "byUpdate": {
                Collections.sort(packageList, (o1, o2) -> Long.compare(o1.packageInfo.lastUpdateTime, o2.packageInfo.lastUpdateTime));
                break;
            }
            case "byName": {
                Collections.sort(packageList, (o1, o2) -> o1.label.compareTo(o2.label));
                break;
            }
            default: {
                Log.e(TAG, "unknwon ordering option : " + orderingOption);
                break;
            }
        }
    }

    /**
     * Only logs which thread is running, which confirms that getApps runs on the executor thread.
     */
    void DisplayThread() {
        Log.d(TAG, "running on thread " + Thread.currentThread().getName());
    }


    /**
     * Any exception from the JavaScript emitter is logged and swallowed, so callers never see a
     * failure.
     */
    public void sendEvent(String eventName, WritableMap params) {
        Log.d(TAG, "sending event " + eventName);
        try {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Exception e) {
            Log.w(TAG, "" + e.getMessage());
        }
    }

    /**
     * Linear scan over every activity entry. Returns false whenever the cache is null, for example
     * while rebuildCache is running.
     */
    public boolean cacheContainsPackage(String packageName) {
        if (cachedPackageList != null) {
            for (AppManagerActivityInfo app : cachedPackageList) {
                if (app.packageInfo.packageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

}
