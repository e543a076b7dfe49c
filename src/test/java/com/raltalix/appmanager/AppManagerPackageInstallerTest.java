/*
 * Checks the broadcast path: after a package is added or removed, the module's list follows the
 * package manager, and only packages that are or were listed yield an AppManagerPackageChanged
 * event.
 */
package com.raltalix.appmanager;

import static android.content.Intent.ACTION_PACKAGE_ADDED;
import static android.content.Intent.ACTION_PACKAGE_REMOVED;
import static com.raltalix.appmanager.ExampleHost.install;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.Collectors;

/**
 * The installer belongs to the first module of the class loader: this class runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerPackageInstallerTest {
    final ExampleHost host = new ExampleHost();

    /**
     * The count of all listed entries; idle waits for the getApps task on the worker thread.
     */
    int listed() {
        host.module.getApps(JavaOnlyMap.of("offset", 0, "count", 10), host.promise());
        host.idle();
        return ((ReadableMap) host.resolved).getInt("availableResultCount");
    }

    @Test
    public void packageBroadcastsRebuildTheListAndSendAnEventForListedPackages() {
        // Loading first means com.n reaches the list only through the broadcast.
        host.load();
        install("com.n/.Main", Intent.CATEGORY_LAUNCHER);
        host.broadcast(ACTION_PACKAGE_ADDED, "com.n");
        assertEquals(1, listed());
        // Removed before the broadcast, so the rebuild no longer finds it and the count falls to
        // 0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.n");
        host.broadcast(ACTION_PACKAGE_REMOVED, "com.n");
        assertEquals(0, listed());
        // com.x has no launcher activity, so it is never listed and its broadcast must send no
        // event.
        install("com.x/.Main");
        host.broadcast(ACTION_PACKAGE_ADDED, "com.x");
        assertEquals(asList("event AppManagerPackageChanged {action=" + ACTION_PACKAGE_ADDED + ", packageName=com.n}",
                "event AppManagerPackageChanged {action=" + ACTION_PACKAGE_REMOVED + ", packageName=com.n}"),
                host.log.stream().filter(line -> line.startsWith("event")).collect(Collectors.toList()));
    }
}
