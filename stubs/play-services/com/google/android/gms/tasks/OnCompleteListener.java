// Stand-in for Google Play services' tasks API: the listener for a Task's end, either way.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
