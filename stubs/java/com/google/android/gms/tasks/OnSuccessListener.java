/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener (Google Play services tasks, shipped with
 * the Play services client that needs its host app), written from the app's callers.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
