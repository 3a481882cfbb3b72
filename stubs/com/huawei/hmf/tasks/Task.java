// Stand-in for Huawei HMS tasks (com.huawei.hmf.tasks, not served): a finished result whose
// listeners are called on the main looper.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (exception == null) {
            main.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            main.post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
