/*
 * Stand-in for com.facebook.react.bridge.JavaScriptModule (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers: marks an interface whose calls go to JavaScript.
 */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
