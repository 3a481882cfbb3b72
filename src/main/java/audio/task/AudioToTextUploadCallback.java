/*
 * Links the upload step to the recognition submission. A failed upload ends the stream with an
 * error. On success the duration is read from the local file and the size is taken from it as
 * well. These are sent with the remote URL and the source's tag, and the reply goes to
 * AudioToTextResultListener.
 */
package audio.task;

import request.RequestParams;

import android.annotation.SuppressLint;

import com.android.volley.VolleyError;
import com.meicam.sdk.NvsAVFileInfo;

import app.editor2.ViewUtils;

import io.reactivex.rxjava3.core.ObservableEmitter;

import media.MediaFileUtils;

import upload.ImageUploader;

import java.io.File;

class AudioToTextUploadCallback implements ImageUploader.UploadCallback {
    final AudioToTextSource source;
    final ObservableEmitter emitter;

    AudioToTextUploadCallback(AudioToTextSource audioManager, final ObservableEmitter emitter) {
        source = audioManager;
        this.emitter = emitter;
    }

    @Override // upload.ImageUploader.UploadCallback
    public void onUploadFailed() {
        emitter.tryOnError(new VolleyError("upload audio failed"));
    }

    @Override // upload.ImageUploader.UploadCallback
    public void onSuccess(final String localPath, final String remoteUrl) {
        // Once emitter.isDisposed() is true, no recognition request is sent.
        if (emitter.isDisposed()) {
            return;
        }
        // Duration is read from the local file localPath, while remoteUrl is what gets sent as the audio
        // location.
        final NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(localPath);
        // Stays 0 when no file info is returned for localPath.
        int duration = 0;
        if (fileInfo != null) {
            final long durationUs = fileInfo.getDuration();
            // durationUs is divided by 1000 in float arithmetic and truncated, so 12,345,678
            // becomes 12345.
            duration = (int) (durationUs / 1000.0f);
        }
        // The file size is read from the local file, not from the upload.
        source.activity.activityHelper.submitAudioToText(remoteUrl, duration, source.tag, MediaFileUtils.getFileSize(new File(localPath)), new RequestParams(false, false, "audioToText", new AudioToTextResultListener(this)));
    }

    @Override // upload.ImageUploader.UploadCallback
    @SuppressLint({"SetTextI18n"})
    public void onProgress(final long sentBytes, final long totalBytes) {
    }
}
