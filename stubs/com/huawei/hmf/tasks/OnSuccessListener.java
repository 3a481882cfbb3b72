// Stand-in for Huawei HMS tasks (com.huawei.hmf.tasks, not served): success callback of a Task.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
