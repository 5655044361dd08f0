/*
 * Stand-in for com.facebook.react.modules.core.DefaultHardwareBackBtnHandler (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the callers of the stand-ins: what the host activity does with a back press JavaScript
 * did not take.
 */
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
