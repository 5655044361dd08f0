/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics), written from
 * the app's callers: the real SDK reports to Google's servers with the app's Firebase config, which this
 * project does not have. This one keeps what it is given and writes it to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Log.d(TAG, "setUserId: " + identifier);
    }

    /** Stand-in accessor (not in the real SDK): the id last given to setUserId. */
    public String getUserId() {
        return userId;
    }
}
