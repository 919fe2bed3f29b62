// Stand-in for Google Play services' tasks API: the listener for a Task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
