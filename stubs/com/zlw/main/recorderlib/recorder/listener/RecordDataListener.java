// Stand-in for ZlwAudioRecorder (com.zlw.main.recorderlib, not served; the microphone is a device): PCM chunks while recording.
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordDataListener {
    void onData(byte[] data);
}
