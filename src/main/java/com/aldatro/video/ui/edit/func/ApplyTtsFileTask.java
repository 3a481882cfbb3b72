/*
 * Runs on the main thread once the synthesized speech has been written. It closes the loading
 * state, then saves the result to history, mixing it with the chosen background audio first when
 * one is set.
 */
package com.aldatro.video.ui.edit.func;

import app.editor2.VideoExporter;

import java.io.File;

class ApplyTtsFileTask implements Runnable {
    final SaveTtsFileTask saveTask;
    final File file;

    ApplyTtsFileTask(SaveTtsFileTask saveTask, File file) {
        this.saveTask = saveTask;
        this.file = file;
    }

    @Override
    public void run() {
        saveTask.callback.activity.dismissLoadingDelayed();
        if (file != null) {
            saveTask.callback.showMessage("语音转换成功");
        }
        // With background audio, TtsSynthesisListener saves the mixed output once the export
        // finishes; otherwise the speech file at the callback's path is saved right away.
        if (saveTask.callback.activity.selectedBgAudio != null) {
            VideoExporter.getInstance().exportVideo(saveTask.callback.activity,
                    saveTask.callback.filePath, saveTask.callback.activity.selectedBgAudio.path,
                    saveTask.callback.activity.startTime, saveTask.callback.activity.trimDuration,
                    saveTask.callback.activity.mLiveWindow, new TtsSynthesisListener(this));
        } else {
            saveTask.callback.activity.saveTtsAudio(saveTask.callback.filePath, saveTask.callback.fileName);
        }
    }

}
