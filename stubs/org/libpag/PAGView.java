// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
// The view keeps its composition and plays it on a clock (listeners hear start, updates, repeat
// and end), drawing nothing.
package org.libpag;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

public class PAGView extends TextureView {
    private final List<PAGViewListener> listeners = new ArrayList<>();
    private final List<PAGFlushListener> flushListeners = new ArrayList<>();
    private PAGComposition composition;
    private String path;
    private int scaleMode = PAGScaleMode.LetterBox;
    private boolean videoEnabled = true;
    private boolean cacheEnabled;
    private final PAGPlayback playback = new PAGPlayback(new PAGPlayback.Listener() {
        public long duration() {
            return PAGView.this.duration();
        }

        public void onStart() {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationStart(PAGView.this);
        }

        public void onUpdate() {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationUpdate(PAGView.this);
            flush();
        }

        public void onRepeat() {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationRepeat(PAGView.this);
        }

        public void onEnd() {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationEnd(PAGView.this);
        }

        public void onCancel() {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationCancel(PAGView.this);
        }
    });

    public PAGView(Context context) {
        super(context);
    }

    public PAGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PAGView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addListener(PAGViewListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PAGViewListener listener) {
        listeners.remove(listener);
    }

    public void addPAGFlushListener(PAGFlushListener listener) {
        flushListeners.add(listener);
    }

    public void removePAGFlushListener(PAGFlushListener listener) {
        flushListeners.remove(listener);
    }

    public int repeatCount() {
        return playback.repeatCount;
    }

    public void setRepeatCount(int count) {
        playback.repeatCount = Math.max(0, count);
    }

    public boolean isPlaying() {
        return playback.isPlaying();
    }

    public void play() {
        playback.play();
    }

    public void pause() {
        playback.pause();
    }

    public void stop() {
        playback.stop();
    }

    public String getPath() {
        return path;
    }

    public boolean setPath(String path) {
        this.path = path;
        composition = PAGFile.Load(path);
        return composition != null;
    }

    public PAGComposition getComposition() {
        return composition;
    }

    public void setComposition(PAGComposition composition) {
        this.composition = composition;
        this.path = composition instanceof PAGFile ? ((PAGFile) composition).path() : null;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean cacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public int scaleMode() {
        return scaleMode;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public long duration() {
        return composition == null ? 0 : composition.duration();
    }

    public double getProgress() {
        return playback.progress;
    }

    public void setProgress(double progress) {
        playback.progress = Math.max(0, Math.min(1, progress));
    }

    /**
     * Only the flush listeners are told and the result is whether a composition is set; libpag
     * renders the current frame into the view's texture here.
     */
    public boolean flush() {
        for (PAGFlushListener l : new ArrayList<>(flushListeners)) l.onFlush();
        return composition != null;
    }

    /**
     * Does nothing here; libpag frees the view's cached frames.
     */
    public void freeCache() {
    }

    /** Nothing is rendered: a blank image of the view's size. */
    public Bitmap makeSnapshot() {
        return getWidth() > 0 && getHeight() > 0 ? Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888) : null;
    }

    public interface PAGViewListener {
        void onAnimationStart(PAGView view);

        void onAnimationEnd(PAGView view);

        void onAnimationCancel(PAGView view);

        void onAnimationRepeat(PAGView view);

        void onAnimationUpdate(PAGView view);
    }

    public interface PAGFlushListener {
        void onFlush();
    }
}
