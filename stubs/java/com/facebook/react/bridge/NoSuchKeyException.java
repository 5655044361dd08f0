/*
 * Stand-in for com.facebook.react.bridge.NoSuchKeyException (React Native: its JavaScript runtime is a host (Hermes/JSC with a JS bundle) that cannot run here),
 * written from the app's callers: thrown by a ReadableMap getter for a key it does not hold.
 */
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String msg) {
        super(msg);
    }
}
