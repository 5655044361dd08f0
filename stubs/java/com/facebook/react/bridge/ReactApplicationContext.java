/*
 * Stand-in for com.facebook.react.bridge.ReactApplicationContext (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers: a ReactContext over the application context.
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
