package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' OnCompleteListener (stubs/).
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
