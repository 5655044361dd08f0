/*
 * Registers the app's two native modules, NativeMethods and FlurryManager, with React Native for a
 * given ReactApplicationContext, and adds no view managers.
 */
package com.zalratra.android.native_modules;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeModulesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Fresh module instances are made for each context, so NativeMethods registers a new
        // broadcast receiver each time.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NativeMethods(reactContext));
        modules.add(new FlurryManager(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
