/*
 * Handles the reply to the recognition submission. If loopSeconds and taskId are both positive,
 * polling starts through AutoRegFetcher. If both are non-zero and either is negative, the stream
 * fails. If either is zero, the reply is taken as the final result and emitted on the main thread.
 */
package audio.task;

import com.android.volley.VolleyError;
import com.aldatro.video.model.AutoRegBean;

import io.reactivex.rxjava3.core.ObservableEmitter;

import request.ResponseListener;

import app.network.CachingResponseListener;

import util.MainHandler;

class AudioToTextResultListener extends CachingResponseListener<AutoRegBean> {
    final AudioToTextUploadCallback uploadCallback;

    AudioToTextResultListener(AudioToTextUploadCallback audioManager) {
        uploadCallback = audioManager;
    }

    private static void deliverResult(final ObservableEmitter emitter, final AutoRegBean autoRegBean) {
        emitter.onNext(autoRegBean);
        emitter.onComplete();
    }

    @Override // app.network.CachingResponseListener
    public void onResult(final AutoRegBean autoRegBean, final String cacheKey, final ResponseListener<AutoRegBean> responseListener) {
        super.onResult(autoRegBean, cacheKey, responseListener);
        if (uploadCallback.emitter.isDisposed()) {
            return;
        }
        // When data is null, the reply ends with an error.
        if (autoRegBean.data != null) {
            final AutoRegBean.Data data = autoRegBean.data;
            // A task to poll is only returned when both loopSeconds and taskId are set
            if (data.loopSeconds != 0 && data.taskId != 0) {
                // Examples: loopSeconds 1 and taskId 42 polls after 3 seconds; loopSeconds -1 and
                // taskId 42 is an error; loopSeconds 0 skips to direct delivery.
                if (data.loopSeconds > 0 && data.taskId > 0) {
                    // Math.max sets a floor of 3 seconds, and the poller keeps this delay for
                    // every later query.
                    AutoRegFetcher.retryFetch(uploadCallback.source.activity, data.taskId, data.jobId, Math.max(data.loopSeconds, 3), uploadCallback.emitter);
                    return;
                } else {
                    uploadCallback.emitter.onError(new VolleyError("Invalid AutoRegBean " + autoRegBean));
                    return;
                }
            }
            // Reached when loopSeconds or taskId is 0, so no polling takes place.
            MainHandler mainHandler = MainHandler.getInstance();
            // The emitter is read into a local so the lambda captures it.
            final ObservableEmitter emitter = uploadCallback.emitter;
            mainHandler.postOnMain(()-> deliverResult(emitter, autoRegBean));
        } else {
            uploadCallback.emitter.onError(new VolleyError("Invalid AutoRegBean " + autoRegBean));
        }
    }

    @Override // app.network.CachingResponseListener
    public void onErrorResponse(final VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        // tryOnError drops the error if the subscriber has already disposed.
        uploadCallback.emitter.tryOnError(volleyError);
    }
}
