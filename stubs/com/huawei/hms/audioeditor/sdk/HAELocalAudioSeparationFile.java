// Stand-in for Huawei HMS Audio Editor Kit (not served; plain, no ML): stems are split with
// Debian's ffmpeg by channel arithmetic. "vocals" is the centre (mid) signal band-passed to the
// voice range; any other instrument is the side signal (left minus right), i.e. the accompaniment
// without the centred voice. Each stem is written as outDir/name_instrument.wav.
package com.huawei.hms.audioeditor.sdk;

import com.huawei.hms.audioeditor.sdk.bean.SeparationBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HAELocalAudioSeparationFile {
    public static final int ERROR_FAILED = 1001;
    private static final HAELocalAudioSeparationFile INSTANCE = new HAELocalAudioSeparationFile();
    private final List<FfmpegAudioTask> running = new ArrayList<>();
    private List<String> instruments = new ArrayList<>();

    public static HAELocalAudioSeparationFile getInstance() {
        return INSTANCE;
    }

    public void setInstruments(List<String> instruments) {
        this.instruments = new ArrayList<>(instruments);
    }

    public void startSeparationTask(String inAudioPath, String outAudioDir, String outAudioName, AudioSeparationCallBack callback) {
        List<String> wanted = new ArrayList<>(instruments);
        FfmpegAudioTask task = new FfmpegAudioTask();
        synchronized (running) {
            running.add(task);
        }
        new Thread(() -> {
            List<SeparationBean> results = new ArrayList<>();
            for (String instrument : wanted) {
                String output = new File(outAudioDir, outAudioName + "_" + instrument + ".wav").getAbsolutePath();
                String filter = "vocals".equals(instrument)
                        ? "aformat=channel_layouts=stereo,pan=mono|c0=0.5*c0+0.5*c1,highpass=f=150,lowpass=f=4000"
                        : "aformat=channel_layouts=stereo,pan=mono|c0=c0-c1";
                boolean ok = task.run(inAudioPath, Arrays.asList("-af", filter), output, null);
                if (task.isCancelled()) {
                    callback.onCancel();
                    return;
                }
                if (!ok) {
                    callback.onFail(ERROR_FAILED);
                    return;
                }
                SeparationBean bean = new SeparationBean(instrument, output);
                results.add(bean);
                callback.onResult(bean);
            }
            synchronized (running) {
                running.remove(task);
            }
            callback.onFinish(results);
        }, "hae-separation").start();
    }

    public void cancelAllTasks() {
        synchronized (running) {
            for (FfmpegAudioTask task : running) {
                task.cancel();
            }
            running.clear();
        }
    }
}
