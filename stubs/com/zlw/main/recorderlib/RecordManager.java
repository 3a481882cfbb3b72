// Stand-in for ZlwAudioRecorder (com.zlw.main.recorderlib, not served; the microphone is a device):
// the recorder facade.
package com.zlw.main.recorderlib;

import android.app.Application;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.RecordService;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

public class RecordManager {
    private static final RecordManager INSTANCE = new RecordManager();
    private RecordStateListener stateListener;
    private RecordDataListener dataListener;
    private RecordSoundSizeListener soundSizeListener;
    private RecordResultListener resultListener;

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    /**
     * In this stub init does nothing, so start works without it; the library keeps the application
     * and needs it before it can start recording.
     */
    public void init(Application application, boolean showLog) {
    }

    public RecordConfig getRecordConfig() {
        return RecordService.getRecordConfig();
    }

    public void changeRecordConfig(RecordConfig config) {
        RecordService.changeRecordConfig(config);
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        RecordService.getRecordConfig().setFormat(format);
    }

    public void changeRecordDir(String recordDir) {
        RecordService.getRecordConfig().setRecordDir(recordDir);
    }

    public RecordHelper.RecordState getState() {
        return RecordService.getState();
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
        apply();
    }

    public void setRecordDataListener(RecordDataListener listener) {
        dataListener = listener;
        apply();
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        soundSizeListener = listener;
        apply();
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
        apply();
    }

    private void apply() {
        RecordService.setListeners(stateListener, dataListener, soundSizeListener, resultListener);
    }

    public void start() {
        RecordService.startRecording();
    }

    public void pause() {
        RecordService.pauseRecording();
    }

    public void resume() {
        RecordService.resumeRecording();
    }

    public void stop() {
        RecordService.stopRecording();
    }
}
