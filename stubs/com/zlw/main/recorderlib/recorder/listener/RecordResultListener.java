// Stand-in for ZlwAudioRecorder (com.zlw.main.recorderlib, not served; the microphone is a device): the finished file.
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordResultListener {
    void onResult(java.io.File result);
}
