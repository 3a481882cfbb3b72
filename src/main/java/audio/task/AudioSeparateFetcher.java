/*
 * Exposes audio separation as an Observable that emits one AudioSeparate and then completes, or
 * fails. On subscribe the audio file is uploaded, and the upload callback sends a separation
 * request. The reply's jobId then starts a chain of delayed polls, each run by its own
 * AudioSeparatePoller, until the job stops running. The one emitter is handed along the whole
 * chain, so every step reports to the same subscriber.
 */
package audio.task;

import request.RequestParams;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AudioSeparate;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

public class AudioSeparateFetcher {
    /**
     * Only wraps path in an AudioSeparateSource; the upload and all polling start from that
     * source's subscribe(), not from this call.
     */
    public static Observable<AudioSeparate> fetchSeparate(final JFTBaseActivity activity, final String path) {
        return Observable.create(new AudioSeparateSource(activity, path));
    }

    private static void scheduleDelayedFetch(final JFTBaseActivity activity, final String path, final String jobId, final int delaySeconds, final ObservableEmitter<AudioSeparate> emitter) {
        // The delay becomes milliseconds in long arithmetic (5 gives 5000), and the posted
        // runnable is not removed if the subscriber disposes.
        activity.handler.postDelayed(() -> requestSeparateResult(activity, path, jobId, emitter, delaySeconds), delaySeconds * 1000L);
    }

    private static void requestSeparateResult(final JFTBaseActivity activity, final String path, final String jobId, final ObservableEmitter<AudioSeparate> emitter, final int delaySeconds) {
        // A fresh poller per request carries the same path, jobId and delay, so its reply can
        // schedule the next poll unchanged.
        activity.activityHelper.fetchAudioSeparateResult(path, jobId, new RequestParams(false, false, "fetchResultDelay", new AudioSeparatePoller(emitter, activity, path, jobId, delaySeconds)));
    }

    /**
     * Serves both the first poll, from AudioSeparateResultListener, and each repeat, from
     * AudioSeparatePoller.
     */
    static void retryFetch(final JFTBaseActivity activity, final String path, final String jobId, final int delaySeconds, final ObservableEmitter<AudioSeparate> emitter) {
        scheduleDelayedFetch(activity, path, jobId, delaySeconds, emitter);
    }
}
