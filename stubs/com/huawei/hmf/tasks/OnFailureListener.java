// Stand-in for Huawei HMS tasks (com.huawei.hmf.tasks, not served): failure callback of a Task.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
