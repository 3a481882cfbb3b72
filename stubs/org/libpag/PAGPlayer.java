// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
package org.libpag;

public class PAGPlayer {
    private PAGComposition composition;
    private PAGSurface surface;
    private int scaleMode = PAGScaleMode.LetterBox;
    private boolean videoEnabled = true;
    private double progress;

    public PAGComposition getComposition() {
        return composition;
    }

    public void setComposition(PAGComposition composition) {
        this.composition = composition;
    }

    public PAGSurface getSurface() {
        return surface;
    }

    public void setSurface(PAGSurface surface) {
        this.surface = surface;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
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
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = Math.max(0, Math.min(1, progress));
    }

    /** Nothing is laid out: a layer's bounds are the composition's full size. */
    public android.graphics.RectF getBounds(PAGLayer layer) {
        return composition == null ? new android.graphics.RectF()
                : new android.graphics.RectF(0, 0, composition.width(), composition.height());
    }

    public void prepare() {
    }

    /** True when there is something to draw on. */
    public boolean flush() {
        return composition != null && surface != null;
    }

    public void release() {
        composition = null;
        surface = null;
    }
}
