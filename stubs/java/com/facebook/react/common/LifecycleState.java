/*
 * Stand-in for com.facebook.react.common.LifecycleState (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the callers of the stand-ins: where the ReactInstanceManager's host activity is.
 */
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED
}
