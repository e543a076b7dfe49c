/*
 * Robolectric tests that drive the module through ExampleHost and check what it resolves, rejects,
 * starts and stores. Packages go into the shadow PackageManager before host.load(), so the module
 * built there already sees them. host.promise() records each resolve and reject in host.log and
 * keeps the last resolved value. host.idle() must follow asynchronous calls such as getApps before
 * results are read.
 */
package com.raltalix.appmanager;

import static android.content.Intent.CATEGORY_LAUNCHER;
import static android.content.Intent.CATEGORY_LEANBACK_LAUNCHER;
import static com.raltalix.appmanager.ExampleHost.install;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppManagerModuleTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh host and calls load() itself
     * once its packages are in place.
     */
    final ExampleHost host = new ExampleHost();

    /**
     * The same private preferences file that AppManagerUtility.saveAppStartTime writes launch
     * times to.
     */
    SharedPreferences launchDates() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppManagerLastLaunchDate", Context.MODE_PRIVATE);
    }

    /**
     * Pops the newest intent the host activity started, so consecutive calls go from last started
     * to first; null when none is left.
     */
    Intent started() {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void seedsTheShippedOrderOnce() {
        String settings = "com.android.settings/com.android.settings.Settings";
        host.load();
        assertTrue(launchDates().getLong(settings, 0) > 0);
        // the key and bIsFirstLaunch: com.android.vending has no launch activity and is skipped
        assertEquals(2, launchDates().getAll().size());
        // The first-launch entry stays, so reloading after removing only the settings key must not
        // seed it again.
        launchDates().edit().remove(settings).apply();
        host.load();
        assertFalse(launchDates().contains(settings));

        // Clearing everything makes the next load seed again; the store package now has a launcher
        // activity, so it is written too.
        launchDates().edit().clear().apply();
        install("com.android.vending/.Store", CATEGORY_LAUNCHER);
        host.load();
        // Seeded times are consecutive in the shipped order: the store's time is one above the
        // settings time.
        assertEquals(launchDates().getLong(settings, 0) + 1, launchDates().getLong("com.android.vending/com.android.vending.Store", 0));
    }

    // The app list: a social app whose activity is for TV too, a social app for TV only, a game and
    // a disabled app.
    void installApps() {
        // com.a's one activity answers both categories but is listed once, since activities are
        // collected by name without duplicates.
        PackageInfo social = install("com.a/.Main", CATEGORY_LAUNCHER, CATEGORY_LEANBACK_LAUNCHER);
        PackageInfo tv = install("com.b/.Main", CATEGORY_LEANBACK_LAUNCHER);
        PackageInfo game = install("com.c/.Main", CATEGORY_LAUNCHER);
        // Disabled, so it must not be counted: the three listed entries are com.a, com.b and
        // com.c.
        install("com.d/.Main", CATEGORY_LAUNCHER).applicationInfo.enabled = false;
        social.applicationInfo.category = tv.applicationInfo.category = ApplicationInfo.CATEGORY_SOCIAL;
        game.applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        // The chained assignments give install times a=3, b=2, c=1 and update times a=1, b=2, c=3,
        // so byInstall and byUpdate must yield opposite orders.
        social.firstInstallTime = game.lastUpdateTime = 3;
        tv.firstInstallTime = tv.lastUpdateTime = 2;
        game.firstInstallTime = social.lastUpdateTime = 1;
        // The module is built after the installs, so it lists them without any package broadcast.
        host.load();
    }

    /**
     * Params alternate key and value. After a reject the return is the previous resolved value, so
     * callers then check host.log instead.
     */
    ReadableMap getApps(Object... params) {
        host.module.getApps(JavaOnlyMap.of(params), host.promise());
        host.idle();
        return (ReadableMap) host.resolved;
    }

    List<String> activities(String orderingOption, ReadableMap filter) {
        ReadableArray apps = getApps("offset", 0, "count", 10, "orderingOption", orderingOption, "filter", filter).getArray("apps");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++)
            names.add(apps.getMap(i).getString("activityName"));
        return names;
    }

    @Test
    public void getAppsReturnsThePageAndCountsAllEnabledLauncherActivities() {
        installApps();
        // Offset 1 with count 1 returns the second entry only, while availableResultCount still
        // counts all three enabled launcher activities.
        ReadableMap page = getApps("offset", 1, "count", 1);
        assertEquals(3, page.getInt("availableResultCount"));
        assertEquals(1, page.getInt("requestedPageSize"));
        assertEquals(1, page.getInt("requestedPageOffset"));
        assertEquals(1, page.getArray("apps").size());
        assertEquals("com.b", page.getArray("apps").getMap(0).getString("packageName"));
        assertEquals("com.b.Main", page.getArray("apps").getMap(0).getString("activityName"));

        // Without offset and count the call rejects, so only the log's last line is checked.
        getApps();
        assertTrue(host.log.get(host.log.size() - 1).startsWith("reject "));
    }

    @Test
    public void getAppsOrdersByEachOption() {
        installApps();
        // Both time orders are oldest first: c, b, a by install times 1, 2, 3, and a, b, c by
        // update times 1, 2, 3.
        assertEquals(asList("com.c.Main", "com.b.Main", "com.a.Main"), activities("byInstall", null));
        assertEquals(asList("com.a.Main", "com.b.Main", "com.c.Main"), activities("byUpdate", null));
        // Starting com.b stores its launch time at once, which puts it first; the apps never
        // started follow.
        host.module.startActivity(JavaOnlyMap.of("packageName", "com.b", "activityName", "com.b.Main"), host.promise());
        assertEquals(asList("com.b.Main", "com.a.Main", "com.c.Main"), activities("byLastLaunch", null));
        assertEquals(asList("com.a.Main", "com.b.Main", "com.c.Main"), activities("byName", null));
    }

    @Test
    public void getAppsFiltersGamesAndCategoriesAndGetAppsCategoriesListsEachTitleOnce() {
        installApps();
        // Titles come from the same getCategoryTitle call the filter compares against, so the test
        // holds whatever text the SDK returns.
        String social = String.valueOf(ApplicationInfo.getCategoryTitle(host.context, ApplicationInfo.CATEGORY_SOCIAL));
        String games = String.valueOf(ApplicationInfo.getCategoryTitle(host.context, ApplicationInfo.CATEGORY_GAME));
        // Hiding games drops com.c; a category filter keeps only apps whose category title
        // matches.
        assertEquals(asList("com.a.Main", "com.b.Main"), activities(null, JavaOnlyMap.of("showGames", false)));
        assertEquals(asList("com.c.Main"), activities(null, JavaOnlyMap.of("category", games)));
        host.module.getAppsCategories(host.promise());
        host.idle();
        List<Object> titles = ((ReadableArray) host.resolved).toArrayList();
        // Two social apps and one game give two titles, so each title appears once.
        assertEquals(2, titles.size());
        assertTrue(titles.containsAll(asList(social, games)));
    }

    @Test
    public void startActivityBuildsTheIntentAndResolvesWithTheResult() {
        install("com.a/.Main", CATEGORY_LAUNCHER);
        host.load();
        // Every optional param is set, and the started intent must carry each one unchanged.
        host.module.startActivity(JavaOnlyMap.of("packageName", "com.a", "activityName", "com.a.Main", "action", "A",
                "data", "content://d", "type", "text/plain", "extra", JavaOnlyMap.of("k", "v"),
                "flags", Intent.FLAG_ACTIVITY_NEW_TASK, "category", "C"), host.promise());
        Intent intent = started();
        assertEquals("A", intent.getAction());
        assertEquals(Uri.parse("content://d"), intent.getData());
        assertEquals("text/plain", intent.getType());
        assertEquals("v", intent.getStringExtra("k"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertTrue(intent.hasCategory("C"));
        // The launch time is stored under package/activity as the call starts, with no idle
        // needed.
        assertTrue(launchDates().getLong("com.a/com.a.Main", 0) > 0);
        // The result reaches the module through HostActivity and the context; the promise then
        // resolves with the code, the data URI as a string and the extras as a map.
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("r://x")).putExtra("e", "f"));
        ReadableMap result = (ReadableMap) host.resolved;
        assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));
        assertEquals("r://x", result.getString("data"));
        assertEquals("f", result.getMap("extra").getString("e"));

        // A uri param is parsed as an intent URI; the short class name .Main expands to
        // com.a.Main.
        host.module.startActivity(JavaOnlyMap.of("uri", "intent:#Intent;component=com.a/.Main;end"), host.promise());
        assertEquals(new ComponentName("com.a", "com.a.Main"), started().getComponent());
        // an action that nothing answers: the package's launch intent replaces the built one
        host.module.startActivity(JavaOnlyMap.of("packageName", "com.a", "action", "X"), host.promise());
        intent = started();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals(new ComponentName("com.a", "com.a.Main"), intent.getComponent());
    }

    @Test
    public void startActivityOfAMissingPackageRejectsOrFallsBackOnTheMarket() {
        ComponentName store = new ComponentName("com.android.vending", "Store");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, view);
        // With activity checks on, starting an intent no activity answers throws, so the https
        // market intent succeeds only because of the store filter registered above.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.load();
        host.module.startActivity(JavaOnlyMap.of("packageName", "com.none"), host.promise());
        // Without fallbackOnMarket the call rejects, and this is the only log line.
        assertEquals(asList("reject error: app `' 'not found no market fallback null"), host.log);
        host.module.startActivity(JavaOnlyMap.of("packageName", "com.none", "fallbackOnMarket", true), host.promise());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.none"), started().getData());
        // The market fallback starts the store page but settles the promise neither way: the log
        // still holds the single reject.
        assertEquals(1, host.log.size());
    }

    @Test
    public void launchMarketOpensThePlayStoreOrTheAmazonStore() {
        host.load();
        host.module.launchMarket(JavaOnlyMap.of("packageName", "com.a"), host.promise());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.a"), started().getData());
        // On a device reporting Amazon as manufacturer the store link switches to the amzn scheme.
        ShadowBuild.setManufacturer("Amazon");
        host.module.launchMarket(JavaOnlyMap.of("packageName", "com.a"), host.promise());
        assertEquals(Uri.parse("amzn://apps/android?p=com.a"), started().getData());
        host.module.launchMarket(new JavaOnlyMap(), host.promise());
        assertEquals(asList("reject error: app not found null"), host.log);
    }

    @Test
    public void openAppStartsTheLaunchIntentWithTheParamsAsExtras() {
        install("com.a/.Main", CATEGORY_LAUNCHER);
        host.load();
        // Each param becomes a string extra on the package's launch intent.
        host.module.openApp("com.a", JavaOnlyMap.of("k", "v"), host.promise());
        Intent intent = started();
        assertEquals(new ComponentName("com.a", "com.a.Main"), intent.getComponent());
        assertEquals("v", intent.getStringExtra("k"));
        host.module.openApp("com.none", new JavaOnlyMap(), host.promise());
        // A missing package resolves false rather than rejecting.
        assertEquals(asList("resolve true", "resolve false"), host.log);
    }

    @Test
    public void startAppByPackageNameUsesTheLaunchOrTheLeanbackIntent() {
        install("com.a/.Main", CATEGORY_LAUNCHER);
        install("com.b/.Tv", CATEGORY_LEANBACK_LAUNCHER);
        host.load();
        for (String packageName : new String[]{"com.a", "com.b", null})
            host.module.startAppByPackageName(packageName, host.promise());
        for (String packageName : new String[]{"com.b", "com.a", null})
            host.module.startLeanbackAppByPackageName(packageName, host.promise());
        // the last started comes first
        assertEquals(new ComponentName("com.b", "com.b.Tv"), started().getComponent());
        assertEquals(new ComponentName("com.a", "com.a.Main"), started().getComponent());
        // Neither call falls back to the other's launcher kind: each rejects the other's package,
        // and a null name is an InvalidParam.
        assertEquals(asList("resolve true", "reject AppNotFound could not start app", "reject InvalidParam package name missing",
                "resolve true", "reject AppNotFound could not start app", "reject InvalidParam package name missing"), host.log);
    }

    @Test
    public void isAppInstalledCountsAnyPackageAndIsPackageInstalledOnlyLaunchableOnes() {
        install("com.b/.Tv", CATEGORY_LEANBACK_LAUNCHER);
        // No categories, so com.e is installed with no activity at all.
        install("com.e/.Hidden");
        host.load();
        host.module.isAppInstalled("com.e", host.promise());
        host.module.isAppInstalled("com.none", host.promise());
        host.module.isPackageInstalled("com.b", host.promise());
        host.module.isPackageInstalled("com.e", host.promise());
        // isAppInstalled accepts com.e though it has no activity; isPackageInstalled answers true
        // for the leanback-only com.b and false for com.e.
        assertEquals(asList("resolve true", "reject error: app not found null", "resolve true", "resolve false"), host.log);
    }
}
