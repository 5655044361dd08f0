/*
 * Stand-in for com.facebook.react.ReactNativeHost (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers: the application's holder of its one ReactInstanceManager, built on
 * first use from the packages the subclass lists.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = createReactInstanceManager();
        }
        return reactInstanceManager;
    }

    public synchronized boolean hasInstance() {
        return reactInstanceManager != null;
    }

    /** Destroys the instance manager, if any; the next getReactInstanceManager builds a new one. */
    public synchronized void clear() {
        if (reactInstanceManager != null) {
            reactInstanceManager.destroy();
            reactInstanceManager = null;
        }
    }

    protected ReactInstanceManager createReactInstanceManager() {
        return new ReactInstanceManager(application, getPackages(), getJSMainModuleName(), getUseDeveloperSupport());
    }

    protected final Application getApplication() {
        return application;
    }

    /** Name of the JS bundle's entry file (without .js); only recorded, there is no bundler here. */
    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
