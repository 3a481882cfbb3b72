// Stand-in for Huawei HMS Audio Editor Kit (not served): callback of the file jobs (noise
// reduction, voice change).
package com.huawei.hms.audioeditor.sdk;

public interface ChangeSoundCallback {
    void onProgress(int progress);

    void onSuccess(String outAudioPath);

    void onFail(int errorCode);

    void onCancel();
}
