// Stand-in for Huawei HMS Audio Editor Kit (not served): noise reduction of a file, handed on to
// Debian's ffmpeg (afftdn denoiser, after a high-pass at 80 Hz), written as outDir/name.wav.
package com.huawei.hms.audioeditor.sdk;

import java.io.File;
import java.util.Arrays;

public class HAENoiseReductionFile {
    public static final int ERROR_FAILED = 1001;
    private final FfmpegAudioTask task = new FfmpegAudioTask();

    public void applyAudioFile(String inAudioPath, String outAudioDir, String outAudioName, ChangeSoundCallback callback) {
        String output = new File(outAudioDir, outAudioName + ".wav").getAbsolutePath();
        new Thread(() -> {
            boolean ok = task.run(inAudioPath, Arrays.asList("-af", "highpass=f=80,afftdn=nf=-25"), output, callback::onProgress);
            if (task.isCancelled()) {
                callback.onCancel();
            } else if (ok) {
                callback.onProgress(100);
                callback.onSuccess(output);
            } else {
                callback.onFail(ERROR_FAILED);
            }
        }, "hae-noise-reduction").start();
    }

    public void cancel() {
        task.cancel();
    }
}
