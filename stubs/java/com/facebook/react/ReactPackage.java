/*
 * Stand-in for com.facebook.react.ReactPackage (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers: a bundle of native modules and view managers.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
