/*
 * Relays callbacks from an FFmpeg GIF conversion to the activity on the main thread. Progress
 * updates move the activity's progress dialog. When the run ends, the dialog is closed and the
 * action button re-enabled. A successful GIF is then saved under a short time-based name, and a
 * save dialog is opened for the stored path.
 */
package com.aldatro.video.ui.img;

import com.frank.ffmpeg.OnHandleListener;

import app.editor2.ConvertFileManager;

import util.HashUtils;
import util.MainHandler;

class ConvertListener implements OnHandleListener {
    final GifCustomActivity activity;
    final String gifPath;

    ConvertListener(GifCustomActivity activity, String gifPath) {
        this.activity = activity;
        this.gifPath = gifPath;
    }

    private void saveResult(String path) {
        ConvertFileManager.getInstance().showSaveDialog(this.activity, path);
    }

    private void onConvertEnd(boolean isSuccess, String gifPath) {
        this.activity.progressDialog.dismiss();
        this.activity.setViewEnabled(this.activity.actionButton, true);
        if (!isSuccess) {
            this.activity.showToast("转换异常");
            return;
        }
        // Uses the first 8 characters of a hash of the current millisecond time, so two saves
        // within the same millisecond get the same name.
        String fileName = HashUtils.hash("" + System.currentTimeMillis()).substring(0, 8);
        ConvertFileManager.getInstance().saveMedia(this.activity, fileName, gifPath, ConvertFileManager.OutputFormat.GIF, s -> saveResult(s));
    }

    private void updateProgress(int progress) {
        this.activity.progressDialog.setProgress(progress, 100, progress + "/100");
    }

    @Override
    public void onEnd(boolean isSuccess, String message) {
        // The message argument is dropped; only the success flag decides between the error toast
        // and saving.
        MainHandler.getInstance().postOnMain(() -> onConvertEnd(isSuccess, this.gifPath));
    }

    @Override
    public void onProgress(int progress, int duration) {
        // Only the progress value is forwarded, shown against a fixed total of 100 and not against
        // the duration argument.
        MainHandler.getInstance().postOnMain(() -> updateProgress(progress));
    }
}
