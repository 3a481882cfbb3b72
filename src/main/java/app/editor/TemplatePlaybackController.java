/*
 * Receives the streaming engine's playback and engine callbacks and forwards each one either to an
 * explicitly set SDK callback or, when that is absent, to the simpler PlaybackListener. The
 * constructor takes the shared NvsStreamingContext instance and checks for a helper clip beside
 * the composition's editor directory, copying assets when it is missing. At end of playback with
 * no PlaybackCallback set, it notifies the listener and, while looping is on (the default),
 * restarts from position 0. It also keeps a preview size and a seconds-to-microseconds helper for
 * subclasses.
 */
package app.editor;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Size;
import android.widget.RelativeLayout;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.meicam.sdk.NvsColor;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;

import java.io.File;

import log.Logger;

import util.KeyboardUtils;

public class TemplatePlaybackController implements NvsStreamingContext.PlaybackCallback, NvsStreamingContext.PlaybackCallback2, NvsStreamingContext.StreamingEngineCallback {
    private static final String LOG_TAG = "TemplatePlaybackController";
    private NvsStreamingContext.PlaybackCallback2 playbackCallback2;
    protected PlaybackListener listener;
    private NvsStreamingContext.StreamingEngineCallback engineCallback;
    private NvsStreamingContext.PlaybackCallback playbackCallback;
    /**
     * Consulted only in onPlaybackEOF, and only when no playbackCallback is set.
     */
    private boolean looping = true;
    public TemplateMediaAssetsComposition composition;
    protected NvsLiveWindowExt liveWindow;
    protected NvsStreamingContext streamingContext;
    protected JFTBaseActivity activity;
    protected RelativeLayout layout;
    /**
     * Stays at 720x720 until setPreviewSize replaces it.
     */
    protected Size previewSize = new Size(720, 720);

    /**
     * Fallback receiver. Each method is called only when the matching SDK callback field is null.
     */
    public interface PlaybackListener {
        void onPlaybackStarted();

        void onPlaybackEnded();

        void onPlaybackPaused();

        void onPlaybackProgress(long timelinePosition, long duration);
    }

    public TemplatePlaybackController(JFTBaseActivity activity, TemplateMediaAssetsComposition composition, NvsLiveWindowExt liveWindow, RelativeLayout layout) {
        this.activity = activity;
        this.liveWindow = liveWindow;
        this.composition = composition;
        this.layout = layout;
        // A null live window is accepted; the fill mode is set only when one is given.
        if (liveWindow != null) {
            liveWindow.setFillMode(1);
        }
        this.streamingContext = NvsStreamingContext.getInstance();
        // Must come after the composition field is assigned, because ensureEmptyClip reads
        // composition.editorDirectory.
        ensureEmptyClip(activity);
    }

    /**
     * Null or empty input gives null. Otherwise Color.parseColor parses the string, throwing
     * IllegalArgumentException on formats it does not know, and each 8-bit ARGB channel is scaled
     * to 0..1. Example: "#80FF0000" gives a ≈ 0.502, r = 1, g = 0, b = 0. The alpha channel uses
     * >>> so the sign bit of a negative int does not spread into the result.
     */
    public static NvsColor toNvsColor(String colorStr) {
        if (colorStr == null || colorStr.isEmpty()) return null;
        NvsColor color = new NvsColor(1, 1, 1, 1);
        int argb = Color.parseColor(colorStr);
        color.a = ((argb & 0xFF000000) >>> 24) / 255.f;
        color.r = ((argb & 0x00FF0000) >> 16) / 255.f;
        color.g = ((argb & 0x0000FF00) >> 8) / 255.f;
        color.b = ((argb & 0x000000FF)) / 255.f;
        return color;
    }

    /**
     * Looks for alpha_empty.mp4 in the parent of editorDirectory and, if it is missing, copies the
     * "empty" assets into that parent. An empty directory skips the check, and any Exception is
     * logged rather than rethrown.
     */
    public void ensureEmptyClip(JFTBaseActivity activity) {
        try {
            if (!TextUtils.isEmpty(composition.editorDirectory)) {
                String emptyClip = new File(composition.editorDirectory).getParent() + File.separator + "alpha_empty.mp4";
                if (!new File(emptyClip).exists()) {
                    KeyboardUtils.copyAssets(activity, "empty", new File(composition.editorDirectory).getParent());
                }
            }
        } catch (Exception e) {
            Logger.logException(LOG_TAG, e);
        }
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Same effect as setPlaybackListener; both replace the single listener field.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Once set, this callback takes over EOF and stop events entirely: the listener is no longer
     * told, and the built-in looping does not run.
     */
    public void setPlaybackCallback(NvsStreamingContext.PlaybackCallback layoutEditorActivity) {
        this.playbackCallback = layoutEditorActivity;
    }

    /**
     * When set, position updates go only here and no longer reach listener.onPlaybackProgress.
     */
    public void setPlaybackCallback2(NvsStreamingContext.PlaybackCallback2 editorActivity) {
        this.playbackCallback2 = editorActivity;
    }

    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * When set, state changes go only here. First-frame events are forwarded only to this callback
     * whether or not a listener exists.
     */
    public void setEngineCallback(NvsStreamingContext.StreamingEngineCallback engineCallback) {
        this.engineCallback = engineCallback;
    }

    @Override
    public void onFirstVideoFramePresented(NvsTimeline nvsTimeline) {
        if (this.engineCallback != null) {
            this.engineCallback.onFirstVideoFramePresented(nvsTimeline);
        }
    }

    @Override
    public void onPlaybackEOF(NvsTimeline nvsTimeline) {
        if (this.playbackCallback != null) {
            this.playbackCallback.onPlaybackEOF(nvsTimeline);
        } else {
            // The listener is told playback ended before looping restarts it, so onPlaybackEnded
            // fires on every pass of a looping timeline.
            if (this.listener != null) {
                this.listener.onPlaybackEnded();
            }
            if (looping && streamingContext != null) {
                this.streamingContext.playbackTimeline(nvsTimeline, 0, -1, 1, true, 0);
            }
        }
    }

    @Override
    public void onPlaybackStopped(NvsTimeline nvsTimeline) {
        if (this.playbackCallback != null) {
            this.playbackCallback.onPlaybackStopped(nvsTimeline);
        } else if (this.listener != null) {
            this.listener.onPlaybackPaused();
        }
    }

    @Override
    public void onPlaybackTimelinePosition(NvsTimeline nvsTimeline, long position) {
        if (this.playbackCallback2 != null) {
            this.playbackCallback2.onPlaybackTimelinePosition(nvsTimeline, position);
        } else if (this.listener != null) {
            // The duration is read fresh from the timeline on each position update.
            this.listener.onPlaybackProgress(position, nvsTimeline.getDuration());
        }
    }

    @Override
    public void onStreamingEngineStateChanged(int state) {
        if (this.engineCallback != null) {
            this.engineCallback.onStreamingEngineStateChanged(state);
        } else if (this.listener != null) {
            // Only state 3 is reported as started; every other state is reported to the listener
            // as paused.
            if (state == 3) {
                this.listener.onPlaybackStarted();
            } else {
                this.listener.onPlaybackPaused();
            }
        }
    }

    @Override
    public void onPlaybackPreloadingCompletion(NvsTimeline nvsTimeline) {

    }

    /**
     * Truncates toward zero: 1.2345678 s gives 1_234_567 µs, and negative inputs stay negative.
     */
    public long secondsToMicros(double seconds) {
        return (long) (seconds * 1_000_000);
    }

}
