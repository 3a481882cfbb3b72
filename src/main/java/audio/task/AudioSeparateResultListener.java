/*
 * Handles the reply to the separation request. A non-empty jobId starts polling through
 * AudioSeparateFetcher after a fixed 5 seconds, using the activity and emitter held by the upload
 * callback. An empty jobId, null data or a failed request ends the stream with an error.
 */
package audio.task;

import android.text.TextUtils;

import request.ResponseListener;

import com.android.volley.VolleyError;
import com.aldatro.video.model.AudioSeparate;

import app.network.CachingResponseListener;

class AudioSeparateResultListener extends CachingResponseListener<AudioSeparate> {
    final AudioSeparateUploadCallback uploadCallback;
    /**
     * Holds the remote URL that AudioSeparateUploadCallback passed in, not a local file path.
     */
    final String path;

    AudioSeparateResultListener(AudioSeparateUploadCallback audioManager, final String path) {
        uploadCallback = audioManager;
        this.path = path;
    }

    @Override // app.network.CachingResponseListener
    public void onResult(final AudioSeparate audioSeparate, final String cacheKey, final ResponseListener<AudioSeparate> responseListener) {
        super.onResult(audioSeparate, cacheKey, responseListener);
        // The parent call above still runs, but once emitter.isDisposed() is true no poll is scheduled and
        // no error is sent.
        if (uploadCallback.emitter.isDisposed()) {
            return;
        }
        if (audioSeparate.data != null) {
            // TextUtils.isEmpty treats both null and "" as missing.
            if (!TextUtils.isEmpty(audioSeparate.data.jobId)) {
                // Start polling for the separation result of the created job
                AudioSeparateFetcher.retryFetch(uploadCallback.source.activity, path, audioSeparate.data.jobId, 5, uploadCallback.emitter);
                return;
            } else {
                // The message embeds the reply's string form.
                uploadCallback.emitter.onError(new VolleyError("Invalid AudioSeparate " + audioSeparate));
                return;
            }
        }
        uploadCallback.emitter.onError(new VolleyError("Invalid AudioSeparate.data is null"));
    }

    @Override // app.network.CachingResponseListener
    public void onErrorResponse(final VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        // tryOnError drops the error if the subscriber has already disposed.
        uploadCallback.emitter.tryOnError(volleyError);
    }
}
