/*
 * Hands React Native the AppManager native module: createNativeModules builds a new
 * AppManagerModule on the host's context each time it is called, and createViewManagers
 * contributes no views.
 */
package com.raltalix.appmanager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * What a React Native app adds to its packages to load the "AppManager" module.
 */
public class AppManagerPackage implements ReactPackage {
    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // ExampleHost.load takes element 0 of this list as the module under test.
        return Collections.singletonList(new AppManagerModule(reactContext));
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
