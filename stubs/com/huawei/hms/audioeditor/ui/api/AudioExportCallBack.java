// Stand-in for Huawei HMS Audio Editor Kit (not served): result of an export from the editor.
package com.huawei.hms.audioeditor.ui.api;

public interface AudioExportCallBack {
    void onAudioExportSuccess(AudioInfo audioInfo);

    void onAudioExportFailed(int errorCode);
}
