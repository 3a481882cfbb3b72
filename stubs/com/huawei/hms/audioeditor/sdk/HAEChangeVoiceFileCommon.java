// Stand-in for Huawei HMS Audio Editor Kit (not served): voice change of a file, handed on to
// Debian's ffmpeg (pitch via asetrate/atempo and effect filters), written as outDir/name.wav.
package com.huawei.hms.audioeditor.sdk;

import java.io.File;
import java.util.Arrays;

public class HAEChangeVoiceFileCommon {
    public static final int ERROR_FAILED = 1001;
    private final FfmpegAudioTask task = new FfmpegAudioTask();
    private VoiceTypeCommon voiceType = VoiceTypeCommon.NORMAL;

    public void changeVoiceType(VoiceTypeCommon voiceType) {
        this.voiceType = voiceType;
    }

    public void applyAudioFile(String inAudioPath, String outAudioDir, String outAudioName, ChangeSoundCallback callback) {
        String output = new File(outAudioDir, outAudioName + ".wav").getAbsolutePath();
        // the input is brought to 44.1 kHz first so that the asetrate factors give the pitch change
        String filter = "aresample=44100," + voiceType.filter;
        new Thread(() -> {
            boolean ok = task.run(inAudioPath, Arrays.asList("-af", filter), output, callback::onProgress);
            if (task.isCancelled()) {
                callback.onCancel();
            } else if (ok) {
                callback.onProgress(100);
                callback.onSuccess(output);
            } else {
                callback.onFail(ERROR_FAILED);
            }
        }, "hae-change-voice").start();
    }

    public void cancel() {
        task.cancel();
    }
}
