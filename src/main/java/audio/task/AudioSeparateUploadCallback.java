/*
 * Links the upload step to the separation request. A failed upload ends the stream with an error.
 * A successful upload sends the separation request with the remote URL and hands the reply to
 * AudioSeparateResultListener, which reads this callback's source activity and emitter.
 */
package audio.task;

import request.RequestParams;

import android.annotation.SuppressLint;

import com.android.volley.VolleyError;

import io.reactivex.rxjava3.core.ObservableEmitter;

import upload.ImageUploader;

class AudioSeparateUploadCallback implements ImageUploader.UploadCallback {
    final AudioSeparateSource source;
    /**
     * The result listener and the pollers after it read this emitter.
     */
    final ObservableEmitter emitter;

    AudioSeparateUploadCallback(AudioSeparateSource audioManager, final ObservableEmitter emitter) {
        source = audioManager;
        this.emitter = emitter;
    }

    @Override // upload.ImageUploader.UploadCallback
    public void onUploadFailed() {
        // tryOnError is used because the upload can fail after the subscriber has disposed.
        emitter.tryOnError(new VolleyError("upload audio failed"));
    }

    @Override // upload.ImageUploader.UploadCallback
    public void onSuccess(final String localPath, final String remoteUrl) {
        // remoteUrl, not the local path, is what the separation request and the later polls use.
        if (emitter.isDisposed()) {
            return;
        }
        source.activity.activityHelper.audioSeparate(remoteUrl, new RequestParams(false, false, "audioSeparate", new AudioSeparateResultListener(this, remoteUrl)));
    }

    /**
     * Upload progress is ignored.
     */
    @Override // upload.ImageUploader.UploadCallback
    @SuppressLint({"SetTextI18n"})
    public void onProgress(final long sentBytes, final long totalBytes) {
    }
}
