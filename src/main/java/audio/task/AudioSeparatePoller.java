/*
 * Handles each reply to a separation poll. While data.running is true it schedules another poll
 * after the same delay. Once the job stops, it delivers the reply on the main thread as a success,
 * or as an error if the job did not succeed. A reply with null data, or a failed request, ends the
 * stream with an error.
 */
package audio.task;

import com.android.volley.VolleyError;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AudioSeparate;

import io.reactivex.rxjava3.core.ObservableEmitter;

import request.ResponseListener;

import app.network.CachingResponseListener;

import util.MainHandler;

class AudioSeparatePoller extends CachingResponseListener<AudioSeparate> {
    /**
     * One subscription's emitter, shared by every poller in its chain and by the listeners before
     * it.
     */
    final ObservableEmitter emitter;
    final JFTBaseActivity activity;
    final String path;
    final String jobId;
    final int delaySeconds;

    AudioSeparatePoller(ObservableEmitter emitter, JFTBaseActivity activity, final String path, final String jobId, final int delaySeconds) {
        this.emitter = emitter;
        this.activity = activity;
        this.path = path;
        this.jobId = jobId;
        this.delaySeconds = delaySeconds;
    }

    private static void notifyFailure(final ObservableEmitter emitter) {
        emitter.onError(new VolleyError("fetchResultDelay AudioSeparateResult fail"));
    }

    private static void deliverResult(final AudioSeparate audioSeparate, final ObservableEmitter emitter) {
        // This runs on the main thread already, yet the failure is posted once more, so it lands a
        // queue turn later than a success would.
        if (!audioSeparate.data.successful) {
            MainHandler.getInstance().postOnMain(() -> notifyFailure(emitter));
        } else {
            emitter.onNext(audioSeparate);
            // Exactly one item is emitted before completion.
            emitter.onComplete();
        }
    }

    @Override // app.network.CachingResponseListener
    public void onResult(final AudioSeparate audioSeparate, final String cacheKey, final ResponseListener<AudioSeparate> responseListener) {
        // The parent runs first, so it sees every reply, even those that arrive after disposal.
        super.onResult(audioSeparate, cacheKey, responseListener);
        // Once emitter.isDisposed() is true, neither a result nor another poll follows.
        if (emitter.isDisposed()) {
            return;
        }
        if (audioSeparate.data != null) {
            if (!audioSeparate.data.running) {
                // The reply is captured and handed over on the main thread; the disposed state is
                // not checked again there.
                MainHandler.getInstance().postOnMain(() -> deliverResult(audioSeparate, emitter));
                return;
            } else {
                // Job still running: poll again after the same delay
                AudioSeparateFetcher.retryFetch(activity, path, jobId, delaySeconds, emitter);
                return;
            }
        }
        // Reached only when data is null.
        emitter.onError(new VolleyError("fetchResultDelay AudioSeparateResult.data null"));
    }

    @Override // app.network.CachingResponseListener
    public void onErrorResponse(final VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        // tryOnError makes an error that arrives after disposal go nowhere, instead of being
        // reported as undeliverable.
        emitter.tryOnError(volleyError);
    }
}
