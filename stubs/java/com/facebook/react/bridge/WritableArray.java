/*
 * Stand-in for com.facebook.react.bridge.WritableArray (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers.
 */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushInt(int value);

    void pushString(String value);

    void pushMap(ReadableMap map);

    void pushArray(ReadableArray array);
}
