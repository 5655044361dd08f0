/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks, shipped with the Play
 * services client that needs its host app), written from the app's callers: the result of an
 * asynchronous call; success listeners are called on the main looper.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
