/*
 * Receives the mixed speech-and-background export and saves it to history under the name chosen at
 * submit time.
 */
package com.aldatro.video.ui.edit.func;

import app.editor2.VideoExporter;

class TtsSynthesisListener implements VideoExporter.ExportCallback {
    final ApplyTtsFileTask applyTask;

    TtsSynthesisListener(ApplyTtsFileTask applyTask) {
        this.applyTask = applyTask;
    }

    @Override
    public void onExported(String filePath) {
        applyTask.saveTask.callback.activity.saveTtsAudio(filePath, applyTask.saveTask.callback.fileName);
    }

}
