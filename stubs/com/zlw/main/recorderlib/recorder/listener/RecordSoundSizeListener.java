// Stand-in for ZlwAudioRecorder (com.zlw.main.recorderlib, not served; the microphone is a device): the level while recording.
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordSoundSizeListener {
    void onSoundSize(int soundSize);
}
