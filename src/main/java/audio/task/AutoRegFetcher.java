/*
 * Exposes audio-to-text recognition as an Observable that emits one AutoRegBean and then
 * completes, or fails. On subscribe the file is uploaded, then submitted, and polling follows only
 * when the submission reply names a task. Each poll is posted with a delay on the activity's
 * handler and answered by a new AudioToTextPoller. That poller can call retryFetch again, and the
 * same emitter is carried through every step.
 */
package audio.task;

import request.RequestParams;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AutoRegBean;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

public class AutoRegFetcher {
    /**
     * Only wraps path and tag in an AudioToTextSource; the upload and the recognition request
     * start from that source's subscribe().
     */
    public static Observable<AutoRegBean> fetchAutoReg(final JFTBaseActivity activity, final String path, final String tag) {
        return Observable.create(new AudioToTextSource(activity, path, tag));
    }

    private static void scheduleDelayedFetch(final JFTBaseActivity activity, final long taskId, final String jobId, final int delaySeconds, final ObservableEmitter<AutoRegBean> emitter) {
        // The delay becomes milliseconds in long arithmetic (3 gives 3000), and the posted
        // runnable is not removed on disposal.
        activity.handler.postDelayed(() -> requestAutoRegResult(activity, taskId, jobId, emitter, delaySeconds), delaySeconds * 1000L);
    }

    private static void requestAutoRegResult(final JFTBaseActivity activity, final long taskId, final String jobId, final ObservableEmitter<AutoRegBean> emitter, final int delaySeconds) {
        // A fresh poller per query keeps taskId, jobId and the delay for the next repeat.
        activity.activityHelper.queryTaskResult(taskId, jobId, new RequestParams(false, false, "fetchResultDelay", new AudioToTextPoller(emitter, activity, taskId, jobId, delaySeconds)));
    }

    /**
     * Serves both the first poll, from AudioToTextResultListener, and each repeat, from
     * AudioToTextPoller.
     */
    static void retryFetch(final JFTBaseActivity activity, final long taskId,final String jobId,final int delaySeconds,final ObservableEmitter<AutoRegBean> emitter) {
        scheduleDelayedFetch(activity, taskId, jobId, delaySeconds, emitter);
    }
}
