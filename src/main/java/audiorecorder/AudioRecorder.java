/*
 * Wraps the recorder library's RecordManager behind an app-wide singleton. Each method forwards
 * one call to that manager, so config, format, folder and listeners are held by the manager, not
 * by this class. Both objects live for the whole process, so a listener set by one screen stays
 * until a later set call or release replaces it.
 */
package audiorecorder;

import android.app.Application;

import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

/**
 * The app's microphone recorder: one shared recorder over the recorder library. A screen sets its
 * config, folder and listeners, starts and stops; release() ends a recording and drops the
 * listeners, so a closed screen gets no more callbacks.
 */
public class AudioRecorder {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AudioRecorder INSTANCE = new AudioRecorder();
    /**
     * Fetched once at construction; every call of this class goes to this one manager.
     */
    private final RecordManager manager = RecordManager.getInstance();

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    public void init(Application application, boolean showLog) {
        manager.init(application, showLog);
    }

    public RecordConfig getRecordConfig() {
        return manager.getRecordConfig();
    }

    public void setRecordConfig(RecordConfig config) {
        manager.changeRecordConfig(config);
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        manager.changeFormat(format);
    }

    public void setRecordDir(String recordDir) {
        manager.changeRecordDir(recordDir);
    }

    public void setStateCallback(RecordStateListener listener) {
        manager.setRecordStateListener(listener);
    }

    public void setVolumeListener(RecordSoundSizeListener listener) {
        manager.setRecordSoundSizeListener(listener);
    }

    public void setDataListener(RecordDataListener listener) {
        manager.setRecordDataListener(listener);
    }

    public void setResultListener(RecordResultListener listener) {
        manager.setRecordResultListener(listener);
    }

    public void start() {
        manager.start();
    }

    public void stop() {
        manager.stop();
    }

    /**
     * Stops before clearing the four listeners. Config, format and folder are left as set, so the
     * next screen starts from them unless it changes them.
     */
    public void release() {
        manager.stop();
        manager.setRecordStateListener(null);
        manager.setRecordDataListener(null);
        manager.setRecordSoundSizeListener(null);
        manager.setRecordResultListener(null);
    }
}
