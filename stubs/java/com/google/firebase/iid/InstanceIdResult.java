/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase instance id), written from the app's
 * callers: the device's instance id and its push token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
