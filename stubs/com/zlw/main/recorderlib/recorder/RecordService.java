// Stand-in for ZlwAudioRecorder (com.zlw.main.recorderlib, not served; the microphone is a device):
// the recorder's shared state: one config and one recording at a time.
package com.zlw.main.recorderlib.recorder;

public class RecordService {
    private static RecordConfig currentConfig = new RecordConfig();
    static final RecordHelper helper = new RecordHelper();

    public static RecordConfig getRecordConfig() {
        return currentConfig;
    }

    public static void changeRecordConfig(RecordConfig config) {
        currentConfig = config;
    }

    public static void startRecording() {
        helper.start(currentConfig);
    }

    public static void pauseRecording() {
        helper.pause();
    }

    public static void resumeRecording() {
        helper.resume();
    }

    public static void stopRecording() {
        helper.stop();
    }

    public static RecordHelper.RecordState getState() {
        return helper.getState();
    }

    public static void setListeners(com.zlw.main.recorderlib.recorder.listener.RecordStateListener state,
                                    com.zlw.main.recorderlib.recorder.listener.RecordDataListener data,
                                    com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener size,
                                    com.zlw.main.recorderlib.recorder.listener.RecordResultListener result) {
        helper.stateListener = state;
        helper.dataListener = data;
        helper.soundSizeListener = size;
        helper.resultListener = result;
    }
}
