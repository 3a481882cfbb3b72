// Stand-in for Huawei HMS Audio Editor Kit (not served): callback of audio separation.
package com.huawei.hms.audioeditor.sdk;

import com.huawei.hms.audioeditor.sdk.bean.SeparationBean;

import java.util.List;

public interface AudioSeparationCallBack {
    void onResult(SeparationBean separationBean);

    void onFinish(List<SeparationBean> separationBeans);

    void onFail(int errorCode);

    void onCancel();
}
