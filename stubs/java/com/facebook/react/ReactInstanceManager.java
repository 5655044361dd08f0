/*
 * Stand-in for com.facebook.react.ReactInstanceManager (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers. It does the Java half of the real manager: creates, once, a
 * ReactApplicationContext with the NativeModules of every package (looked up afterwards through
 * getCurrentReactContext().getNativeModule(class or name)), keeps the root views started on it, and
 * follows the host activity's lifecycle. No JavaScript is loaded or run, so a back press always goes
 * to the activity's default handler.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactInstanceManager {
    private final Context applicationContext;
    private final List<ReactPackage> packages;
    private final String jsMainModuleName;
    private final boolean useDeveloperSupport;
    private final List<ReactRootView> attachedRootViews = new ArrayList<>();
    private final List<NativeModule> modules = new ArrayList<>();

    private ReactApplicationContext currentReactContext;
    private LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
    private Activity currentActivity;
    private DefaultHardwareBackBtnHandler defaultBackButtonHandler;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages, String jsMainModuleName,
                         boolean useDeveloperSupport) {
        this.applicationContext = applicationContext;
        this.packages = new ArrayList<>(packages);
        this.jsMainModuleName = jsMainModuleName;
        this.useDeveloperSupport = useDeveloperSupport;
    }

    public List<ReactPackage> getPackages() {
        return Collections.unmodifiableList(packages);
    }

    public String getJSMainModuleName() {
        return jsMainModuleName;
    }

    public boolean getDevSupportEnabled() {
        return useDeveloperSupport;
    }

    public synchronized boolean hasStartedCreatingInitialContext() {
        return currentReactContext != null;
    }

    /**
     * Creates the context and every package's modules (then initializes them) the first time; later
     * calls do nothing. The real manager does this on a background thread; here it happens at once.
     */
    public synchronized void createReactContextInBackground() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(applicationContext);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.registerNativeModule(module);
                modules.add(module);
            }
        }
        for (NativeModule module : modules) {
            module.initialize();
        }
        if (currentActivity != null) {
            context.setCurrentActivity(currentActivity);
        }
        currentReactContext = context;
    }

    /** Null until the context has been created (by createReactContextInBackground or a root view). */
    public synchronized ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public synchronized void attachRootView(ReactRootView rootView) {
        if (!attachedRootViews.contains(rootView)) {
            attachedRootViews.add(rootView);
        }
    }

    public synchronized void detachRootView(ReactRootView rootView) {
        attachedRootViews.remove(rootView);
    }

    /** Stand-in accessor (not public in React Native): the root views started on this manager. */
    public synchronized List<ReactRootView> getAttachedRootViews() {
        return new ArrayList<>(attachedRootViews);
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonHandler) {
        this.defaultBackButtonHandler = defaultBackButtonHandler;
        onHostResume(activity);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        if (currentReactContext != null) {
            currentReactContext.setCurrentActivity(activity);
        }
        lifecycleState = LifecycleState.RESUMED;
    }

    public void onHostPause() {
        defaultBackButtonHandler = null;
        if (lifecycleState == LifecycleState.RESUMED) {
            lifecycleState = LifecycleState.BEFORE_RESUME;
        }
    }

    /** Only the activity that resumed this manager pauses it. */
    public void onHostPause(Activity activity) {
        if (activity == currentActivity) {
            onHostPause();
        }
    }

    public void onHostDestroy() {
        defaultBackButtonHandler = null;
        currentActivity = null;
        if (currentReactContext != null) {
            currentReactContext.setCurrentActivity(null);
        }
        lifecycleState = LifecycleState.BEFORE_CREATE;
    }

    /** Only the activity that resumed this manager ends its hosting. */
    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) {
            onHostDestroy();
        }
    }

    /**
     * JavaScript would get the first say; with no JS runtime the press goes straight to the default
     * handler given to onHostResume.
     */
    public void onBackPressed() {
        if (defaultBackButtonHandler != null) {
            defaultBackButtonHandler.invokeDefaultOnBackPressed();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (currentReactContext != null) {
            currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        if (currentReactContext != null) {
            currentReactContext.onNewIntent(intent);
        }
    }

    /** Ends the modules (onCatalystInstanceDestroy) and forgets the context and root views. */
    public synchronized void destroy() {
        onHostDestroy();
        for (NativeModule module : modules) {
            module.onCatalystInstanceDestroy();
        }
        modules.clear();
        currentReactContext = null;
        attachedRootViews.clear();
    }
}
