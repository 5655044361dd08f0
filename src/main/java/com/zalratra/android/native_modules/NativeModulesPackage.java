package com.zalratra.android.native_modules;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import e.b.m.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeModulesPackage implements s {
    @Override
    public List<NativeModule> c(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NativeMethods(reactContext));
        modules.add(new FlurryManager(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> d(ReactApplicationContext reactContext) {
        // This package supplies no view managers.
        return Collections.emptyList();
    }
}
