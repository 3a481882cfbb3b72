package audio.task;

import request.RequestParams;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AudioSeparate;

import fd.c_2;
import fd.d_2;

public class AudioSeparateFetcher {
    /**
     * Only wraps path in an AudioSeparateSource; the upload and all polling start from that
     * source's a(), not from this call.
     */
    public static c_2<AudioSeparate> fetchSeparate(final JFTBaseActivity activity, final String str) {
        return c_2.g(new AudioSeparateSource(activity, str));
    }

    private static void scheduleDelayedFetch(final JFTBaseActivity activity, final String path, final String jobId, final int delaySeconds, final d_2<AudioSeparate> emitter) {
        // delaySeconds is widened to long before scaling to milliseconds, so 5 becomes 5000
        // without int overflow.
        activity.handler.postDelayed(() -> requestSeparateResult(activity, path, jobId, emitter, delaySeconds), delaySeconds * 1000L);
    }

    private static void requestSeparateResult(final JFTBaseActivity activity, final String path, final String jobId, final d_2<AudioSeparate> emitter, final int delaySeconds) {
        activity.activityHelper.fetchAudioSeparateResult(path, jobId, new RequestParams(false, false, "fetchResultDelay", new AudioSeparatePoller(emitter, activity, path, jobId, delaySeconds)));
    }

    /**
     * Polls run on this activity's handler, so they are bound to that activity's lifetime.
     */
    static void retryFetch(final JFTBaseActivity activity, final String path, final String jobId, final int delaySeconds, final d_2<AudioSeparate> emitter) {
        scheduleDelayedFetch(activity, path, jobId, delaySeconds, emitter);
    }
}
