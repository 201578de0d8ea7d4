package com.google.android.gms.tasks;

/** Stand-in for Google Play services' Task: one that has already succeeded with its result. */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Calls the listener at once on the caller's thread; Play services calls it later, on the
        // main thread.
        listener.onSuccess(result);
        return this;
    }
}
