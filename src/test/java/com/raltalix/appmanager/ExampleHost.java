/*
 * Plays the React Native host for the module under Robolectric: load() builds a context whose
 * event emitter prints events, resumes a HostActivity on it and creates the module through
 * AppManagerPackage. promise() and print() feed every answer into log, which the tests assert on.
 * idle() must follow asynchronous calls, because it drains the main looper before waiting on the
 * module's worker. run() installs the given apps, calls one ReactMethod by name and reports each
 * started activity.
 */
package com.raltalix.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.JSONArguments;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The host example: does the host's part for the module as a React Native app would, under
 * Robolectric, and prints what the module answers. The tests load the module through it too.
 * mvn -q test -Dtest=ExampleHost -Dapps=PACKAGE/ACTIVITY,... -Dcall=METHOD -Dargs='[JSON values]'
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Every printed line in order: resolves, rejects, events and started intents.
     */
    final List<String> log = new ArrayList<>();
    Object resolved;
    ReactApplicationContext context;
    HostActivity activity;
    AppManagerModule module;

    /** Hands its activity results to the context, as React Native's activity does. */
    public static class HostActivity extends Activity {
        ReactApplicationContext context;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The context passes the result on to its activity-event listeners, which is how a
            // promise waiting on a started activity gets settled in the tests.
            context.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Test
    public void run() throws Exception {
        load();
        // An unset apps property splits to one empty string, which the isEmpty check skips; each
        // app is broadcast because the module already exists.
        for (String app : System.getProperty("apps", "").split(",")) {
            if (!app.isEmpty())
                broadcast(Intent.ACTION_PACKAGE_ADDED, install(app, Intent.CATEGORY_LAUNCHER).packageName);
        }
        String call = System.getProperty("call");
        ReadableArray args = JSONArguments.fromJSONArrayString(System.getProperty("args", "[]"));
        for (Method method : AppManagerModule.class.getMethods()) {
            // Each method with this name and the ReactMethod annotation is invoked, overloads
            // included.
            if (method.getName().equals(call) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++)
                    values[i] = types[i] == Promise.class ? promise()
                            : args.isNull(i) ? null : types[i] == String.class ? args.getString(i) : args.getMap(i);
                method.invoke(module, values);
            }
        }
        for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            print("started " + started.intent);
            // Plain starts carry request code -1; only those started for a result are answered
            // with RESULT_CANCELED, so a pending promise can settle before the run ends.
            if (started.requestCode >= 0)
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        }
        idle();
    }

    ExampleHost load() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Any requested type gets this same lambda cast as an RCTDeviceEventEmitter, so
                // each emitted event becomes an "event name data" log line.
                return type.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> print("event " + name + " " + data));
            }
        };
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.context = context;
        // Makes the activity the context's current one, which the module starts activities from;
        // its context field is set first so results are forwarded.
        context.onHostResume(activity);
        // Built the way a React Native app builds it, through the package's module list.
        module = (AppManagerModule) new AppManagerPackage().createNativeModules(context).get(0);
        return this;
    }

    /** Installs the package of "package/activity", the activity answering MAIN with each category. */
    static PackageInfo install(String component, String... categories) {
        // A short class such as .Main expands against the package: com.a/.Main names com.a.Main.
        ComponentName name = ComponentName.unflattenFromString(component);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = name.getPackageName();
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(packageInfo);
        // With no categories the loop never runs, so the package is installed without any
        // activity.
        for (String category : categories) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            pm.addActivityIfNotPresent(name);
            pm.addIntentFilterForActivity(name, filter);
        }
        return packageInfo;
    }

    /** Sends what the system sends when a package is added, removed or changed. */
    void broadcast(String action, String packageName) {
        // The data URI is package:<name>, matching the scheme the installer registers for and the
        // part its onReceive reads.
        context.sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null)));
        idle();
    }

    /** Waits for the main looper, then for the module's worker thread. */
    void idle() {
        // Delivers broadcasts and posted work first, since onReceive only then submits its task to
        // the worker.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // get() blocks until this empty task, queued after earlier work, has run.
            module.executorService.submit(() -> { }).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    Promise promise() {
        return new Promise() {
            public void resolve(Object value) {
                resolved = value;
                print("resolve " + value);
            }

            // Every other reject overload ends here, so each failure is one "reject code message"
            // line with null printed for anything missing.
            public void reject(String code, String message) {
                print("reject " + code + " " + message);
            }

            public void reject(String code, Throwable throwable) {
                reject(code, (String) null);
            }

            public void reject(String code, String message, Throwable throwable) {
                reject(code, message);
            }

            public void reject(Throwable throwable) {
                reject(null, String.valueOf(throwable));
            }

            public void reject(Throwable throwable, WritableMap userInfo) {
                reject(throwable);
            }

            public void reject(String code, WritableMap userInfo) {
                reject(code, (String) null);
            }

            public void reject(String code, Throwable throwable, WritableMap userInfo) {
                reject(code, (String) null);
            }

            public void reject(String code, String message, WritableMap userInfo) {
                reject(code, message);
            }

            public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
                reject(code, message);
            }

            public void reject(String message) {
                reject(null, message);
            }
        };
    }
}
