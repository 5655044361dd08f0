/*
 * Exposes one React Native method that passes a JavaScript event key unchanged to
 * FlurryAgent.logEvent, under the module name that getName returns.
 */
package com.zalratra.android.native_modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.flurry.android.FlurryAgent;

public class FlurryManager extends ReactContextBaseJavaModule {
    public FlurryManager(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void logEvent(String eventKey) {
        FlurryAgent.logEvent(eventKey);
    }

    @Override
    public String getName() {
        return "FlurryManager";
    }
}
