/*
 * Stand-in for com.facebook.react.bridge.ReactContext (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers: the context native modules share. It holds the modules the
 * ReactInstanceManager created (looked up by class or name) and the current host activity. Calls
 * to JavaScript modules (getJSModule) cannot reach a JS runtime: each is recorded as a JSCall and
 * handed to the JSCallListeners, so a test can see e.g. the events emitted through
 * DeviceEventManagerModule.RCTDeviceEventEmitter.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    /** Stand-in type (not in React Native): one call a native module made to a JavaScript module. */
    public static final class JSCall {
        public final String module;
        public final String method;
        public final List<Object> args;

        JSCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    /** Stand-in type (not in React Native): told of every JSCall as it is made. */
    public interface JSCallListener {
        void onJSCall(JSCall call);
    }

    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private final List<JSCall> jsCalls = new ArrayList<>();
    private final List<JSCallListener> jsCallListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private WeakReference<Activity> currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * The JavaScript module of that interface; its calls are recorded (see JSCall) and return null.
     */
    public synchronized <T extends JavaScriptModule> T getJSModule(final Class<T> moduleInterface) {
        Object module = jsModules.get(moduleInterface);
        if (module == null) {
            module = Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                if (method.getName().equals("equals")) {
                                    return proxy == args[0];
                                } else if (method.getName().equals("hashCode")) {
                                    return System.identityHashCode(proxy);
                                }
                                return "JavaScriptModule " + moduleInterface.getSimpleName();
                            }
                            recordJSCall(new JSCall(moduleInterface.getSimpleName(), method.getName(), args));
                            return null;
                        }
                    });
            jsModules.put(moduleInterface, module);
        }
        return moduleInterface.cast(module);
    }

    private void recordJSCall(JSCall call) {
        synchronized (jsCalls) {
            jsCalls.add(call);
        }
        for (JSCallListener listener : jsCallListeners) {
            listener.onJSCall(call);
        }
    }

    /** Stand-in accessor (not in React Native): every JavaScript call made so far, oldest first. */
    public List<JSCall> getJSCalls() {
        synchronized (jsCalls) {
            return new ArrayList<>(jsCalls);
        }
    }

    /** Stand-in hook (not in React Native). */
    public void addJSCallListener(JSCallListener listener) {
        jsCallListeners.add(listener);
    }

    /** Stand-in hook (not in React Native). */
    public void removeJSCallListener(JSCallListener listener) {
        jsCallListeners.remove(listener);
    }

    /**
     * Stand-in plumbing (the real registry is internal): the ReactInstanceManager adds each module it
     * created. A second module of the same name replaces the first only if it says it may.
     */
    public synchronized void registerNativeModule(NativeModule module) {
        NativeModule existing = nativeModules.get(module.getName());
        if (existing != null && !module.canOverrideExistingModule()) {
            throw new IllegalStateException("Native module " + module.getClass().getSimpleName()
                    + " tried to override " + existing.getClass().getSimpleName() + " for module name "
                    + module.getName());
        }
        nativeModules.put(module.getName(), module);
    }

    public synchronized <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public synchronized NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /** Stand-in plumbing (internal in React Native): set by the ReactInstanceManager on host resume/destroy. */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity == null ? null : new WeakReference<>(activity);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }
}
