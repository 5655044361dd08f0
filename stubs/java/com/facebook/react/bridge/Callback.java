/*
 * Stand-in for com.facebook.react.bridge.Callback (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers: a JavaScript function handed to a native method.
 */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
