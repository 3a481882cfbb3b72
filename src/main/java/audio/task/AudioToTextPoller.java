/*
 * Handles each reply to a recognition-task poll. Status 2 delivers the reply on the main thread as
 * the single item, followed by completion. Any other status schedules the same query again after
 * the same delay through AutoRegFetcher. Null data or a failed request ends the stream with an
 * error.
 */
package audio.task;

import com.android.volley.VolleyError;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AutoRegBean;

import io.reactivex.rxjava3.core.ObservableEmitter;

import request.ResponseListener;

import app.network.CachingResponseListener;

import util.MainHandler;

class AudioToTextPoller extends CachingResponseListener<AutoRegBean> {
    final ObservableEmitter emitter;
    final JFTBaseActivity activity;
    /**
     * The task id comes from the submission reply and is passed unchanged to every query.
     */
    final long taskId;
    final String jobId;
    final int delaySeconds;

    AudioToTextPoller(ObservableEmitter emitter, JFTBaseActivity activity, final long taskId, final String jobId, final int delaySeconds) {
        this.emitter = emitter;
        this.activity = activity;
        this.taskId = taskId;
        this.jobId = jobId;
        this.delaySeconds = delaySeconds;
    }

    private static void deliverResult(final ObservableEmitter emitter, final AutoRegBean autoRegBean) {
        emitter.onNext(autoRegBean);
        // Exactly one item is emitted before completion.
        emitter.onComplete();
    }

    @Override // app.network.CachingResponseListener
    public void onResult(final AutoRegBean autoRegBean, final String cacheKey, final ResponseListener<AutoRegBean> responseListener) {
        // The parent runs first, so it sees every reply, even those that arrive after disposal.
        super.onResult(autoRegBean, cacheKey, responseListener);
        // Once emitter.isDisposed() is true, neither a result nor another poll follows.
        if (emitter.isDisposed()) {
            return;
        }
        if (autoRegBean.data != null) {
            // Status 2 means the task has finished; otherwise poll again
            if (autoRegBean.data.status == 2) {
                // The reply is captured and emitted on the main thread; the disposed state is not
                // checked again there.
                MainHandler.getInstance().postOnMain(() -> deliverResult(emitter, autoRegBean));
                return;
            } else {
                // Every status other than 2 leads to another poll, so polling goes on as long as
                // the status stays different.
                AutoRegFetcher.retryFetch(activity, taskId, jobId, delaySeconds, emitter);
                return;
            }
        }
        // Reached only when data is null.
        emitter.onError(new VolleyError("fetchResultDelay autoRegBean.data null "));
    }

    @Override // app.network.CachingResponseListener
    public void onErrorResponse(final VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        // tryOnError drops the error if the subscriber has already disposed.
        emitter.tryOnError(volleyError);
    }
}
