/*
 * Stand-in for com.facebook.react.bridge.NativeModule (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers: a Java module reachable from JavaScript by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called once, after the instance manager has created every module. */
    void initialize();

    /** Whether this module may replace an earlier module of the same name. */
    boolean canOverrideExistingModule();

    /** Called when the instance manager is destroyed. */
    void onCatalystInstanceDestroy();
}
