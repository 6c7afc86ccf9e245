// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that is already complete: it holds a result, or the exception it failed with. Each
 * listener added is posted to the main looper, and only when the task ended its way.
 */
public final class Task<TResult>
{
    private final TResult result;
    private final Exception exception;

    /**
     * Play services' Task is abstract and made through TaskCompletionSource; this one is built
     * already complete.
     */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() { listener.onSuccess(result); }
            });
        return this;
    }
    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() { listener.onFailure(exception); }
            });
        return this;
    }
}
