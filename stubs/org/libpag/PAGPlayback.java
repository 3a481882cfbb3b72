// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
// Playback clock shared by PAGView and PAGImageView: advances the progress on the main looper over
// the composition's duration, repeating repeatCount times (0 = forever).
package org.libpag;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class PAGPlayback {
    private static final long FRAME_MS = 40;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    double progress;
    int repeatCount = 1;
    private int played;
    private long startedAt;
    private boolean playing;

    interface Listener {
        long duration();

        void onStart();

        void onUpdate();

        void onRepeat();

        void onEnd();

        void onCancel();
    }

    PAGPlayback(Listener listener) {
        this.listener = listener;
    }

    boolean isPlaying() {
        return playing;
    }

    void play() {
        if (playing) {
            return;
        }
        playing = true;
        played = 0;
        startedAt = SystemClock.uptimeMillis() - (long) (progress * Math.max(1, listener.duration() / 1000));
        listener.onStart();
        main.post(tick);
    }

    void pause() {
        playing = false;
        main.removeCallbacks(tick);
    }

    void stop() {
        boolean was = playing;
        pause();
        progress = 0;
        if (was) {
            listener.onCancel();
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long durationMs = Math.max(1, listener.duration() / 1000);
            long elapsed = SystemClock.uptimeMillis() - startedAt;
            if (elapsed >= durationMs) {
                played++;
                if (repeatCount > 0 && played >= repeatCount) {
                    progress = 1;
                    listener.onUpdate();
                    playing = false;
                    listener.onEnd();
                    return;
                }
                startedAt += durationMs;
                elapsed -= durationMs;
                listener.onRepeat();
            }
            progress = elapsed / (double) durationMs;
            listener.onUpdate();
            main.postDelayed(this, FRAME_MS);
        }
    };
}
