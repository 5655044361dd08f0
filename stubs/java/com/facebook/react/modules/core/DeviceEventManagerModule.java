/*
 * Stand-in for com.facebook.react.modules.core.DeviceEventManagerModule (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers: only its RCTDeviceEventEmitter JavaScript module is used. Its emit
 * calls are recorded and handed to listeners by ReactContext.getJSModule (see ReactContext.JSCall).
 */
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
