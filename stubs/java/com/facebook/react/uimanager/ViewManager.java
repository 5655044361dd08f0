/*
 * Stand-in for com.facebook.react.uimanager.ViewManager (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers: the app's package supplies none, so only the type is needed.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager {
    public abstract String getName();
}
